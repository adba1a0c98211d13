/*
 * Reads patch packages delivered as zip bytes: it extracts them to a directory on disk, lists
 * their file entries, collects module names from entries under modules/, and reads non-class
 * entries into memory. Each method opens its own ZipInputStream over a ByteArrayInputStream, walks
 * entries in archive order and closes the streams in finally; the instance keeps no state.
 * Extraction passes every entry name through resolveEntryFile before writing. Module collection
 * checks each name against the illegalModulename list in setting.prop under nchome, so one listed
 * name aborts the whole scan.
 */
package nc.cloudinspect.server.ump.patchmng.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.filter.FileTypeFilter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.PropertiesUtils;
import nc.cloudinspect.server.utils.StringUtils;
import nc.cloudinspect.server.vo.ConstantVO;

/**
 * 补丁文件操作
 */
public class FileByteOperatorUtil {

  public FileByteOperatorUtil(){
    
  }

  public void deCompressFile(byte[] data,String destDir)
      throws Exception {
    // Entry names are appended straight to destDir, so it must end in a backslash; one is added if
    // missing.
    destDir =
        destDir.endsWith("\\") == true ? destDir : destDir + "\\";

    byte[] b = new byte[1024];
    int bufferSize = 1024;
    int size = 0;
    ZipInputStream zipFile = null;
    ByteArrayOutputStream bos = null;
    ByteArrayInputStream bis = null;
    OutputStream outputStream = null;
    try {
      
      bis = new ByteArrayInputStream(data);
      zipFile = new ZipInputStream(bis);
      ZipEntry zipEntry = null;
      while ((zipEntry = zipFile.getNextEntry()) != null) {
        // Each entry is resolved and checked before anything is created for it, so a name that
        // leaves destDir stops the extraction through the catch below.
        File loadFile = resolveEntryFile(destDir, zipEntry.getName());
        if (zipEntry.isDirectory()) {
          // Directory creating
          loadFile.mkdirs();
        } else {
          // File creating
          if (!loadFile.getParentFile().exists())
            loadFile.getParentFile().mkdirs();
          outputStream = new FileOutputStream(loadFile);
          bos = new ByteArrayOutputStream();
          // The whole entry is buffered in memory until read returns -1, then written to the file
          // in one call.
          while (true) {
            b = new byte[bufferSize];
            size = zipFile.read(b, 0, bufferSize);

            if (-1 == size) {
              b = bos.toByteArray();
              FileUtils.closeOutputStream(bos);
              outputStream.write(b);
              FileUtils.closeOutputStream(outputStream);
              SimpleDateFormat format =
                  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
              long time = zipEntry.getTime();
              Date date = new Date(time);
              Logger.error(this.getClass(), format.format(date));
              // The entry time becomes the file's modification time. A negative time, as for an
              // entry without a timestamp, makes setLastModified throw, and the catch wraps it.
              loadFile.setLastModified(time);
              break;
            } else {
              bos.write(b, 0, size);
            }
          }
        }
      }
    } catch (Exception e) {
      // Any failure, including a rejected entry path, is rethrown with a prefixed message and the
      // original cause; files already extracted stay on disk.
      throw new Exception("解压压缩文件失败："+e.getMessage(),e);
    }finally{
      FileUtils.closeOutputStream(outputStream);
      FileUtils.closeInputStream(zipFile);
      FileUtils.closeInputStream(bis);
    }
  }

