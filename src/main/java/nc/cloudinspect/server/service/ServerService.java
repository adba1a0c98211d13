/*
 * Reports the server's version details and carries out a self-upgrade from an uploaded zip
 * archive. getVersion reads version keys from the version properties file. serverUpdate unpacks
 * the archive into the update directory and keeps the configured port. It then replaces the
 * working directory's update.bat and update.sh with the packaged copies, stops the config UI
 * through checkConfigUI, and launches the script for the current OS. The steps must run in that
 * order, because each later step reads files written by an earlier one. On a later run, dealUpdate
 * sees a file named updated and deletes a fixed list of files, that marker included.
 */
package nc.cloudinspect.server.service;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import nc.cloudinspect.server.logger.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.OsTypeCheck;
import nc.cloudinspect.server.utils.PropertiesUtils;
import nc.cloudinspect.server.utils.StringUtils;
import nc.cloudinspect.server.vo.ConstantVO;

/**
 * Holds no fields, so its methods share state only through files relative to the working directory
 * and the paths in ConstantVO.
 */
public class ServerService {

    /**
     * Builds a flat JSON object from four keys of the version properties file; the JRE version is
     * not read from any file and is always reported as "17".
     */
    public JSONObject getVersion() {
        String version = PropertiesUtils.getValueByKey(ConstantVO.VERSION_FILE_PATH, "version");
        String versionDate = PropertiesUtils.getValueByKey(ConstantVO.VERSION_FILE_PATH, "version.date");
        String versionJre = "17";
        String clientVersion = PropertiesUtils.getValueByKey(ConstantVO.VERSION_FILE_PATH, "client.version");
        String clientVersionDate = PropertiesUtils.getValueByKey(ConstantVO.VERSION_FILE_PATH, "client.version.date");
        JSONObject json = new JSONObject();
        json.put("version", version);
        json.put("versionDate", versionDate);
        json.put("versionJre", versionJre);
        json.put("clientVersion", clientVersion);
        json.put("clientVersionDate", clientVersionDate);
        return json;
    }

