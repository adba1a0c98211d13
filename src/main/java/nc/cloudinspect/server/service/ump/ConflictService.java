/*
 * Looks up, fingerprints and lists files under an NC home directory so that callers can compare
 * patch targets and code across servers. The getConflict* methods resolve relative paths supplied
 * by callers against nchome and return the files that exist, with their paths rewritten relative
 * to nchome. detecteConflict and checkConflictByPatchKeys build FileMd5 records keyed by the
 * caller's original path string. Directory scans go through ListDirsFiles, either as one pool task
 * per path (conflictDetecte, scanEnvironment) or inline (codeConsistencyCheck); getCheckPaths
 * reads the directories to scan from a conflict configuration under ConstantVO.UMPREPO, and
 * gainScannerPaths can split them into finer entries. Every path supplied by a caller is checked
 * with isWithinNchome, configured paths are not, and the class has no fields, so calls share only
 * the file system and configuration.
 */
package nc.cloudinspect.server.service.ump;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.filter.BackupDirectoryFilter;
import nc.cloudinspect.server.ump.filter.FileFormatFilter;
import nc.cloudinspect.server.ump.parser.LoaderConflictConf;
import nc.cloudinspect.server.ump.parser.LoaderScanner;
import nc.cloudinspect.server.ump.patchmng.util.ListDirsFiles;
import nc.cloudinspect.server.ump.vo.DirVO;
import nc.cloudinspect.server.ump.vo.FileMd5;
import nc.cloudinspect.server.ump.vo.PatchFileVO;
import nc.cloudinspect.server.ump.vo.ScannerVO;
import nc.cloudinspect.server.utils.ArrayUtils;
import nc.cloudinspect.server.utils.DateUtils;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.Md5ToolUtils;
import nc.cloudinspect.server.utils.StringUtils;
import nc.cloudinspect.server.utils.ThreadUtils;
import nc.cloudinspect.server.vo.ConstantVO;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 补丁冲突检测服务类
 *
 */
@Service
public class ConflictService {


    /**
     * 获取指定路径补丁冲突文件
     *
     * @param filePathList 文件路径列表
     * @param nchome       nc_home
     * @return 存在的文件及其最后一次修改的时间
     * @throws Exception
     */
    public List<PatchFileVO> getConflictFile(String nchome, List<String> filePathList) throws Exception {
        // Entries that resolve outside nchome or do not exist are skipped without error, so the
        // result can be shorter than filePathList but keeps its order. Directories are accepted
        // here, unlike the patch-key variants, which also require isFile. A null or empty list
        // returns an empty list without touching nchome.
        List<PatchFileVO> returnList = new ArrayList<>();
        //校验参数
        if (!CollectionUtils.isEmpty(filePathList)) {
            // The trailing separator lets plain concatenation with path form a valid path. It also
            // makes the prefix removed when building subPath end with a separator, so the relative
            // path needs only a leading '/'.
            if (!StringUtils.endsWith(nchome, File.separator)) {
                nchome = nchome + File.separator;
            }

            // 循环读取文件信息
            for (String path : filePathList) {
                path = FileUtils.replaceSeparator(path);

                File file = FileUtils.createFile(nchome + path);

                // isWithinNchome normalizes '..' segments before comparing, so an entry such as
                // '../conf/x' is dropped even if that file exists.
                if (!isWithinNchome(nchome, file) || !file.exists()) {
                    continue;
                }
                PatchFileVO rmifile = new PatchFileVO(file.getAbsolutePath());

                rmifile.setLastModifiedTime(file.lastModified());
                String fullPath = FileUtils.replaceSeparator(rmifile.getPath());
                // Example: nchome '/opt/nc/' and file '/opt/nc/modules/uap/a.jar' give
                // '/modules/uap/a.jar'. The replace is limited to one match, so a later repeat of
                // the home path inside the name is kept.
                String subPath = "/" + StringUtils.replace(fullPath, FileUtils.replaceSeparator(nchome), "", 1);
                rmifile.setFilepath(subPath);
                returnList.add(rmifile);
            }
        }
        return returnList;
    }

