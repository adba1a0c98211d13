/*
 * Runs once when Spring publishes ApplicationStartedEvent and fills the static fields of
 * CloudInspectServerStartup that the rest of the server reads: first the AES key, then the server,
 * client and JRE version strings taken from ServerService.getVersion, then the log-update map, and
 * last the update cleanup. All steps run in order inside one try block, so a failure at any step
 * skips every later step; it is only logged and does not stop the application from starting.
 */
package nc.cloudinspect.server.listener;

import com.alibaba.fastjson.JSONObject;

import nc.cloudinspect.server.CloudInspectServerStartup;
import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.service.ServerService;
import nc.cloudinspect.server.service.ump.UMPService;
import nc.cloudinspect.server.utils.AES256Utils;

import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * 系统启动监听类，用于初始化全局应用数据
 *
 */

@Component
public class StartupListener implements ApplicationListener<ApplicationStartedEvent> {

	@Override
	public void onApplicationEvent(ApplicationStartedEvent event) {
		try {
			// AES256Key初始化
			CloudInspectServerStartup.AES256Key = AES256Utils.genKey("AES_KEY_SEED_PLACEHOLDER");
			// 初始化版本信息
			ServerService service = new ServerService();
			// Keys missing from the returned JSON make getString yield null, and those nulls are
			// stored and logged as they are; a null json object throws on the next line and is
			// caught below.
			JSONObject json = service.getVersion();
			CloudInspectServerStartup.VERSION = json.getString("version");
			CloudInspectServerStartup.VERSION_DATE = json.getString("versionDate");
			CloudInspectServerStartup.VERSION_JRE = json.getString("versionJre");
			CloudInspectServerStartup.CLIENT_VERSION = json.getString("clientVersion");
			CloudInspectServerStartup.CLIENT_VERSION_DATE = json.getString("clientVersionDate");
			
			Logger.info(getClass(), "CloudInspectServer Current Version:[" + CloudInspectServerStartup.VERSION + " " + CloudInspectServerStartup.VERSION_DATE + "], " +
									"Require CloudInspect Version:[" + CloudInspectServerStartup.CLIENT_VERSION + " " + CloudInspectServerStartup.CLIENT_VERSION_DATE + "], " +
												"Jre Version:[" + CloudInspectServerStartup.VERSION_JRE + "]");
			
			Logger.debug(getClass(), "当前服务端版本【" + CloudInspectServerStartup.VERSION + " " + CloudInspectServerStartup.VERSION_DATE + "】" +
								"，要求客户端最低版本【" + CloudInspectServerStartup.CLIENT_VERSION + " " + CloudInspectServerStartup.CLIENT_VERSION_DATE + "】" +
								"，适配Jre版本【" + CloudInspectServerStartup.VERSION_JRE + "】。");
			
			// 初始化日志更新参数
			UMPService ump = new UMPService();
			ump.copyToLogMap();
			//删除遗留文件及更新补丁库
	        service.dealUpdate();
			Logger.info(getClass(), "CloudInspectServer has started successfully!");
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
		}
	}
}