    /**
     * Returns null when the update script was launched and otherwise a user-facing error message;
     * every exception is caught and turned into that message, so callers must check the return
     * value rather than expect a throw.
     */
    public String serverUpdate(byte[] data) {
        ZipInputStream zipFile = null;
        ByteArrayOutputStream bos = null;
        ByteArrayInputStream bis = null;
        OutputStream out = null;
        // Only the size of this first buffer matters, since the copy loop allocates a fresh
        // bufferSize array before every read.
        byte[] b = new byte[1024];
        int bufferSize = 1024;
        int size = 0;
        try {
            // Runs before any entry is read, so each upgrade extracts into the directory that
            // rebuildDir leaves behind.
            FileUtils.rebuildDir(ConstantVO.UPDATE_SERVER_PATH);
            bis = new ByteArrayInputStream(data);
            zipFile = new ZipInputStream(bis);
            ZipEntry entry = null;
            while ((entry = zipFile.getNextEntry()) != null) {
                // Entry names are joined by plain concatenation, so an entry such as
                // CloudInspectServer/update.sh lands inside the update directory and passes the
                // check below only when UPDATE_SERVER_PATH ends with a separator.
                String entryPath = ConstantVO.UPDATE_SERVER_PATH + entry.getName();
                File entryFile = FileUtils.createFile(entryPath);
                // Canonical paths resolve ".." segments, so an entry named "../x" resolves outside
                // the update directory and fails the prefix test. The appended separator keeps a
                // sibling such as "update2" from matching the prefix "update". An entry that
                // resolves to the directory itself fails as well.
                if (!entryFile.getCanonicalPath().startsWith(FileUtils.createFile(ConstantVO.UPDATE_SERVER_PATH).getCanonicalPath() + File.separator)) {
                    // Caught below and returned as the message, which aborts the whole upgrade;
                    // entries already written before this one stay on disk.
                    throw new Exception("压缩包条目【" + entry.getName() + "】超出解压目录！");
                }
                // Directory entries carry no data, so they only create the folder and skip the
                // copy loop.
                if (entry.isDirectory()) {
                    entryFile.mkdirs();
                    continue;
                }
                // Archives may list a file without a separate entry for its folder, so the parent
                // is created here to let the FileOutputStream open.
                if (!entryFile.getParentFile().exists()) {
                    entryFile.getParentFile().mkdirs();
                }
                entryFile.createNewFile();
                // out and bos are replaced for every entry; they are closed at the entry's
                // end-of-data so that no handle leaks into the next entry.
                out = new FileOutputStream(entryFile);
                bos = new ByteArrayOutputStream();
                // ZipInputStream.read returns -1 at the end of the current entry, not of the
                // archive. For a 2500-byte entry the reads return 1024, 1024 and 452, then -1. At
                // that point all 2500 bytes collected in bos are written to the file in one call.
                while (true) {
                    b = new byte[bufferSize];
                    size = zipFile.read(b, 0, bufferSize);
                    if (size == -1) {
                        b = bos.toByteArray();
                        FileUtils.closeOutputStream(bos);
                        out.write(b);
                        FileUtils.closeOutputStream(out);
                        break;
                    }
                    bos.write(b, 0, size);
                }
            }
        } catch (Exception e) {
            // Any I/O failure, or the escape check above, ends up here; the returned text carries
            // the exception message.
            Logger.error(getClass(), e.getMessage(), e);
            return "云巡检服务端升级文件解压异常：" + e.getMessage();
        } finally {
            FileUtils.closeOutputStream(bos);
            FileUtils.closeOutputStream(out);
            FileUtils.closeInputStream(zipFile);
            FileUtils.closeInputStream(bis);
        }
        // Keeps a customised port across upgrades. If the running config has 8090, that value is
        // written into the extracted CloudInspectServer config. If it has 1234, the packaged
        // config is left as shipped.
        String port = PropertiesUtils.getValueByKey(ConstantVO.APP_FILE_PATH, "server.port");
        if (!StringUtils.equals("1234", port)) {
            // Assumes the archive's top-level folder is CloudInspectServer; the script paths below
            // rely on the same layout.
            String appConfigPath = ConstantVO.UPDATE_SERVER_PATH + "CloudInspectServer" + File.separator + ConstantVO.APP_FILE_PATH;
            PropertiesUtils.writeProperties(appConfigPath, "server.port", port);
        }
        // Both scripts are replaced whatever the OS, so a failure on either one aborts the upgrade
        // before the config UI is stopped or anything is executed.
        String batPath = "./update.bat";
        String newBatPath = ConstantVO.UPDATE_SERVER_PATH + "CloudInspectServer" + File.separator + "update.bat";
        if (!FileUtils.replaceFile(batPath, newBatPath)) {
            return "云巡检服务端升级脚本【" + batPath + "】替换异常，无法更新！";
        }
        String shPath = "./update.sh";
        String newShPath = ConstantVO.UPDATE_SERVER_PATH + "CloudInspectServer" + File.separator + "update.sh";
        if (!FileUtils.replaceFile(shPath, newShPath)) {
            return "云巡检服务端升级脚本【" + shPath + "】替换异常，无法更新！";
        }
        // Only the script for the current OS is checked and run; the other one was still replaced
        // above.
        String cmdFilePath = "";
        boolean isWin = OsTypeCheck.isWindows();
        if (isWin) {
            cmdFilePath = batPath;
        } else {
            cmdFilePath = shPath;
        }
        // Resolved relative to the working directory, which is also where the exec commands below
        // expect the script.
        File cmdFile = FileUtils.createFile(cmdFilePath);
        if (!cmdFile.exists()) {
            return "未找到可执行文件【" + cmdFile.getAbsolutePath() + "】，无法更新！";
        }
        try {
            // Must run before the script starts; if it throws, the catch below returns its message
            // and no script is launched.
            checkConfigUI(isWin);
            if (isWin) {
                // "start" opens the batch file in a new console; exec returns as soon as the
                // process is spawned and does not wait for the script.
                Runtime.getRuntime().exec("cmd /k start .\\update.bat");
            } else {
                // bash -c is needed so the shell interprets "&&". The chmod adds the execute bit
                // that the replaced script may lack before it is run.
                String[] cmd = {"/bin/bash", "-c", "chmod 755 update.sh && ./update.sh"};
                Runtime.getRuntime().exec(cmd);
            }
            // Null tells the caller the script was launched; nothing here waits for it or checks
            // its outcome.
            return null;
        } catch (Exception e) {
            Logger.error(getClass(), e.getMessage(), e);
            return "云巡检服务端升级脚本执行异常：" + e.getMessage();
        }
    }