    /**
     * 获取补丁关键点文件信息
     *
     * @param nchome       NCHome
     * @param patchKeyList 关键点路径列表
     * @return 存在的补丁关键点文件
     * @throws Exception
     */
    public List<PatchFileVO> getConflictFileByPatchKeys(String nchome, List<String> patchKeyList) throws Exception {
        // Performs the same lookup as getConflictFile, but returns an entry only when it is a
        // regular file, so a patch key that names a directory yields nothing.
        List<PatchFileVO> returnList = new ArrayList<>();
        //校验参数
        if (!CollectionUtils.isEmpty(patchKeyList)) {
            if (!StringUtils.endsWith(nchome, File.separator)) {
                nchome = nchome + File.separator;
            }

            // 循环读取文件信息
            for (String path : patchKeyList) {

                path = FileUtils.replaceSeparator(path);

                File patchKeyFile = FileUtils.createFile(nchome + path);

                if (isWithinNchome(nchome, patchKeyFile) && patchKeyFile.exists() && patchKeyFile.isFile()) {

                    PatchFileVO rmifile = new PatchFileVO(patchKeyFile.getAbsolutePath());

                    rmifile.setLastModifiedTime(patchKeyFile.lastModified());
                    String fullPath = FileUtils.replaceSeparator(rmifile.getPath());
                    // Removes the first occurrence of nchome and prefixes '/', giving a
                    // home-relative path in the separator form that replaceSeparator produces on
                    // both sides.
                    String subPath = "/" + StringUtils.replace(fullPath, FileUtils.replaceSeparator(nchome), "", 1);
                    rmifile.setFilepath(subPath);
                    returnList.add(rmifile);
                }
            }
        }
        return returnList;
    }

    /**
     * 获取补丁关键点文件所在目录下的所有文件
     *
     * @param nchome       NCHome
     * @param patchKeyList 关键点路径列表
     * @return 补丁关键点所在目录下所有文件
     * @throws Exception
     */
    public List<String> getConflictFilePathByPatchKeys(String nchome, List<String> patchKeyList) throws Exception {
        // For each existing key file inside nchome, collects every file under the key's parent
        // directory as home-relative paths. Results are appended per key without removing
        // duplicates, so two keys in the same directory list that directory's files twice.
        List<String> returnList = new ArrayList<>();
        //校验参数
        if (!CollectionUtils.isEmpty(patchKeyList)) {
            if (!StringUtils.endsWith(nchome, File.separator)) {
                nchome = nchome + File.separator;
            }

            // 循环读取文件信息
            for (String path : patchKeyList) {

                path = FileUtils.replaceSeparator(path);

                File patchKeyFile = FileUtils.createFile(nchome + path);

                if (isWithinNchome(nchome, patchKeyFile) && patchKeyFile.exists() && patchKeyFile.isFile()) {
                    // The parent directory, not the key file itself, is walked recursively, so
                    // sibling files and all nested subdirectories are included.
                    List<String> list = findFileList(nchome, patchKeyFile.getParentFile());
                    if (list != null && list.size() > 0) {
                        returnList.addAll(list);
                    }
                }
            }
        }
        return returnList;
    }

    /**
     * 判断文件是否位于nchome目录之内
     *
     * @param nchome NCHome
     * @param file   文件
     * @return 位于nchome之内返回true
     */
    private boolean isWithinNchome(String nchome, File file) {
        // Both sides are made absolute and normalized, and Path.startsWith compares whole name
        // elements. So '/opt/nc2/x' is not inside '/opt/nc', and '/opt/nc/../etc' becomes
        // '/opt/etc' and fails the check. A relative nchome resolves against the process working
        // directory.
        Path base = new File(nchome + File.separator).toPath().toAbsolutePath().normalize();
        return file.toPath().toAbsolutePath().normalize().startsWith(base);
    }

