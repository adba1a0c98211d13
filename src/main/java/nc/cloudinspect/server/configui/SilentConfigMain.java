package nc.cloudinspect.server.configui;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.service.ump.UMPService;
import nc.cloudinspect.server.ump.server.config.ConfigureParserUtils;
import nc.cloudinspect.server.ump.server.config.IXMLOperatorCallback;
import nc.cloudinspect.server.ump.server.config.Server;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.OsTypeCheck;
import nc.cloudinspect.server.utils.PropertiesUtils;
import nc.cloudinspect.server.utils.StringUtils;
import nc.cloudinspect.server.vo.ConstantVO;

/**
 * <p>
 * @Description: 静默配置
 */
public class SilentConfigMain {
    /**
     * args[0] is a JSON object with keys "1" to "5", e.g. {"2":"/home/nc","3":"false"}. Each error
     * is only logged, then main returns without setting an exit code.
     */
    public static void main(String[] args) {
        // 日志输出到执行目录的当前文件夹
        System.setProperty("log.home", "");
        if(OsTypeCheck.isWindows()){
            System.setProperty("CONSOLE_LOG_CHARSET", "GBK");
        }else{
            System.setProperty("CONSOLE_LOG_CHARSET", "UTF-8");
        }
        Logger.info(SilentConfigMain.class,"开始静默配置云巡检服务端。");
        if(null == args || args.length < 1){
            String errMsg = "未设置参数，静默配置失败！";
            dealError(errMsg);
            return;
        }
        String jsonStr = args[0];
        JSONObject json;
        try{
            json = JSONObject.parseObject(jsonStr);
            // A null parse result goes through the same error path as a parse exception.
            if(null == json){
                throw new IllegalArgumentException("参数为空");
            }
        }catch (Exception e){
            String errMsg = "参数解析失败，传入参数【"+jsonStr+"】，异常信息："+e.getMessage();
            dealError(errMsg);
            return;
        }
        /*
           自定义参数：
           1:服务端口号，为空时使用1234
           2:产品目录
           3:是否为主节点，为空时为true
           4:是否为正式环境
           5:prop来源（0或1）
         */
        //服务端口号
        String portNew = json.getString("1");
        // A blank port defaults to 1234. Any other value must pass checkPort.
        if(StringUtils.isBlank(portNew)){
            portNew = "1234";
        }else if(!StringUtils.checkPort(portNew)){
            String errMsg = "配置信息中的服务端口【"+portNew+"】不可用！";
            dealError(errMsg);
            return;
        }
        //产品目录
        String nchome = json.getString("2");
        if(StringUtils.isBlank(nchome)){
            String errMsg = "配置信息中的产品目录缺失！";
            dealError(errMsg);
            return;
        }
        //windows
        if(OsTypeCheck.isWindows()){
            // On Windows only UNC paths starting with \\ are rejected. Relative paths pass this
            // check.
            if (StringUtils.startsWith(nchome,"\\\\")){
                String errMsg = "配置信息中的产品目录【"+nchome+"】不是本机路径！";
                dealError(errMsg);
                return;
            }
            //linux
        }else{
            // Linux requires an absolute path. One trailing slash is stripped, so "/home/nc/"
            // becomes "/home/nc".
            if(!StringUtils.startsWith(nchome,"/")){
                String errMsg = "配置信息中的产品目录【"+nchome+"】不是绝对路径！";
                dealError(errMsg);
                return;
            }else if(StringUtils.endsWith(nchome,"/")){
                nchome = StringUtils.substring(nchome,0,nchome.length()-1);
            }
        }
        //产品目录是否存在
        File nchomeFile = FileUtils.createFile(nchome);
        if(!nchomeFile.exists()){
            String errMsg = "配置信息中的产品目录【"+nchome+"】不存在！";
            dealError(errMsg);
            return;
        }else if(!nchomeFile.isDirectory()){
            String errMsg = "配置信息中的产品目录【"+nchome+"】不是文件夹！";
            dealError(errMsg);
            return;
        }
        //是否是标准NC安装目录
        String propPath = nchome+ ConstantVO.PROP_FILE_PATH;
        File propFile = FileUtils.createFile(propPath);
        if(!propFile.exists()){
            String errMsg = "配置信息中的产品目录【"+nchome+"】不是标准产品的安装目录（未检测到【"+propFile.getAbsolutePath()+"】文件）！";
            dealError(errMsg);
            return;
        }
        //获取NC版本
        UMPService ump = new UMPService();
        try {
            String ncVersion = ump.getNCVersion(nchome);
            // An empty version aborts. The message lists the files to check.
            if(StringUtils.isEmpty(ncVersion)){
                String filePath =  nchome + File.separator + "ncscript" + File.separator +"uapServer(或ria或uap)" + File.separator +"setup.ini";
                String installHistoryPath = nchome + ConstantVO.INSTALL_HISTORY+"或.installhistory2.xml";
                String errMsg = "配置信息中的产品目录【"+nchome+"】获取产品版本失败，请检查以下配置文件是否存在【"+filePath+"】，文件【"+installHistoryPath+"】中是否有【10】模块的记录！";
                dealError(errMsg);
                return;
            }
        } catch (Exception e) {
            String errMsg = "配置信息中的产品目录【"+nchome+"】获取产品版本异常："+e.getMessage();
            dealError(errMsg);
            return;
        }
        //主节点
        String ismainNew = json.getString("3");
        // Blank or exactly "true" gives "true", anything else "false". The product flag below
        // defaults to "false" instead.
        if(StringUtils.isBlank(ismainNew) || StringUtils.equals("true",ismainNew)){
            ismainNew = "true";
        }else{
            ismainNew = "false";
        }
        //正式环境
        String isprodNew = json.getString("4");
        if(!StringUtils.equals("true",isprodNew)){
            isprodNew = "false";
        }
        //prop来源
        String propNew = json.getString("5");
        // Only "1" is kept. Every other value becomes "0".
        if(!StringUtils.equals("1",propNew)){
            propNew = "0";
        }
        Logger.info(SilentConfigMain.class,"静默配置信息如下：");
        Logger.info(SilentConfigMain.class,"服务端口："+portNew);
        Logger.info(SilentConfigMain.class,"产品目录："+nchome);
        Logger.info(SilentConfigMain.class,"是否主节点："+ismainNew);
        Logger.info(SilentConfigMain.class,"是否正式环境："+isprodNew);
        Logger.info(SilentConfigMain.class,"prop来源："+propNew);
        //端口号写入配置文件
        PropertiesUtils.writeProperties(ConstantVO.APP_FILE_PATH,"server.port",portNew);
        try{
            //配置目录路径
            String configPath = ConstantVO.UMPREPO+FileUtils.getConfigFilePath(nchome);
            //初始化文件目录
            ump.initUMPRepo(nchome,configPath);
            // Copies into unreassigned locals so the anonymous callback can capture them.
            // ismainNew and isprodNew are reassigned above.
            String ismain = ismainNew;
            String isprod = isprodNew;
            //更新服务配置中的主节点和正式环境标识
            String serverConfigPath = configPath+ ConstantVO.SERVER_CONFIG;
            ConfigureParserUtils confUtils = new ConfigureParserUtils(serverConfigPath);
            confUtils.updateOrDeleteXML(new IXMLOperatorCallback<Server>() {
                @Override
                public void xmlOperatorCallback(Server operatorXmlData) throws Exception {
                    operatorXmlData.setIsmaster(ismain);
                    operatorXmlData.setIsprod(isprod);
                }
            }, Server.class, null);
            //修改prop来源
            String filePath = configPath + ConstantVO.SETTING_PROP;
            PropertiesUtils.writeProperties(filePath, "propSource", propNew);
        }catch (Exception e){
            String errMsg = "产品目录关联配置信息保存异常："+e.getMessage();
            dealError(errMsg);
            return;
        }
        Logger.info(SilentConfigMain.class,"结束静默配置云巡检服务端。");
    }
    /**
     * 错误处理，记录错误日志
     * @param errMsg 错误信息
     */
    private static void dealError(String errMsg){
        // Only logs the message. Each caller must return on its own.
        Logger.error(SilentConfigMain.class,errMsg);
    }
}
