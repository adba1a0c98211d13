/*
 * Builds a map from nchome-relative path to a FileMd5 record (hash string, name, modification
 * time, length, server ip, canonical path) for each regular file found under a directory. A
 * directory ending in "modules" is split into its direct files plus its subdirectories, which
 * MultyTHresadFileSearch scans in parallel through listDirs. Any other path goes through the
 * recursive listPath. The isClusterConfilct flag given at construction is handed to every search
 * it starts.
 */
package nc.cloudinspect.server.ump.patchmng.util;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.vo.FileMd5;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.Md5ToolUtils;

import org.springframework.util.CollectionUtils;

public class ListDirsFiles {
  private boolean isClusterConfilct;
  
  public ListDirsFiles(boolean isClusterConfilct){
    this.isClusterConfilct=isClusterConfilct;
  }
  
  public Map<String, FileMd5> listDir(String nchome, String serverip, String dir)
      throws Exception {
    Map<String, FileMd5> map = new HashMap<String, FileMd5>();
    Md5ToolUtils md5util = new Md5ToolUtils();
    List<File> files = null;
    if (dir.endsWith("modules")) {
      files = dealModules(nchome, dir,isClusterConfilct);
    } else {
      File path = FileUtils.createFile(dir);
      files = new MultyTHresadFileSearch(nchome,isClusterConfilct).listPath(path);
    }

    FileMd5 fileMd5 = null;
    FileInputStream in = null;
    // Null or empty search results give an empty map.
    if (CollectionUtils.isEmpty(files)) {
      return map;
    }
    for (File file : files) {
      String key = FileUtils.replaceSeparator(file.getAbsolutePath());
      key = getPath(nchome, key);
      String md5 = "";
      // Only regular files get an entry; directories in the list are skipped.
      if (file.isFile()) {
        in = new FileInputStream(file);
        try {
          // The file content read through Md5ToolUtils is turned into the hex string stored as the
          // record's md5.
          byte[] data = md5util.readInput(in);
          md5 = md5util.hexString(data);
        } finally {
          FileUtils.closeInputStream(in);
        }
        fileMd5 = new FileMd5(md5);
        fileMd5.setFilename(file.getName());
        Date date = new Date(file.lastModified());
        SimpleDateFormat dataf =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fileMd5.setLastmodifytime(dataf.format(date));
        fileMd5.setFilelen(file.length());
        fileMd5.setIp(serverip);
        fileMd5.setFilePath(file.getCanonicalPath());
        fileMd5.setFile(file.isFile());
        map.put(key, fileMd5);
      }
    }
    return map;
  }
  
  /**
   * Strips the first nchome.length() characters, so path must start with nchome: nchome "/opt/nc"
   * (7 characters) turns "/opt/nc/modules/uap/a.jar" into "/modules/uap/a.jar".
   */
  public String getPath(String nchome, String path) {
    int len = nchome.length();
    path = path.substring(len);
    return path;
  }

  private List<File> dealModules(String nchome, String dir,boolean isClusterConfilct)
      throws Exception {
    if (dir == null) {
      return null;
    }
    List<File> list = null;
    try {
      File path = FileUtils.createFile(dir);
      list = new ArrayList<File>();
      // A plain file given as dir is returned as the only element.
      if (path.isFile()) {
        list.add(path);
        return list;
      }
      File[] files = path.listFiles();
      if (files == null || files.length < 0) {
        return list;
      }
      List<File> tempfiles = null;
      for (File file : files) {
        if (file != null) {
          if (file.isFile()) {
            list.add(file);
          } else {
            String dirPath = file.getAbsolutePath();
            if (dirPath != null) {
              // Each direct subdirectory is scanned by listDirs, which spreads its own children
              // over threads.
              tempfiles = new MultyTHresadFileSearch(nchome,isClusterConfilct).listDirs(dirPath);
              if (tempfiles != null && tempfiles.size() > 0) {
                list.addAll(tempfiles);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      Logger.error(FileUtils.getConfigFilePath(nchome), this.getClass(),
          "路径遍历错误：" + e.getMessage(), e);
      // Failures are logged with nchome's configuration path, then rethrown wrapped with the same
      // message.
      throw new Exception("路径遍历错误：" + e.getMessage(),e);
    }
    return list;
  }
}