    /**
     * 递归获取目录下的所有文件
     *
     * @param nchome
     * @param file
     * @return
     */
    private List<String> findFileList(String nchome, File file) {
        // Walks the tree depth first and returns home-relative paths of regular files only;
        // directories contribute their contents, not their own names. A directory that does not
        // exist is logged against the config path and yields an empty list.
        List<String> returnList = new ArrayList<>();
        String configFilePath = FileUtils.getConfigFilePath(nchome);
        if (file.exists()) {
            // File.listFiles returns null when the path is not a directory or cannot be read.
            File[] files = file.listFiles();

            if (ArrayUtils.isNotEmpty(files)) {
                for (File innerFile : files) {
                    if (innerFile.isDirectory()) {
                        List<String> result = findFileList(nchome, innerFile);
                        returnList.addAll(result);
                    } else if (innerFile.isFile()) {
                        String fullPath = FileUtils.replaceSeparator(innerFile.getAbsolutePath());
                        // Uses the same single prefix strip as the public lookups; the trim that
                        // follows removes whitespace around the resulting string.
                        String subPath = "/" + StringUtils.replace(fullPath, FileUtils.replaceSeparator(nchome), "", 1);

                        subPath = StringUtils.trim(subPath);

                        returnList.add(subPath);
                    }
                }
            }
        } else {
            Logger.error(configFilePath, this.getClass(), "文件不存在!");
        }
        return returnList;
    }

    /**
     * NC 代码冲突检测
     *
     * @param nchome 集群路径
     * @param paths  待检测的路径
     * @return 文件路径和文件信息
     * @throws Exception
     */
    public Map<String, FileMd5> conflictDetecte(String nchome, String serverip, List<String> paths) throws Exception {
        // Scans each path supplied by the caller under nchome on its own pool thread and merges
        // the per-path maps. Paths outside nchome get no task. A null or empty list throws before
        // any pool is created.
        ExecutorService threadPool = null;
        List<Future<Map<String, FileMd5>>> listfuture = null;
        CompletionService<Map<String, FileMd5>> completionService = null;
        long start;
        Map<String, FileMd5> totalmap = null;
        String configFilePath = FileUtils.getConfigFilePath(nchome);
        try {
            if (CollectionUtils.isEmpty(paths)) {
                Logger.error(configFilePath, this.getClass(), "指定检测的路径为空，请检查！");
                throw new Exception("指定检测的路径为空，请检查！");
            }

            // Creates one thread per requested path, counting paths that isWithinNchome later
            // skips, so the pool is never smaller than the number of tasks.
            threadPool = ThreadUtils.getFixedThreadPool(paths.size(), "ConflictDetecte");

            listfuture = new ArrayList<Future<Map<String, FileMd5>>>();
            completionService = new ExecutorCompletionService<Map<String, FileMd5>>(threadPool);
            start = new Date().getTime();
            for (String path : paths) {
                if (!isWithinNchome(nchome, new File(nchome + File.separator + path))) {
                    continue;
                }
                // The enhanced-for variable path is effectively final in each iteration, so each
                // task captures its own path. ListDirsFiles is built with false here, while
                // scanEnvironment and codeConsistencyCheck pass true.
                Future<Map<String, FileMd5>> future = completionService.submit(new Callable<Map<String, FileMd5>>() {

                    @Override
                    public Map<String, FileMd5> call() throws Exception {
                        Map<String, FileMd5> map = new HashMap<>();
                        Logger.debug(configFilePath, this.getClass(), "开始扫描" + path + "代码");
                        map = new ListDirsFiles(false).listDir(nchome, serverip, nchome + File.separator + path);
                        Logger.debug(configFilePath, this.getClass(), "结束扫描" + path + "代码");
                        return map;
                    }
                });
                listfuture.add(future);
            }
            totalmap = new HashMap<>();
            // Futures are read in submission order, not completion order, so get blocks on the
            // first task even if others finish earlier. When two scans return the same key, putAll
            // keeps the entry from the later path.
            for (Future<Map<String, FileMd5>> future : listfuture) {
                if (future == null) {
                    continue;
                }
                // A task failure surfaces here as an ExecutionException, which the catch below
                // logs and rethrows as a plain Exception carrying only the message text.
                Map<String, FileMd5> maptemp = future.get();
                if (maptemp == null) {
                    continue;
                }
                totalmap.putAll(maptemp);
            }
        } catch (Exception e) {
            Logger.error(configFilePath, this.getClass(), "检测指定路径代码：" + e.getMessage(), e);
            throw new Exception("检测指定路径代码：" + e.getMessage());
        } finally {
            // The pool is handed to ThreadUtils.shutdown on every exit path, including the
            // exception thrown for empty paths.
            ThreadUtils.shutdown(threadPool);
        }
        // start is read only after the try completes normally, because every failure path
        // rethrows.
        long end = new Date().getTime();
        Logger.debug(configFilePath, this.getClass(), "检测指定路径代码耗时：" + (end - start) + " ms");
        return totalmap;
    }

