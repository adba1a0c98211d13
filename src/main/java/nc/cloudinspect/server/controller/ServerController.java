/*
 * A Spring REST controller that lets a client open an encrypted session with the server and then
 * query server facts: reachability, LAN IP, cluster configuration, time, versions and product
 * version. It can also apply a server update. The client first calls /serverconnect or
 * /serverconnectult with its public key. The server lazily creates one AES key, stores it in the
 * static CloudInspectServerStartup.AES256Key and returns it RSA-encrypted with that public key.
 * The other GET endpoints expect their parameters AES-encrypted with that stored key, so the
 * handshake must come first, and they RSA-encrypt any "data" they return. Every endpoint returns a
 * JSON string with code "200" or "500" plus either "data" or "message", and caught exceptions are
 * logged and turned into a "500" reply.
 */
package nc.cloudinspect.server.controller;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;
import java.util.List;

import nc.cloudinspect.server.CloudInspectServerStartup;
import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.service.ServerService;
import nc.cloudinspect.server.service.ump.UMPService;
import nc.cloudinspect.server.utils.AES256Utils;
import nc.cloudinspect.server.utils.EncodeUtils;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.RSAUtils;
import nc.cloudinspect.server.utils.StringUtils;
import nc.cloudinspect.server.vo.ConstantVO;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ServerController {

	/**
	 * 校验是否连接上服务端
	 * 
	 * @param clientPubKey 公钥
	 * @param nchome 产品安装目录
	 * @return 服务端产生的AES密钥
	 */
	@GetMapping("/serverconnect")
	public String isConnected(@RequestParam(value = "param1") String clientPubKey,
			@RequestParam(value = "param2") String nchome) {
		JSONObject resp = new JSONObject();
		try {
			// Handshake parameters arrive encoded with EncodeUtils rather than AES, because the
			// client does not hold the shared key yet.
			clientPubKey = EncodeUtils.decode(clientPubKey);
			nchome = EncodeUtils.decode(nchome);
			nchome = StringUtils.filter(nchome);
			// The key is generated only while the static field is empty, so later handshakes from
			// any client reuse the same key rather than replacing it.
			if (StringUtils.isEmpty(CloudInspectServerStartup.AES256Key)) {
				CloudInspectServerStartup.AES256Key = AES256Utils.genKey("CloudInspectServer");
			}

			// The literal "all" skips the directory check, so a client can connect without naming
			// an install directory.
			if (StringUtils.equals("all", nchome)) {
				resp.put("code", "200");
				resp.put("data", RSAUtils.encryptedDataOnJava(CloudInspectServerStartup.AES256Key, clientPubKey));
			} else {
				// Any other value must name an existing directory; a missing path or a plain file
				// gives "500" and the key is not sent.
				File file = FileUtils.createFile(nchome);
				if (file.exists() && file.isDirectory()) {
					resp.put("code", "200");
					resp.put("data", RSAUtils.encryptedDataOnJava(CloudInspectServerStartup.AES256Key, clientPubKey));
				} else {
					resp.put("code", "500");
					resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
				}
			}
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}
	
	/**
	 * 校验是否连接上服务端
	 * 
	 * @param clientPubKey 公钥
	 * @return 服务端产生的AES密钥
	 */
	@GetMapping("/serverconnectult")
	public String isConnectedUltimate(@RequestParam(value = "param1") String clientPubKey) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = EncodeUtils.decode(clientPubKey);
			// Same key handshake as /serverconnect, but with no install directory to check.
			if (StringUtils.isEmpty(CloudInspectServerStartup.AES256Key)) {
				CloudInspectServerStartup.AES256Key = AES256Utils.genKey("CloudInspectServer");
			}
			resp.put("code", "200");
			resp.put("data", RSAUtils.encryptedDataOnJava(CloudInspectServerStartup.AES256Key, clientPubKey));
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}
	
	/**
	 * 校验当前内网IP是否存在于服务器上（云上）
	 * 
	 * @param clientPubKey
	 * @param lanIP
	 * @return
	 */
	@GetMapping("/checklanip")
	public String getCheckLanIP(@RequestParam(value = "param1") String clientPubKey,
			@RequestParam(value = "param2") String lanIP) {
		JSONObject resp = new JSONObject();
		try {
			// The public key and IP are AES-decrypted with the key set by the handshake, so this
			// call depends on a prior /serverconnect or /serverconnectult.
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			lanIP = AES256Utils.aesDecodeStr(lanIP, CloudInspectServerStartup.AES256Key);
			UMPService ump = new UMPService();
			// The service result carries "hasFound" and, when the IP is not found, a "localIPs"
			// list of the addresses it did find.
			JSONObject result = ump.checkLanIP(lanIP);
			boolean hasFound = result.getBooleanValue("hasFound");
			if (hasFound) {
				resp.put("code", "200");
			} else {
				List<String> localIPs = result.getObject("localIPs", List.class);
				resp.put("code", "500");
				resp.put("message", "当前内网IP【" + lanIP + "】未检测到，可用内网IP为【" + StringUtils.join(localIPs, ",")  + "】，选取一个配置即可。");
			}
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}

	/**
	 * 根据产品版本号、服务器地址（内网IP）、产品安装目录获取集群配置数据信息
	 * 
	 * @param clientPubKey
	 * @param prodVersion
	 * @param serverip
	 * @param nchome
	 * @return
	 */
	@GetMapping("/serverconfig")
	public String getServerConfigs(@RequestParam(value = "param1") String clientPubKey,
			@RequestParam(value = "param2") String prodVersion, @RequestParam(value = "param3") String serverip,
			@RequestParam(value = "param4") String nchome) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			prodVersion = AES256Utils.aesDecodeStr(prodVersion, CloudInspectServerStartup.AES256Key);
			serverip = AES256Utils.aesDecodeStr(serverip, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			UMPService ump = new UMPService();
			// The service signals success through "flag"; on success the whole result object, flag
			// included, is serialized to JSON and RSA-encrypted as the reply data.
			JSONObject result = ump.getServerConfigs(prodVersion, serverip, nchome);
			boolean flag = result.getBooleanValue("flag");
			if (flag) {
				resp.put("code", "200");
				resp.put("data",
						RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(result), clientPubKey));
			} else {
				resp.put("code", "500");
				// On failure the service's own message is passed through unchanged.
				resp.put("message", result.getString("message"));
			}
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}

	/**
	 * 获取当前系统时间
	 * 
	 * @param clientPubKey
	 * @return
	 */
	@GetMapping("/servertime")
	public String getCurrentTime(@RequestParam(value = "param1") String clientPubKey) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			Date date = new Date();
			// The time is sent as a decimal string of milliseconds since the epoch, with no time
			// zone, so the client can compare it with its own clock.
			String systemTime = date.getTime() + "";
			Logger.debug(getClass(), "获取服务器当前时间： " + date.toString() + " " + systemTime);
			resp.put("code", "200");
			resp.put("data", RSAUtils.encryptedDataOnJava(systemTime, clientPubKey));
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}

	/**
	 * 获取服务端版本信息及客户端版本信息
	 * 
	 * @param clientPubKey
	 * @return
	 */
	@GetMapping("/serverversion")
	public String getVersion(@RequestParam(value = "param1") String clientPubKey) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			String version = CloudInspectServerStartup.VERSION;
			String versionDate = CloudInspectServerStartup.VERSION_DATE;
			String versionJre = CloudInspectServerStartup.VERSION_JRE;
			String clientVersion = CloudInspectServerStartup.CLIENT_VERSION;
			String clientVersionDate = CloudInspectServerStartup.CLIENT_VERSION_DATE;
			// Only the server and client version strings are required. The dates and the JRE
			// version are not checked, and a null among them would appear as the text "null" in
			// the joined string.
			if (StringUtils.isEmpty(version) || StringUtils.isEmpty(clientVersion)) {
				resp.put("code", "500");
				resp.put("message", "服务端版本信息获取失败！");
			} else {
				resp.put("code", "200");
				// The fields are joined with commas in this fixed order: server version, server
				// version date, client version, client version date, JRE version. A client
				// splitting on commas relies on this order.
				resp.put("data",
						RSAUtils.encryptedDataOnJava(
								version + "," + versionDate + "," + clientVersion + "," + clientVersionDate + ","
										+ versionJre,
								clientPubKey));
			}
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}

	/**
	 * 通过产品安装目录获取产品版本信息
	 * 
	 * @param clientPubKey
	 * @param nchome 产品安装目录
	 * @return
	 */
	@GetMapping("/serverproductversion")
	public String getProductVersion(@RequestParam(value = "param1") String clientPubKey,
			@RequestParam(value = "param2") String nchome) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			// Decryption and filtering come before the existence check, so the check and any error
			// message use the cleaned path.
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				UMPService ump = new UMPService();
				// An empty version string is treated as a failed lookup and leads to the
				// diagnostic message below.
				String version = ump.getNCVersion(nchome);
				if (StringUtils.isNotEmpty(version)) {
					resp.put("code", "200");
					resp.put("data", RSAUtils.encryptedDataOnJava(version, clientPubKey));
				} else {
					// These paths are only text for the user's hint and are not checked here. They
					// name the setup.ini location and the install history files the user should
					// inspect.
					String filePath = nchome + File.separator + "ncscript" + File.separator + "uapServer(或ria或uap)"
							+ File.separator + "setup.ini";
					String installHistoryPaths = nchome + ConstantVO.IERP_PATH + ".installhistory.xml和.installhistory2.xml";
					resp.put("code", "500");
					resp.put("message", "产品版本信息获取失败！请检查产品安装目录【" + nchome + "】是否正确，"
							+ "以下配置文件是否存在【" + filePath + "】，文件【" + installHistoryPaths + "】中是否有【10】模块的记录！");
				}
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}
	
	/**
	 * 接收客户端上传的数据并执行服务端更新
	 * 
	 * @param data 序列化的请求数据
	 * @return
	 */
	@RequestMapping(value = "/serverupdate", method = RequestMethod.POST)
	public String serverUpdate(@RequestBody byte[] data) {
		JSONObject resp = new JSONObject();
		try {
			// Unlike the GET endpoints, this request is not AES-decrypted here. The raw body is
			// deserialized, with the startup's safeList passed to byteArr2Obj, and cast to
			// JSONObject, so a body of another type throws and ends up in the catch below.
			JSONObject json = (JSONObject) FileUtils.byteArr2Obj(data, CloudInspectServerStartup.safeList);
			ServerService service = new ServerService();
			// The "data" bytes are handed to ServerService; an empty returned message means the
			// update succeeded, and any text is reported as the failure reason.
			String msg = service.serverUpdate(json.getBytes("data"));
			if (StringUtils.isEmpty(msg)) {
				resp.put("code", "200");
			} else {
				resp.put("code", "500");
				resp.put("message", msg);
			}
		} catch (Throwable e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		
		return resp.toJSONString();
	}
	
	/**
	 * 校验集群配置文件是否存在
	 * @param clientPubKey
	 * @param nchome
	 * @return
	 */
	@GetMapping("/servercheckconfig")
	public String checkConfigExists(@RequestParam(value = "param1") String clientPubKey,
			@RequestParam(value = "param2") String nchome) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			// Checking the directory first means the service only looks for the cluster config
			// file inside an existing install directory.
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				UMPService ump = new UMPService();
				// The service reports through "flag" and "message"; no data is encrypted or
				// returned on success, only code "200".
				JSONObject result = ump.checkConfigExists(nchome);
				boolean flag = result.getBooleanValue("flag");
				if (flag) {
					resp.put("code", "200");
				} else {
					resp.put("code", "500");
					resp.put("message", result.getString("message"));
				}
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}
}
