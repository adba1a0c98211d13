/*
 * Runs external scripts as child processes through /bin/bash -c and turns their standard output
 * into results or checks. systemCheck runs the configured script with its parameter and returns
 * the output lines as a JSON array. genereteCheckInfo runs two fixed scripts in order and requires
 * each to produce its expected result file. safePatchCheck runs a Python script from a fixed
 * directory and returns its trimmed, joined output. Each method first checks that the script path
 * exists and throws if not, and releases the reader and the process in a finally block.
 */
package nc.cloudinspect.server.service;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.StringUtils;

/**
 * 执行检查脚本，根据脚本输出处理后续逻辑
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UltimateSystemCheckService {
    /**
     * 执行脚本路径
     */
    private String shPath;
    /**
     * 执行脚本参数
     */
    private String shParam;

    /**
     * 执行脚本，且返回脚本执行结果
     */
    public String systemCheck() throws Exception {
        // Only shPath is checked for existence, but the command joins shPath and shParam with one
        // space into a single string for bash -c, so bash splits the parameter into separate
        // arguments.
        File shFile = FileUtils.createFile(shPath);
        // sb only decides which debug message is logged; the return value is built from
        // resultList.
        StringBuffer sb = new StringBuffer();
        List<String> resultList = new ArrayList<>();
        if(shFile.exists()){
            String[] cmdA = new String[]{"/bin/bash", "-c", shPath+" "+shParam};
            Process process = null;
            LineNumberReader br = null;
            try {
                // 错误输出丢弃，以免写满管道使脚本阻塞
                process = new ProcessBuilder(cmdA).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                br = new LineNumberReader(new InputStreamReader(
                        process.getInputStream()));
                String line;
                // Output is read until the script closes its standard output, and the result
                // depends only on these lines.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    resultList.add(line);
                }
            } catch (Exception e) {
                // Rethrown unchanged so the caller sees the original exception, while the finally
                // block still releases the reader and the process.
                throw e;
            }
            finally {
                FileUtils.closeBufferedReader(br);
                FileUtils.destroyProcess(process);
            }
            if(sb.length() > 0){
                Logger.debug(getClass(),"脚本命令已执行执行："+shPath+" "+shParam);
            }
            else{
                Logger.debug(getClass(), "脚本执行结果为空！");
            }
            // fastjson serialises the list: output lines "a" and "b" give ["a","b"], and no output
            // gives [].
            return JSONObject.toJSONString(resultList);
        }
        Logger.error(getClass(), "脚本文件【"+shPath+"】不存在！");
        throw new Exception("脚本文件【"+shPath+"】不存在！");
    }

    /**
     * 只执行脚本，并检查结果文件是否生成
     */
    public void genereteCheckInfo() throws Exception {
        // These relative paths resolve against the JVM's working directory; the two result paths
        // are absolute.
        String generateShPath = "resources"+ File.separator +"script"+ File.separator +"generate.sh";
        String readyShPath = "resources"+ File.separator +"script"+ File.separator +"ready.sh";
        String hostsInfoPath = "/tmp/check/hosts.ini";
        String middlewareInfoPath = "/data/report/middleware.txt";

        // The arrays are paired by index: generate.sh must create hosts.ini, then ready.sh must
        // create middleware.txt, in that order.
        String []shPathArr = {generateShPath, readyShPath};
        String []infoPathArr = {hostsInfoPath, middlewareInfoPath};

        for(int i=0;i<shPathArr.length;i++){
            //脚本路径
            String shPath = shPathArr[i];
            //脚本结果文件路径
            String infoPath = infoPathArr[i];
            File shFile = FileUtils.createFile(shPath);
            File infoFile = FileUtils.createFile(infoPath);
            // Only the first script is skipped when its result file already exists; the second
            // runs on every call.
            if(i==0&&infoFile.exists()){
                //结果文件已存在，直接跳过执行脚本
                continue;
            }
            if(shFile.exists()){
                //删除结果
                FileUtils.deleteFileVoid(infoPath);
                String[] cmdA = new String[]{"/bin/bash", "-c", shPath};
                Process process = null;
                LineNumberReader br = null;
                try {
                    // 错误输出丢弃，以免写满管道使脚本阻塞
                    process = new ProcessBuilder(cmdA).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                    br = new LineNumberReader(new InputStreamReader(
                            process.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        Logger.debug(getClass(), line);
                    }
                    Logger.debug(getClass(),"脚本命令已执行执行："+shPath);
                } catch (Exception e) {
                    // Errors while running are logged rather than thrown; the result-file check
                    // below then decides whether the step failed.
                    Logger.error(getClass(), e.getMessage(), e);
                }
                finally {
                    FileUtils.closeBufferedReader(br);
                    FileUtils.destroyProcess(process);
                }
                infoFile = FileUtils.createFile(infoPath);
                if(!infoFile.exists()){
                    throw new Exception("脚本文件【"+shPath+"】执行失败！");
                }
            }
            else{
                Logger.error(getClass(), "脚本文件【"+shPath+"】不存在！");
                throw new Exception("脚本文件【"+shPath+"】不存在！");
            }
        }
    }

    /**
     * 安全补丁检测
     * 执行Python脚本，且返回脚本执行结果
     */
    public String safePatchCheck() throws Exception {
    	
        // safepatch is a directory: the shell changes into it, so patch_check.py runs with that
        // directory as its working directory.
        String pythonScriptPath = "resources" + File.separator + "script" + File.separator + "safepatch";
        
        File shFile = FileUtils.createFile(pythonScriptPath);
        StringBuffer sb = new StringBuffer();
        if (shFile.exists()) {
            // 构建ProcessBuilder对象
            ProcessBuilder processBuilder = new ProcessBuilder("/bin/bash", "-c", "cd " + pythonScriptPath + " && python patch_check.py");
            // With standard error merged into standard output, one reader drains both streams, and
            // any error text ends up in the returned result.
            processBuilder.redirectErrorStream(true); // 将错误流重定向到输出流
            Process process = null;
            BufferedReader reader = null;
            try {
                process = processBuilder.start();
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are trimmed and joined with no separator: "{" and "  \"a\":1}" become
                    // {"a":1}.
                    sb.append(StringUtils.trim(line));
                }

                // The exit code is read only after the output stream has ended; any non-zero code
                // makes the call fail.
                int exitCode = process.waitFor();
                if (exitCode == 0) {
                	if(sb.length() > 0){
                        Logger.debug(getClass(),"脚本命令已执行执行："+pythonScriptPath);
                        return sb.toString();
                    }
                    else{
                        Logger.debug(getClass(), "脚本执行结果为空！");
                        // Exit code 0 with no output yields an empty JSON object, not an empty
                        // string.
                        return "{}";
                    }
                } else {
                    throw new Exception("Python script exited with error code: " + exitCode);
                }
            } catch (Exception e) {
                // This also wraps the non-zero-exit exception thrown above, so every failure
                // message carries the script path followed by the inner message.
                throw new Exception("脚本文件【"+pythonScriptPath+"】执行异常："+ e.getMessage(), e);
            } finally {
                FileUtils.closeBufferedReader(reader);
                FileUtils.destroyProcess(process);
            }
        } else {
            Logger.error(getClass(), "脚本文件【" + pythonScriptPath + "】不存在！");
            throw new Exception("脚本文件【" + pythonScriptPath + "】不存在！");
        }
    }
}