    /**
     * 检测冲突文件信息
     *
     * @param nchome
     * @param serverip
     * @param issp
     * @param filepaths
     * @return
     * @throws Exception
     */
    public Map<String, FileMd5> detecteConflict(String nchome, String serverip, String issp, List<String> filepaths) throws Exception {
        // Builds a FileMd5 for each listed file that exists, is a regular file inside nchome and
        // passes the configured format filter; other entries are skipped without error. Keys are
        // the caller's original strings, so the backslash rewrite below does not change how
        // callers look up results.
        Map<String, FileMd5> resultmap = new HashMap<>();
        String configFilePath = FileUtils.getConfigFilePath(nchome);
        try {
            Md5ToolUtils tool = new Md5ToolUtils();
            // 获取补丁平台仓库路径
            String umphomedir = ConstantVO.UMPREPO + configFilePath;
            // 获取配置文件指定的扫描目录内容
            ScannerVO scanner = LoaderScanner.loadScannerInfo(nchome, umphomedir, configFilePath);
            // 获取设置的检测文件格式
            FileFormatFilter filter = new FileFormatFilter(StringUtils.equals(Boolean.TRUE.toString(), issp), scanner.getFileformat());
            // md5处理

            String md5 = "";
            // The format filter is built before this loop from the scanner configuration loaded
            // from ConstantVO.UMPREPO + configFilePath. Its first flag is set from whether issp
            // equals Boolean.TRUE.toString().
            for (String filepath : filepaths) {
                String result = "";
                if (StringUtils.lastIndexOf(filepath, "\\") > 0) {
                    String[] array = StringUtils.split(filepath, "\\\\");
                    for (String st : array) {
                        result += st + File.separator;
                    }
                    result = StringUtils.substring(result, 0, result.length() - 1);
                    result = StringUtils.trim(result);
                } else {
                    result = filepath;
                }
                String path = nchome + File.separator + result;
                File file = FileUtils.createFile(path);

                if (!isWithinNchome(nchome, file)) {
                    continue;
                }

                // Only existing regular files that the format filter accepts reach the fingerprint
                // step; the filter is called with the parent directory and the file name.
                if (!(file.exists() && file.isFile() && filter.accept(file.getParentFile(), file.getName()))) {
                    continue;
                }

                Logger.debug(configFilePath, this.getClass(), "find file:" + path);

                // The fingerprint stored in FileMd5 is the hex string that Md5ToolUtils produces
                // from the bytes read from the file. The file name, formatted modification time,
                // length and serverip complete the record.
                byte[] data = tool.getByteFromFile(file);
                md5 = tool.hexString(data);
                FileMd5 fileMd5 = new FileMd5(md5);
                fileMd5.setFilename(file.getName());
                fileMd5.setLastmodifytime(DateUtils.getDateString(file.lastModified()));
                fileMd5.setFilelen(file.length());
                fileMd5.setIp(serverip);
                resultmap.put(filepath, fileMd5);
            }
        } catch (Exception e) {
            // Any failure, including a null filepaths list or an error loading the configuration,
            // aborts the whole call. Results gathered so far are discarded, and the cause is kept
            // in the rethrown exception.
            Logger.error(configFilePath, this.getClass(), "补丁冲突检测异常：" + e.getMessage(), e);
            throw new Exception("补丁冲突检测异常：" + e.getMessage(), e);
        }
        return resultmap;
    }

