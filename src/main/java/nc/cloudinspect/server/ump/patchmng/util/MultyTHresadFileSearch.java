/*
 * Finds files under a directory that pass two filters. The first is an exclude filter built from
 * the conflict exclude configuration. The second is a file-format filter from either the conflict
 * scanner configuration or the general scanner configuration, chosen by isClusterConfilct.
 * listPath recurses on one thread, while listDirs gives each entry of a directory its own pool
 * thread running listPath and merges the results. nchome selects the configuration files both
 * read.
 */
package nc.cloudinspect.server.ump.patchmng.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.filter.ConfilctExcludeFilter;
import nc.cloudinspect.server.ump.filter.ConfilctFileFormatFilter;
import nc.cloudinspect.server.ump.filter.FileFormatFilter;
import nc.cloudinspect.server.ump.parser.LoaderConflictConf;
import nc.cloudinspect.server.ump.parser.LoaderScanner;
import nc.cloudinspect.server.ump.vo.ConflictExcludeVO;
import nc.cloudinspect.server.ump.vo.ScannerVO;
import nc.cloudinspect.server.utils.ArrayUtils;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.ThreadUtils;
import nc.cloudinspect.server.vo.ConstantVO;

public class MultyTHresadFileSearch {
  private String nchome;
  private boolean isClusterConfilct;
  public MultyTHresadFileSearch(String nchome,boolean isClusterConfilct){
    this.nchome=nchome;
    this.isClusterConfilct=isClusterConfilct;
  }
  /**
   * Both filters are rebuilt from configuration on every call, including each recursive one.
   */
  public List<File> listPath(File path) throws Exception {
    FilenameFilter filter =null;
    String configFilePath = FileUtils.getConfigFilePath(nchome);
    String umphome =
        ConstantVO.UMPREPO + configFilePath;
    List<File> list = new ArrayList<File>();
    File[] files = null;
    if (path.isFile()) {
      files = new File[] { path };
    } else {
      files = path.listFiles();
    }
    if (ArrayUtils.isEmpty(files)) {
      // Null is returned for an empty or unlistable directory, unlike the empty list returned when
      // nothing passes the filters.
      return null;
    }
    //加载排除文件配置文件
    ConflictExcludeVO confExVO =
        LoaderConflictConf.loadExcludeInfo(
            configFilePath, umphome);
    ConfilctExcludeFilter exFilter = new ConfilctExcludeFilter(confExVO);
    
    if(isClusterConfilct){
      ScannerVO scanner =
          LoaderConflictConf.loadScannerInfo(
              configFilePath, umphome);
      filter=new ConfilctFileFormatFilter(scanner.getFileformat());
    }else{
      ScannerVO scanner =
          LoaderScanner.loadScannerInfo(nchome,
              umphome, configFilePath);
      filter=new FileFormatFilter(false,scanner.getFileformat());
    }
    for (File file : files) {
      if (exFilter.accept(file)) {
        // Only non-empty directories recurse, so the recursive call never hits the null return. An
        // empty directory falls through and is kept if the format filter accepts its name.
        if (file.isDirectory() && ArrayUtils.isNotEmpty(file.listFiles())) {
          List<File> subList = listPath(file);
          list.addAll(subList);
        } else if (filter.accept(file.getParentFile(), file.getName())) {
          list.add(file);
        }
      }
    }
    return list;
  }
  
  public List<File> listDirs(String directory) throws Exception { // 遍历一级文件夹
    if (directory == null)
      return null;
    List<File> result = null;
    ExecutorService threadPool = null;
    try {
      result = new ArrayList<File>();
      // 多线程遍历下级目录下的
      File dir = new File(directory); // 当前目录
      File[] files = dir.listFiles();
      if (ArrayUtils.isEmpty(files)) {
        return null;
      }
      // The pool has one thread per entry, so a directory with many children starts as many
      // threads.
      threadPool = ThreadUtils.getFixedThreadPool(files.length,"MultyTHresadFileSearch");
      List<Future<List<File>>> listfuture = new ArrayList<Future<List<File>>>();
      CompletionService<List<File>> completionService =
          new ExecutorCompletionService<List<File>>(threadPool);
      for (int i = 0; i < files.length; i++) {
        final File path = files[i];
        // Direct files are added without filtering and come first; subdirectory results are
        // appended after them.
        if (path.isFile()) {
          result.add(path);
          continue;
        }
        Future<List<File>> future =
            completionService.submit(new Callable<List<File>>() {
              public List<File> call() throws Exception {
                return listPath(path);
              }
            });
        listfuture.add(future);
      }
      List<File> filelist = null;
      // Results are taken in submission order with a blocking get, not in completion order. A
      // failed task's ExecutionException reaches the catch, which logs and rethrows it.
      for (int i = 0; i < listfuture.size(); i++) {
        Future<List<File>> future = listfuture.get(i);
        if (future != null) {
          filelist = future.get();
          // listPath returns null for an empty subdirectory, hence the check.
          if (filelist != null && filelist.size() > 0) {
            result.addAll(filelist);
          }
        }
      }
    } catch (Exception e) {
      Logger.error(this.getClass(), e.getMessage(), e);
      throw e;
    } finally {
      // The pool is shut down whether collection succeeds or throws.
      ThreadUtils.shutdown(threadPool);
    }
    return result;
  }
}
