/*
 * Holds shared constants for the server: status codes, Y/N flags, numeric limits, and file and
 * directory paths built with File.separator so they fit the host OS. Paths without a leading
 * separator, such as CONFIG_PATH, are relative to the process working directory. Paths that begin
 * with a separator can be joined to a directory string to give a nested path. Several constants
 * are built from earlier ones, so a field may only reuse one declared above it.
 */
package nc.cloudinspect.server.vo;

import java.io.File;

public class ConstantVO {

    /**
     * Status codes are strings, so callers compare them with equals rather than as numbers.
     */
    public static final String SUCCESS_CODE="200";
    public static final String FAIL_CODE="500";
    public static final String YES = "Y";
    public static final String NO = "N";
    public static final int MAX_LOOP=1000000;
    public static final long MAX_BYTE=10001048576L;
    public static final String SEED = "CloudInspectServer";

    //配置文件定义
    // 运行上下文
    public static final String CONFIG_PATH = "config"+ File.separator;
    /**
     * Resolves to config/app.pid on Unix-like systems and config\app.pid on Windows.
     */
    public static final String PID_FILE_PATH = CONFIG_PATH+"app.pid";
    public static final String APP_FILE_PATH = CONFIG_PATH+"application.properties";
    public static final String VERSION_FILE_PATH = CONFIG_PATH+"version.properties";
    public static final String CONFIG_FILE_MAP_T = CONFIG_PATH+"ConfigFileMap.xml";
    public static final String SC_VERSION_PATH = CONFIG_PATH+"sp.properties";
    /**
     * Like the other names without a leading separator, this resolves against the working
     * directory when used as a relative File.
     */
    public static final String SC_JAR_PATH = "lib"+File.separator+"scanning_tool.jar";
    public static final String SC_MD5_PATH = "MD5hash.zip";
    public static final String MD5_DIR_PATH = "MD5hash";
    public static final String SCULT_VERSION_PATH = CONFIG_PATH+"spult.properties";
    public static final String TEMP_DIR_PATH = "TempData";

    //配置文件定义
    public static final String NET_TEST_FILE = "resources" + File.separator + "download" + File.separator + "nettest.download";
    /**
     * Ends with a separator, so CONFIG_FILE_MAP becomes UMPRepo/ConfigFileMap.xml on Unix without
     * adding another one.
     */
    public static final String UMPREPO= "UMPRepo" + File.separator;
    public static final String CONFIG_FILE_MAP = UMPREPO + "ConfigFileMap.xml";
    public static final String UMPOLD = File.separator + "ump";
    public static final String INIT_CONFIG_PATH = "resources"+File.separator+"initConfig";
    public static final String CLUSTER_CONFLICT_CONFIG = File.separator +"ClusterConflictConfig.xml";
    public static final String CLUSTER_CONFLICT_EXCLUDE = File.separator +"ClusterConflictExclude.xml";
    public static final String MACHNIE_MAP = File.separator +"machineMap.xml";
    public static final String PATCH_FILE_FILTER = File.separator + "patchFileFilter.xml";
    public static final String SCANNER_CONFIG = File.separator + "ScannerConfig.xml";
    public static final String SERVER_CONFIG = File.separator + "server.xml";
    public static final String SETTING_PROP = File.separator + "settings.properties";
    public static final String LIB_PATH = File.separator + "lib";

    public static final String INDEX_XML = File.separator + "index";
    public static final String MD5_XML = File.separator + "md5";

    public static final String RENATION_XML = File.separator + "renation.xml";
    public static final String DBFILE = File.separator + "umcserver.db";
    /**
     * Built from LIB_PATH, giving /lib/bak/ on Unix; the three backup paths below append index,
     * md5 and umcserver.db to it.
     */
    public static final String BAK_PATH = LIB_PATH + File.separator + "bak"+File.separator;
    public static final String INDEXBACKUP_PATH = BAK_PATH + "index";
    public static final String MD5BACKUP_PATH = BAK_PATH + "md5";
    public static final String DBBACKUP_PATH = BAK_PATH + "umcserver.db";

    //补丁库目录管理
    public static final String PATCH_MNG_PATH = File.separator + "patchmng"+File.separator;
    /**
     * Each patch directory sits under PATCH_MNG_PATH and ends with a separator, so a file name can
     * be appended directly.
     */
    public static final String PATCHBACKUPDIR = PATCH_MNG_PATH+"backup"+File.separator;
    public static final String PATCHDIR = PATCH_MNG_PATH+"patch"+File.separator;
    public static final String PATCHROLLBACKDIR = PATCH_MNG_PATH+"rollback"+File.separator;
    public static final String RECOVER_MIDLLE_TYPE_PATH = PATCH_MNG_PATH+"recover"+File.separator;
    public static final String DESC_XML_NAME = "patchBackInfo.xml";



    public static final String IERP_PATH = File.separator + "ierp" +File.separator + "bin"+File.separator;
    public static final String PROP_FILE_PATH = IERP_PATH+"prop.xml";
    public static final String INSTALL_HISTORY = IERP_PATH+".installhistory.xml";
    public static final String INSTALL_HISTORY2 = IERP_PATH+".installhistory2.xml";
    public static final String TEMP_PATCH = File.separator+"temppatch";

    //补丁更新类型
    public static final String DELETE="D";
    /**
     * Update type codes: ADD is the full word while DELETE and MODIFY are single letters, so
     * matching must use the whole string.
     */
    public static final String MODIFY="M";
    public static final String ADD = "ADD";
    //升级目录
    public static final String UPDATE_PATH = "update" + File.separator;
    /**
     * Both update targets nest under UPDATE_PATH, for example update/safePatch/ on Unix.
     */
    public static final String UPDATE_SP_PATH = UPDATE_PATH + "safePatch" + File.separator;
    public static final String UPDATE_SERVER_PATH = UPDATE_PATH + "server" + File.separator;
}