    /**
     * 补丁冲突检测
     *
     * @param nchome    NCHome路径
     * @param serverip  服务器IP地址
     * @param patchKeys 补丁关键点列表
     * @return
     * @throws Exception
     */
    public Map<String, FileMd5> checkConflictByPatchKeys(String nchome, String serverip,
                                                         List<String> patchKeys) throws Exception {
        // Produces FileMd5 records that hold only metadata for patch key files: unlike
        // detecteConflict, this method reads no file content and applies no format filter. Keys
        // are the caller's strings.
        Map<String, FileMd5> resultMap = new HashMap<>();
        String configFilePath = FileUtils.getConfigFilePath(nchome);
        try {

            // md5处理
            String md5 = "";
            for (String keyFilePath : patchKeys) {
                String result = "";
                // Keys with forward slashes are rebuilt with the local separator and trimmed. A
                // key whose only '/' is at index 0, such as '/a.xml', skips this branch and is
                // handled by the leading-separator strip below.
                if (StringUtils.lastIndexOf(keyFilePath, "/") > 0) {
                    String[] array = StringUtils.split(keyFilePath, "/");
                    for (String st : array) {
                        result += st + File.separator;
                    }
                    result = StringUtils.substring(result, 0, result.length() - 1);
                    result = StringUtils.trim(result);
                } else {
                    result = keyFilePath;
                }
                // Removes one leading separator so that the relative part after nchome does not
                // start with a doubled separator. On Linux, '/a.xml' becomes 'a.xml'.
                if (StringUtils.isNotEmpty(result) && StringUtils.startsWith(result, File.separator)) {
                    result = StringUtils.substring(result, 1);
                }
                String path = nchome + File.separator + result;
                File file = FileUtils.createFile(path);

                // Keys that normalize outside nchome, are missing or name a directory are skipped.
                if (!(isWithinNchome(nchome, file) && file.exists() && file.isFile())) {
                    continue;
                }

                Logger.debug(configFilePath, this.getClass(), "find thie patchkey file:" + path);

                FileMd5 fileMd5 = new FileMd5(md5);
                fileMd5.setFilename(file.getName());
                fileMd5.setLastmodifytime(DateUtils.getDateString(file.lastModified()));
                fileMd5.setFilelen(file.length());

                fileMd5.setIp(serverip);
                // result is the relative path rebuilt with the local separator. It can differ from
                // the map key keyFilePath on Windows or when the leading separator was stripped.
                fileMd5.setFilePath(result);

                resultMap.put(keyFilePath, fileMd5);
            }
        } catch (Exception e) {
            Logger.error(configFilePath, this.getClass(), "补丁冲突检测异常：" + e.getMessage(), e);
            throw new Exception("补丁冲突检测异常：" + e.getMessage(), e);
        }
        return resultMap;
    }

    /**
     * NC集群代码环境检测
     *
     * @param nchome   集群路径
     * @param serverip 服务器IP地址
     * @return 模块路径和模块信息
     * @throws Exception
     */
    public Map<String, FileMd5> scanEnvModule(String nchome, String serverip) throws Exception {
        // Returns one FileMd5 for each entry of nchome/modules that BackupDirectoryFilter accepts,
        // or an empty map when 'modules' is not among the configured scan paths. The configuration
        // is still loaded and must list at least one path, or an exception is thrown.
        List<String> paths = new ArrayList<>();
        Map<String, FileMd5> result = new HashMap<>();
        String configFilePath = FileUtils.getConfigFilePath(nchome);
        // 获取需要检测的代码目录
        getCheckPaths(configFilePath, paths);
        if (CollectionUtils.isEmpty(paths)) {
            Logger.error(configFilePath, this.getClass(), "没有配置需要检测的路径，请检查！");
            throw new Exception("没有配置需要检测的路径，请检查！");
        }

        if (paths.contains("modules")) {
            File modules = FileUtils.createFile(nchome + File.separator + "modules");

            FileFilter filter = new BackupDirectoryFilter();
            // listFiles returns null if modules is missing or is not a directory.
            File[] files = modules.listFiles(filter);

            Md5ToolUtils md5util = new Md5ToolUtils();
            String md5 = null;
            FileMd5 fileMd5 = null;
            if (ArrayUtils.isNotEmpty(files)) {
                for (File module : files) {
                    // The fingerprint comes from the module name encoded with the platform default
                    // charset, not from its contents, so the value depends only on the name.
                    byte[] data = module.getName().getBytes();
                    md5 = md5util.hexString(data);
                    fileMd5 = new FileMd5(md5);
                    fileMd5.setFilename(module.getName());
                    fileMd5.setLastmodifytime(DateUtils.getDateString(module.lastModified()));
                    // File.length is unspecified for directories; setFile lets a reader tell plain
                    // files apart from directories.
                    fileMd5.setFilelen(module.length());
                    fileMd5.setIp(serverip);
                    fileMd5.setFilePath(module.getCanonicalPath());
                    fileMd5.setFile(module.isFile());

                    // Keys always use '/' after 'modules', whatever File.separator is, while
                    // setFilePath holds the canonical absolute path.
                    result.put("modules/" + module.getName(), fileMd5);
                }
            }
        }
        return result;
    }