  /**
   * Canonical paths resolve "." and "..", and symbolic links, so the check judges where the file
   * would really land. The separator appended to the base stops sibling names from matching: with
   * base /tmp/out, an entry resolving to /tmp/outside/a fails, since it does not start with
   * "/tmp/out/". A name resolving to the base itself is allowed.
   */
  private File resolveEntryFile(String destDir, String entryName) throws IOException {
    String basePath = new File(destDir).getCanonicalPath();
    File target = new File(destDir + entryName);
    String targetPath = target.getCanonicalPath();
    String prefix = (basePath.endsWith(File.separator) || basePath.endsWith("\\"))
        ? basePath : basePath + File.separator;
    if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
      throw new IOException("压缩文件条目路径超出目标目录：" + entryName);
    }
    return target;
  }
  /**
   * 取得压缩文件中每一个文件的路径
   * 
   * @param data
   * @return
   * @throws Exception
   */
  public List<String> parserzipFilePath(String nchome,byte[] data)
      throws Exception {
    ZipInputStream zipFile = null;
    ByteArrayInputStream bis = null;
    List<String> paths = new ArrayList<String>();
    try {
      // Entry names listed by FileTypeFilter for nchome are excluded by exact, case-sensitive
      // match on the raw entry name.
      FileTypeFilter filter = new FileTypeFilter(nchome);
      List<String> fileFilter = filter.getFileFilter();
      bis = new ByteArrayInputStream(data);
      zipFile = new ZipInputStream(bis);
      ZipEntry zipEntry = null;
      while ((zipEntry = zipFile.getNextEntry()) != null) {
        String entryName = zipEntry.getName();
        if(!zipEntry.isDirectory()){
          // Directory entries, names ending in a slash or backslash, and .sql scripts are never
          // returned; the rest come back in archive order, duplicates included.
          if(!StringUtils.endsWithAny(entryName,new CharSequence[]{"/","\\",".sql"})){
            if(fileFilter.contains(entryName)){//需要过滤的文件不准备。
              continue;
            }
            paths.add(zipEntry.getName());
          }
        }
      }
    } catch (Exception e) {
      throw new Exception("解压压缩文件失败",e);
    }finally{
      FileUtils.closeInputStream(zipFile);
      FileUtils.closeInputStream(bis);
    }
    return paths;
  }

  /**
   * Collects the distinct module directory names under a modules/ folder, at the top or under
   * replacement/, in the order first seen. For example, "replacement/modules/uap/lib/a.jar" is cut
   * after the last "modules/" (8 characters) to "uap/lib/a.jar", then at the first slash to "uap".
   */
  public ArrayList<String> getModulesNamesFromJar(String nchome, byte[] data)
      throws Exception {
    ArrayList<String> modulesList = new ArrayList<String>();
    ZipInputStream zipFile = null;
    ByteArrayInputStream bis = null;
    try {
      bis = new ByteArrayInputStream(data);
      zipFile = new ZipInputStream(bis);
      ZipEntry zipEntry = null;
      while ((zipEntry = zipFile.getNextEntry()) != null) {
        String moduleName = zipEntry.getName();
        moduleName = FileUtils.replaceSeparator(moduleName);
        if (moduleName != null
            && (moduleName.startsWith("replacement/modules") 
             || moduleName.startsWith("modules"))) {
          // Names that start with "modules" but lack "modules/", such as "modulesX", are skipped.
          if(moduleName.lastIndexOf("modules/") == -1){
            continue;
          }
          if(moduleName.equalsIgnoreCase("modules/")){
            continue;
          }
          moduleName =
              moduleName.substring(moduleName.lastIndexOf("modules/") + 8);
          if (moduleName.contains("/")) {
            moduleName =
                moduleName.substring(0, moduleName.indexOf("/"));
          }
          // Empty results, such as from "replacement/modules/", are skipped. A name found in the
          // illegal list throws and ends the whole scan.
          if(null != moduleName && !"".equals(moduleName.trim())){
            if(isModulenameIllegal(nchome,moduleName)){//模块名称非法时抛出异常。
              throw new Exception("当前补丁的目录结构不符合NC模块的要求，请检查补丁路径是否包含模块名称.");
            }
          }
          if (!moduleName.equalsIgnoreCase("")) {
            if (!modulesList.contains(moduleName)) {
              modulesList.add(moduleName);
            }
          }
        }
      }
    } catch (Exception e) {
      throw e;
    }finally{
      FileUtils.closeInputStream(zipFile);
      FileUtils.closeInputStream(bis);
    }
    return modulesList;
  }
  
  /**
   * 所谓源码就是非class文件
   * 
   * @param data
   * @throws Exception
   */
  public void getPtachSourceCode(byte[] data) throws Exception {
    ZipInputStream zipFile = null;
    ByteArrayInputStream bis = null;
    int bufferSize = 1024;
    int size = 0;
    byte[] b = new byte[1024];
    ByteArrayOutputStream bos = null;
    try {
      bis = new ByteArrayInputStream(data);
      zipFile = new ZipInputStream(bis);
      ZipEntry zipEntry = null;
      while ((zipEntry = zipFile.getNextEntry()) != null) {
        if (zipEntry.isDirectory()) {
        } else {
          String fileName = zipEntry.getName();
          // Each non-directory entry not ending in .class is read to its end into a fresh
          // ByteArrayOutputStream. Class entries are left unread and passed over by getNextEntry.
          if (!fileName.endsWith(".class")) {
            // source_code
            bos = new ByteArrayOutputStream();
            while (true) {
              b = new byte[bufferSize];
              size = zipFile.read(b, 0, bufferSize);
              if (-1 == size) {
                b = bos.toByteArray();
                FileUtils.closeOutputStream(bos);
                break;
              } else {
                bos.write(b, 0, size);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      throw new Exception("获取补丁源码过程异常"+ e.getMessage(),e);
    }finally{
      FileUtils.closeInputStream(zipFile);
      FileUtils.closeInputStream(bis);
    }
  }
  
  /**
   * 检查当前模块目录在setting.prop里面是否存在，如果存在返回true,否则返回false.
   * @param nchome
   * @param modulename
   * @return
   */
  private boolean isModulenameIllegal(String nchome, String modulename){
    boolean isIllegal = false;
    String filePath = ConstantVO.UMPREPO + FileUtils.getConfigFilePath(nchome) + ConstantVO.SETTING_PROP;
    
    // The illegalModulename value is a comma-separated list; a missing key gives false.
    String value_illeageModulename = PropertiesUtils.getValueByKey(filePath, "illegalModulename");
    String[] illeageModulename = (null == value_illeageModulename) ? null:value_illeageModulename.split(",");
    if(null != illeageModulename && illeageModulename.length >0 ){
      for(String _subDirName:illeageModulename){
        // Matching is exact and case-sensitive, and parts are not trimmed, so "a, b" lists " b",
        // which does not match "b".
        if(_subDirName.equals(modulename)){
          isIllegal = true;
          break;
        }
      }
    }
    return isIllegal;
  }
}
