package nc.cloudinspect.server;

import java.util.ArrayList;
import java.util.List;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.OsTypeCheck;
import nc.cloudinspect.server.vo.ConstantVO;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.ApplicationPidFileWriter;

/**
 * <p>
 * @Description: 启动
 */
@SpringBootApplication
public class CloudInspectServerStartup {

    /** AES256的key*/
    public static String AES256Key;
    public static String VERSION;
    public static String VERSION_DATE;
    public static String VERSION_JRE;
    public static String CLIENT_VERSION;
    public static String CLIENT_VERSION_DATE;

    /**
     * 更新补丁时上锁
     */
    public static boolean SP_UPDATE_LOCK = false;

    /**
     * 执行中的List
     */
    public static List<String> SP_RUN_LIST = new ArrayList<>();

    public static List<String> safeList = new ArrayList<>();

    public static void main(String[] args) {
        // 删除程序启动中缓存的文件
        try {
            // Empties TempData before it becomes java.io.tmpdir and the Tomcat base dir below. A
            // failure here is only logged, and startup continues.
            FileUtils.rebuildDir("TempData");
        } catch (Exception e) {
            Logger.error(CloudInspectServerStartup.class, e.getMessage(), e);
        }
        // 日志输出到执行目录的当前文件夹
        System.setProperty("log.home", "");
        // 设置缓存路径到临时文件夹中，每次启动时删除
        System.setProperty("java.io.tmpdir", "TempData");
        // 服务端tomcat缓存地址改为临时文件夹
        System.setProperty("server.tomcat.basedir", "TempData");

        // Set before SpringApplication.run so the console logging reads the charset when it
        // starts.
        if (OsTypeCheck.isWindows()) {
            System.setProperty("CONSOLE_LOG_CHARSET", "GBK");
        } else {
            System.setProperty("CONSOLE_LOG_CHARSET", "UTF-8");
        }
        //安全类名白名单
        safeList.add("[B");//byte
        safeList.add("com.alibaba.fastjson.JSONObject");
        safeList.add("java.io.File");
        safeList.add("java.lang.Integer");
        safeList.add("java.lang.Number");
        safeList.add("java.lang.String");
        safeList.add("java.util.ArrayList");
        safeList.add("java.util.Date");
        safeList.add("java.util.HashMap");
        safeList.add("java.util.List");
        safeList.add("nc.cloudinspect.server.ump.vo.PatchFileVO");
        safeList.add("nc.cloudinspect.server.ump.vo.PatchRecordVO");
        SpringApplication springApplication = new SpringApplication(CloudInspectServerStartup.class);
        // Writes the process id to ConstantVO.PID_FILE_PATH when the application starts.
        springApplication.addListeners(new ApplicationPidFileWriter(ConstantVO.PID_FILE_PATH));
        springApplication.run(args);
    }

}