    /**
     * Finds a running Java process whose command line names both CloudInspectServer.jar and the
     * ConfigUIMain class, then force-kills it. It returns quietly when none is found. Any failure
     * is logged and rethrown as one generic exception whose message serverUpdate returns.
     */
    private void checkConfigUI(boolean isWin) throws Exception {
        BufferedReader bReader = null;
        Process p = null;
        try {
            if (isWin) {
                // wmic prints the CommandLine column before ProcessId, so on a matching line the
                // process id is the last token.
                String cmd = "wmic process where name=\"java.exe\" get commandline,processid";
                p = Runtime.getRuntime().exec(cmd);
            } else {
                // The pipe only works through a shell, hence the bash -c wrapper below.
                String cmd = "ps -ef|grep java";
                p = Runtime.getRuntime().exec(new String[] {"/bin/bash", "-c", cmd});
            }
            // Process output is decoded as GBK for both OS branches.
            bReader = new BufferedReader(new InputStreamReader(p.getInputStream(), "GBK"));
            String line = null;
            // Stops at the first matching line, which stays in line. If nothing matches, the loop
            // ends with line null.
            while ((line = bReader.readLine()) != null) {
                if (StringUtils.contains(line, "CloudInspectServer.jar") && StringUtils.contains(line, "nc.cloudinspect.server.configui.ConfigUIMain")) {
                    break;
                }
            }
            // Also covers the null left when the output ran out without a match, so an absent
            // config UI is not an error.
            if (StringUtils.isEmpty(line)) {
                return;
            }
            if (isWin) {
                // Trimming first makes the last space the one before the pid. Example: "java -cp
                // CloudInspectServer.jar nc...ConfigUIMain   4321  " trims to end in "4321".
                // lastIndexOf finds the space before it, and substring plus trim yields "4321",
                // giving "taskkill /F /PID 4321".
                line = StringUtils.trim(line);
                int index = StringUtils.lastIndexOf(line, " ");
                String pid = StringUtils.substring(line, index).trim();
                String cmd = "taskkill /F /PID " + pid;
                Runtime.getRuntime().exec(cmd);
            } else {
                // The matched line is not reused here. The pipeline reruns ps, drops the grep
                // process itself, takes column 2 of ps -ef (the PID), and kill -9 every match, so
                // several instances would all be stopped.
                String cmd = "ps -ef|grep CloudInspectServer.jar|grep -v grep|grep nc.cloudinspect.server.configui.ConfigUIMain|awk '{print $2}'|xargs -i kill -9 {}";
                Runtime.getRuntime().exec(new String[] {"/bin/bash", "-c", cmd});
            }
            return;
        } catch (Exception e) {
            Logger.error(getClass(), e.getMessage(), e);
            // The cause is logged above; callers only see this fixed message.
            throw new Exception("云巡检服务端配置界面停止异常，请手动关闭后重试！");
        } finally {
            // Destroying the listing process also covers an early break, when its output was not
            // fully read.
            FileUtils.closeBufferedReader(bReader);
            FileUtils.destroyProcess(p);
        }
    }