    /**
     * 获取要检测的目录
     *
     * @param configFilePath
     * @param paths
     * @throws Exception
     */
    private void getCheckPaths(String configFilePath, List<String> paths) throws Exception {

        // Reads the conflict configuration from the repository directory ConstantVO.UMPREPO +
        // configFilePath and appends each configured directory to the caller's list in order.
        // Duplicates are not removed, and an empty configuration leaves the list unchanged.
        String umphome = ConstantVO.UMPREPO + configFilePath;
        ScannerVO scanner = LoaderConflictConf.loadScannerInfo(configFilePath, umphome);
        List<DirVO> scannerdirs = scanner.getScannerdirs();
        if (!CollectionUtils.isEmpty(scannerdirs)) {
            for (DirVO dirVO : scannerdirs) {
                paths.add(dirVO.getDirrectory());
            }
        }
    }

    /**
     * 获取需要扫描的路径
     *
     * @param nchome
     * @return
     * @throws Exception
     */
    public List<String> gainScannerPaths(String nchome) throws Exception {

        // Starts from the configured scan directories and replaces the broad top-level ones with
        // finer subdirectories, so each returned entry can be scanned as its own unit. A top-level
        // name is removed only when its listing is non-empty, so a missing or empty directory
        // stays in the list under its original name. Expanded entries are appended after the
        // remaining configured paths.
        List<String> paths = new ArrayList<>();
        // 获取需要检测的代码目录
        String configFilePath = FileUtils.getConfigFilePath(nchome);
        getCheckPaths(configFilePath, paths);
        if (CollectionUtils.isEmpty(paths)) {
            Logger.error(configFilePath, this.getClass(), "没有配置需要检测的路径，请检查！");
            throw new Exception("没有配置需要检测的路径，请检查！");
        }

        // modules
        if (paths.contains("modules")) {
            File modules = FileUtils.createFile(nchome + File.separator + "modules");

            FileFilter filter = new BackupDirectoryFilter();
            // Each module directory the filter accepts becomes 'modules<sep>name', for example
            // 'modules/uap' on Linux.
            File[] files = modules.listFiles(filter);

            if (ArrayUtils.isNotEmpty(files)) {
                // List.remove(Object) drops only the first 'modules' entry, so a name configured
                // twice leaves one copy behind.
                paths.remove("modules");
                for (File file : files) {
                    paths.add("modules" + File.separator + file.getName());
                }
            }
        }

        // hotwebs 二级目录
        if (paths.contains("hotwebs")) {
            // hotwebs is expanded one level. The exceptions are nccloud, which is expanded
            // further, and ncchr, which goes one level deeper; every other child is kept as
            // 'hotwebs<sep>name'.
            File hotwebs = FileUtils.createFile(nchome + File.separator + "hotwebs");
            FileFilter filter = new BackupDirectoryFilter();
            File[] files = hotwebs.listFiles(filter);
            if (ArrayUtils.isNotEmpty(files)) {
                paths.remove("hotwebs");
                for (File file : files) {
                    String dirName = file.getName();
                    // 二级目录nccloud 另作处理
                    if (StringUtils.equals("nccloud", dirName)) {
                        // Under nccloud, resources and WEB-INF are opened further and any other
                        // child is added directly. When a listing at any depth comes back empty,
                        // that directory adds no entry at all.
                        File[] subFiles = file.listFiles();
                        if (ArrayUtils.isNotEmpty(subFiles)) {
                            for (File subFile : subFiles) {
                                String subFileName = subFile.getName();
                                // 对nccloud下的resources和WEB-INF目录做特殊处理
                                if (StringUtils.equals("resources", subFileName)) {
                                    File[] subFilsRe = subFile.listFiles();
                                    if (ArrayUtils.isNotEmpty(subFilsRe)) {
                                        for (File reFile : subFilsRe) {
                                            paths.add("hotwebs" + File.separator + "nccloud" + File.separator
                                                    + "resources" + File.separator + reFile.getName());
                                        }
                                    }
                                } else if (StringUtils.equals("WEB-INF", subFileName)) {
                                    File[] subFilsWe = subFile.listFiles();
                                    if (ArrayUtils.isNotEmpty(subFilsWe)) {
                                        for (File weFile : subFilsWe) {
                                            String weFileName = weFile.getName();
                                            // 如果发现 extend目录，做特殊处理
                                            if (StringUtils.equals("extend", weFileName)) {
                                                File[] subFilsEx = weFile.listFiles();
                                                if (ArrayUtils.isNotEmpty(subFilsEx)) {
                                                    for (File exFile : subFilsEx) {
                                                        String exFileName = exFile.getName();
                                                        // 如果发现 yyconfig目录，做特殊处理，处理子文件modules文件夹
                                                        if (StringUtils.equals("yyconfig", exFileName)) {
                                                            File[] subFilsYy = exFile.listFiles();
                                                            if (ArrayUtils.isNotEmpty(subFilsYy)) {
                                                                for (File yyFile : subFilsYy) {
                                                                    String yyFileName = yyFile.getName();
                                                                    // 如果发现 modules目录，继续做文件夹深度处理
                                                                    if (StringUtils.equals("modules", yyFileName)) {
                                                                        File[] subFilesMo = yyFile.listFiles();
                                                                        if (ArrayUtils.isNotEmpty(subFilesMo)) {
                                                                            for (File subFileMo : subFilesMo) {
                                                                                paths.add("hotwebs" + File.separator + "nccloud"
                                                                                        + File.separator + "WEB-INF"
                                                                                        + File.separator + "extend"
                                                                                        + File.separator + "yyconfig"
                                                                                        + File.separator + "modules"
                                                                                        + File.separator + subFileMo.getName());
                                                                            }
                                                                        }
                                                                    } else {
                                                                        paths.add("hotwebs" + File.separator + "nccloud"
                                                                                + File.separator + "WEB-INF"
                                                                                + File.separator + "extend"
                                                                                + File.separator + "yyconfig"
                                                                                + File.separator + yyFileName);
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            paths.add("hotwebs" + File.separator + "nccloud"
                                                                    + File.separator + "WEB-INF" + File.separator
                                                                    + "extend" + File.separator + exFileName);
                                                        }
                                                    }
                                                }
                                            } else {
                                                paths.add("hotwebs" + File.separator + "nccloud" + File.separator
                                                        + "WEB-INF" + File.separator + weFileName);
                                            }
                                        }
                                    }
                                } else {
                                    paths.add("hotwebs" + File.separator + "nccloud" + File.separator + subFileName);
                                }
                            }
                        }
                    }
                    // ncchr当作一级目录处理
                    else if (StringUtils.equals("ncchr", dirName)) {
                        // The direct children of ncchr are added as 'hotwebs<sep>ncchr<sep>name';
                        // an empty ncchr contributes nothing.
                        File[] subFiles = file.listFiles();
                        if (ArrayUtils.isNotEmpty(subFiles)) {
                            for (File subFile : subFiles) {
                                paths.add("hotwebs" + File.separator + "ncchr" + File.separator + subFile.getName());
                            }
                        }
                    } else {
                        paths.add("hotwebs" + File.separator + dirName);
                    }
                }
            }
        }

        // resources
        if (paths.contains("resources")) {
            // resources is listed without BackupDirectoryFilter, so every child, file or
            // directory, becomes its own entry.
            File resources = FileUtils.createFile(nchome + File.separator + "resources");

            File[] files = resources.listFiles();

            if (ArrayUtils.isNotEmpty(files)) {
                paths.remove("resources");
                for (File file : files) {
                    paths.add("resources" + File.separator + file.getName());
                }
            }
        }
        return paths;
    }

    /**
     * NC集群代码环境检测
     *
     * @param nchome   集群路径
     * @param serverip 服务器IP地址
     * @return 文件路径和文件信息
     * @throws Exception
     */
    public Map<String, FileMd5> scanEnvironment(String nchome, String serverip) throws Exception {
        // Runs the same pooled per-path scan as conflictDetecte, but over the configured
        // directories rather than caller input, with no isWithinNchome check and with
        // ListDirsFiles built with true.
        Map<String, FileMd5> totalmap = null;
        // 获取需要检测的代码目录
        String configFilePath = FileUtils.getConfigFilePath(nchome);
        try {
            ExecutorService threadPool = null;
            List<Future<Map<String, FileMd5>>> listfuture = null;
            CompletionService<Map<String, FileMd5>> completionService = null;
            long start;
            try {
                Logger.debug(configFilePath, this.getClass(), "开始检测nchome【" + nchome + "】代码");
                List<String> paths = new ArrayList<>();
                getCheckPaths(configFilePath, paths);
                if (CollectionUtils.isEmpty(paths)) {
                    Logger.error(configFilePath, this.getClass(), "没有配置需要检测的路径，请检查！");
                    throw new Exception("没有配置需要检测的路径，请检查！");
                }

                // 初始化线程信息
                threadPool = ThreadUtils.getFixedThreadPool(paths.size(), "ScanEnvironment");

                listfuture = new ArrayList<>();
                completionService = new ExecutorCompletionService<>(threadPool);

                start = new Date().getTime();
                for (String path : paths) {
                    Future<Map<String, FileMd5>> future = completionService.submit(new Callable<Map<String, FileMd5>>() {
                        @Override
                        public Map<String, FileMd5> call() throws Exception {
                            Logger.debug(configFilePath, this.getClass(), "开始扫描" + path + "代码");
                            Map<String, FileMd5> map = new HashMap<>();
                            map = new ListDirsFiles(true).listDir(nchome, serverip, nchome + File.separator + path);
                            Logger.debug(configFilePath, this.getClass(), "结束扫描" + path + "代码");
                            return map;
                        }
                    });
                    listfuture.add(future);
                }

                totalmap = new HashMap<>();
                // Results are merged in submission order; on duplicate keys, the map from the
                // later configured path overwrites the earlier one.
                for (Future<Map<String, FileMd5>> future : listfuture) {
                    if (future == null) {
                        continue;
                    }

                    Map<String, FileMd5> maptemp = future.get();
                    if (maptemp == null) {
                        continue;
                    }
                    totalmap.putAll(maptemp);
                }
                Logger.debug(configFilePath, this.getClass(), "结束检测nchome【" + nchome + "】代码");
            } catch (Exception e) {
                Logger.error(configFilePath, this.getClass(), "NC_Home代码扫描发生异常：" + e.getMessage(), e);
                // The inner catch keeps the cause. The outer catch then logs again and rethrows
                // with a fixed message and no cause, so callers see only the generic text.
                throw new Exception("NC_Home代码扫描发生异常：" + e.getMessage(), e);
            } finally {
                ThreadUtils.shutdown(threadPool);
            }

            // start is assigned before any task is submitted and is read only after the inner try
            // completes normally.
            long end = new Date().getTime();
            Logger.debug(configFilePath, this.getClass(), "检测nchome代码耗时：" + (end - start) + " ms");
            return totalmap;
        } catch (Exception e) {
            Logger.error(configFilePath, this.getClass(), "扫描nc集群环境中nc_home代码时发生异常", e);
            throw new Exception("扫描nc集群环境中nc_home代码时发生异常");

        }

    }

    /**
     * 一致性检测功能
     *
     * @param nchome   nchome
     * @param serverip 服务器IP地址
     * @param path     检测的目录
     * @return 检测的代码信息
     * @throws Exception
     */
    public Map<String, FileMd5> codeConsistencyCheck(String nchome, String serverip, String path) throws Exception {
        // Scans one path synchronously on the calling thread with ListDirsFiles(true). A path that
        // normalizes outside nchome returns an empty map without scanning or logging.
        Map<String, FileMd5> map = null;
        String configFilePath = FileUtils.getConfigFilePath(nchome);
        long start = new Date().getTime();
        map = new HashMap<>();
        if (!isWithinNchome(nchome, new File(nchome + File.separator + path))) {
            return map;
        }
        Logger.debug(configFilePath, this.getClass(), "开始扫描" + path + "代码");
        // The result of listDir is returned unchanged, and any exception it throws passes straight
        // to the caller, because this method has no catch.
        map = new ListDirsFiles(true).listDir(nchome, serverip, nchome + File.separator + path);
        Logger.debug(configFilePath, this.getClass(), "结束扫描" + path + "代码");
        long end = new Date().getTime();
        Logger.debug(configFilePath, this.getClass(), "检测" + path + "代码耗时：" + (end - start) + " ms");
        return map;
    }
}