    /**
     * 处理上次的更新文件
     */
    public void dealUpdate() {
        // Relative to the working directory; when this marker is absent, startup leaves every file
        // in place.
        String path = "updated";
        File file = FileUtils.createFile(path);
        if (file.exists()) {
            // The first two entries sit in the update directory, and the rest are named files
            // under lib.
            String libPath = "lib" + File.separator;
            List<String> fileNames = new ArrayList<String>();
            fileNames.add(ConstantVO.UPDATE_SERVER_PATH + "云巡检服务端升级说明.txt");
            fileNames.add(ConstantVO.UPDATE_SERVER_PATH + "readme.txt");
            // Every name here is deleted whenever the marker exists, so a file the running release
            // still loads must never be added to this list.
            fileNames.add(libPath + "axis.jar");
            fileNames.add(libPath + "basic.jar");
            fileNames.add(libPath + "bcprov-jdk15-1.46.jar");
            fileNames.add(libPath + "fastjson-2.0.7.jar");
            fileNames.add(libPath + "fastjson-2.0.48.jar");
            fileNames.add(libPath + "fastjson2-2.0.7.jar");
            fileNames.add(libPath + "fastjson2-2.0.48.jar");
            fileNames.add(libPath + "fastjson2-extension-2.0.7.jar");
            fileNames.add(libPath + "fastjson2-extension-2.0.48.jar");
            fileNames.add(libPath + "jackson-annotations-2.13.3.jar");
            fileNames.add(libPath + "jackson-core-2.13.3.jar");
            fileNames.add(libPath + "jackson-databind-2.13.3.jar");
            fileNames.add(libPath + "jackson-databind-2.13.5.jar");
            fileNames.add(libPath + "jackson-datatype-jdk8-2.13.3.jar");
            fileNames.add(libPath + "jackson-datatype-jsr310-2.13.3.jar");
            fileNames.add(libPath + "jackson-module-parameter-names-2.13.3.jar");
            fileNames.add(libPath + "libsigar-amd64-freebsd-6.so");
            fileNames.add(libPath + "libsigar-amd64-linux.so");
            fileNames.add(libPath + "libsigar-amd64-solaris.so");
            fileNames.add(libPath + "libsigar-ia64-hpux-11.sl");
            fileNames.add(libPath + "libsigar-ia64-linux.so");
            fileNames.add(libPath + "libsigar-pa-hpux-11.sl");
            fileNames.add(libPath + "libsigar-ppc-aix-5.so");
            fileNames.add(libPath + "libsigar-ppc-linux.so");
            fileNames.add(libPath + "libsigar-ppc64-aix-5.so");
            fileNames.add(libPath + "libsigar-ppc64-linux.so");
            fileNames.add(libPath + "libsigar-s390x-linux.so");
            fileNames.add(libPath + "libsigar-sparc-solaris.so");
            fileNames.add(libPath + "libsigar-sparc64-solaris.so");
            fileNames.add(libPath + "libsigar-universal-macosx.dylib");
            fileNames.add(libPath + "libsigar-universal64-macosx.dylib");
            fileNames.add(libPath + "libsigar-x86-freebsd-5.so");
            fileNames.add(libPath + "libsigar-x86-freebsd-6.so");
            fileNames.add(libPath + "libsigar-x86-linux.so");
            fileNames.add(libPath + "libsigar-x86-solaris.so");
            fileNames.add(libPath + "log4j-api-2.17.2.jar");
            fileNames.add(libPath + "log4j-core-2.17.2.jar");
            fileNames.add(libPath + "log4j-jul-2.17.2.jar");
            fileNames.add(libPath + "log4j-slf4j-impl-2.17.2.jar");
            fileNames.add(libPath + "lombok-1.18.24.jar");
            fileNames.add(libPath + "lombok-1.18.26.jar");
            fileNames.add(libPath + "sigar-amd64-winnt.dll");
            fileNames.add(libPath + "sigar-x86-winnt.dll");
            fileNames.add(libPath + "sigar-x86-winnt.lib");
            fileNames.add(libPath + "sigar.jar");
            fileNames.add(libPath + "snakeyaml-1.30.jar");
            fileNames.add(libPath + "spring-aop-5.3.20.jar");
            fileNames.add(libPath + "spring-aop-5.3.25.jar");
            fileNames.add(libPath + "spring-aop-5.3.27.jar");
            fileNames.add(libPath + "spring-aop-5.3.30.jar");
            fileNames.add(libPath + "spring-aop-5.3.31.jar");
            fileNames.add(libPath + "spring-beans-5.3.20.jar");
            fileNames.add(libPath + "spring-beans-5.3.25.jar");
            fileNames.add(libPath + "spring-beans-5.3.27.jar");
            fileNames.add(libPath + "spring-beans-5.3.30.jar");
            fileNames.add(libPath + "spring-beans-5.3.31.jar");
            fileNames.add(libPath + "spring-boot-2.7.0.jar");
            fileNames.add(libPath + "spring-boot-2.7.9.jar");
            fileNames.add(libPath + "spring-boot-2.7.12.jar");
            fileNames.add(libPath + "spring-boot-2.7.16.jar");
            fileNames.add(libPath + "spring-boot-autoconfigure-2.7.0.jar");
            fileNames.add(libPath + "spring-boot-autoconfigure-2.7.9.jar");
            fileNames.add(libPath + "spring-boot-autoconfigure-2.7.12.jar");
            fileNames.add(libPath + "spring-boot-autoconfigure-2.7.16.jar");
            fileNames.add(libPath + "spring-boot-starter-2.7.0.jar");
            fileNames.add(libPath + "spring-boot-starter-2.7.9.jar");
            fileNames.add(libPath + "spring-boot-starter-2.7.12.jar");
            fileNames.add(libPath + "spring-boot-starter-2.7.16.jar");
            fileNames.add(libPath + "spring-boot-starter-json-2.7.0.jar");
            fileNames.add(libPath + "spring-boot-starter-json-2.7.9.jar");
            fileNames.add(libPath + "spring-boot-starter-json-2.7.12.jar");
            fileNames.add(libPath + "spring-boot-starter-json-2.7.16.jar");
            fileNames.add(libPath + "spring-boot-starter-log4j2-2.7.9.jar");
            fileNames.add(libPath + "spring-boot-starter-log4j2-2.7.12.jar");
            fileNames.add(libPath + "spring-boot-starter-log4j2-2.7.16.jar");
            fileNames.add(libPath + "spring-boot-starter-tomcat-2.7.0.jar");
            fileNames.add(libPath + "spring-boot-starter-tomcat-2.7.9.jar");
            fileNames.add(libPath + "spring-boot-starter-tomcat-2.7.12.jar");
            fileNames.add(libPath + "spring-boot-starter-tomcat-2.7.16.jar");
            fileNames.add(libPath + "spring-boot-starter-web-2.7.0.jar");
            fileNames.add(libPath + "spring-boot-starter-web-2.7.9.jar");
            fileNames.add(libPath + "spring-boot-starter-web-2.7.12.jar");
            fileNames.add(libPath + "spring-boot-starter-web-2.7.16.jar");
            fileNames.add(libPath + "spring-context-5.3.20.jar");
            fileNames.add(libPath + "spring-context-5.3.25.jar");
            fileNames.add(libPath + "spring-context-5.3.27.jar");
            fileNames.add(libPath + "spring-context-5.3.30.jar");
            fileNames.add(libPath + "spring-context-5.3.31.jar");
            fileNames.add(libPath + "spring-core-5.3.20.jar");
            fileNames.add(libPath + "spring-core-5.3.25.jar");
            fileNames.add(libPath + "spring-core-5.3.27.jar");
            fileNames.add(libPath + "spring-core-5.3.30.jar");
            fileNames.add(libPath + "spring-core-5.3.31.jar");
            fileNames.add(libPath + "spring-expression-5.3.20.jar");
            fileNames.add(libPath + "spring-expression-5.3.25.jar");
            fileNames.add(libPath + "spring-expression-5.3.27.jar");
            fileNames.add(libPath + "spring-expression-5.3.30.jar");
            fileNames.add(libPath + "spring-expression-5.3.31.jar");
            fileNames.add(libPath + "spring-jcl-5.3.20.jar");
            fileNames.add(libPath + "spring-jcl-5.3.25.jar");
            fileNames.add(libPath + "spring-jcl-5.3.27.jar");
            fileNames.add(libPath + "spring-jcl-5.3.30.jar");
            fileNames.add(libPath + "spring-jcl-5.3.31.jar");
            fileNames.add(libPath + "spring-web-5.3.20.jar");
            fileNames.add(libPath + "spring-web-5.3.25.jar");
            fileNames.add(libPath + "spring-web-5.3.27.jar");
            fileNames.add(libPath + "spring-web-5.3.30.jar");
            fileNames.add(libPath + "spring-web-5.3.31.jar");
            fileNames.add(libPath + "spring-web-5.3.32.jar");
            fileNames.add(libPath + "spring-web-5.3.33.jar");
            fileNames.add(libPath + "spring-webmvc-5.3.20.jar");
            fileNames.add(libPath + "spring-webmvc-5.3.25.jar");
            fileNames.add(libPath + "spring-webmvc-5.3.27.jar");
            fileNames.add(libPath + "spring-webmvc-5.3.30.jar");
            fileNames.add(libPath + "spring-webmvc-5.3.31.jar");
            fileNames.add(libPath + "sqlite-jdbc-3.36.0.3.jar");
            fileNames.add(libPath + "sqlite-jdbc-3.43.2.1.jar");
            fileNames.add(libPath + "tomcat-annotations-api-9.0.83.jar");
            fileNames.add(libPath + "tomcat-embed-core-9.0.63.jar");
            fileNames.add(libPath + "tomcat-embed-core-9.0.71.jar");
            fileNames.add(libPath + "tomcat-embed-core-9.0.75.jar");
            fileNames.add(libPath + "tomcat-embed-core-9.0.80.jar");
            fileNames.add(libPath + "tomcat-embed-core-9.0.83.jar");
            fileNames.add(libPath + "tomcat-embed-core-9.0.90.jar");
            fileNames.add(libPath + "tomcat-embed-el-9.0.63.jar");
            fileNames.add(libPath + "tomcat-embed-el-9.0.71.jar");
            fileNames.add(libPath + "tomcat-embed-el-9.0.75.jar");
            fileNames.add(libPath + "tomcat-embed-el-9.0.80.jar");
            fileNames.add(libPath + "tomcat-embed-el-9.0.83.jar");
            fileNames.add(libPath + "tomcat-embed-websocket-9.0.63.jar");
            fileNames.add(libPath + "tomcat-embed-websocket-9.0.71.jar");
            fileNames.add(libPath + "tomcat-embed-websocket-9.0.75.jar");
            fileNames.add(libPath + "tomcat-embed-websocket-9.0.80.jar");
            fileNames.add(libPath + "tomcat-embed-websocket-9.0.83.jar");
            fileNames.add(libPath + "xstream-1.4.19.jar");
            // The marker goes last, so it is removed only after every other deletion has been
            // attempted; if its own deletion fails, the cleanup runs again on the next start.
            fileNames.add(path);
            if (fileNames != null && fileNames.size() > 0) {
                deleteFiles(fileNames);
            }
        }
    }

    /**
     * Each file is attempted on its own. A failure is logged with the file name and the loop moves
     * on, so one locked or failing file does not stop the rest.
     */
    private void deleteFiles(List<String> files) {
        for (String file : files) {
            try {
                FileUtils.deleteFileVoid(file);
            } catch (Exception e) {
                Logger.error(getClass(), "文件【" + file + "】删除异常！");
                Logger.error(getClass(), e.getMessage(), e);
            }
        }
    }
}
