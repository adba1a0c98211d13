/*
 * Serves HTTP GET queries about a product installation directory on this server. Each handler
 * decrypts its parameters with the shared AES-256 key held by CloudInspectServerStartup and checks
 * that the decoded path is an existing directory. It then asks UMPService for the answer and
 * returns a JSON string whose "code" field is "200" or "500". Every handler except
 * checkProductPort encrypts the result into "data" with the RSA public key the client sends as
 * param1, so only that client can read it. Any exception is logged and reported as code "500" with
 * its message.
 */
package nc.cloudinspect.server.controller.ump;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;

import nc.cloudinspect.server.CloudInspectServerStartup;
import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.service.ump.UMPService;
import nc.cloudinspect.server.ump.vo.MasterSettingProp;
import nc.cloudinspect.server.ump.vo.NodeInfo;
import nc.cloudinspect.server.utils.AES256Utils;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.RSAUtils;
import nc.cloudinspect.server.utils.StringUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 云巡检UMP服务接口
 * </p>
 */
@RestController
public class UMPController {

	/**
	 * Spring injects this service, and every endpoint hands its real check to it; the controller
	 * keeps no other state, so requests share nothing but this bean.
	 */
	@Autowired
	private UMPService service;

	/**
	 * 服务端检测是否为产品
	 *
	 */
	@GetMapping(value = "/umpcheckproduct")
	public String checkIsProduct(@RequestParam("param1") String clientPubKey, @RequestParam("param2") String nchome,
			@RequestParam("param3") String isPClient) {
		// The response object is filled in by whichever branch runs, including the catch block,
		// and is serialized once at the end, so every path returns a JSON body.
		JSONObject resp = new JSONObject();
		try {
			// The client key is decrypted first because the reply must be encrypted with it; if
			// any decryption throws, the catch block turns it into a code "500" reply.
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			// The decoded path goes through StringUtils.filter before it reaches File or the
			// service, so the existence check and the service both see the same filtered value.
			nchome = StringUtils.filter(nchome);
			isPClient = AES256Utils.aesDecodeStr(isPClient, CloudInspectServerStartup.AES256Key);
			// The service is only called for a path that exists and is a directory; a missing path
			// or a plain file takes the else branch instead.
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				// Boolean.valueOf returns true only for "true" in any letter case; any other
				// decoded text, or null, makes the service see false.
				boolean flag = service.isProduct(nchome, Boolean.valueOf(isPClient));
				resp.put("code", "200");
				// The answer travels as the text "true" or "false", RSA-encrypted with the
				// client's key.
				resp.put("data", RSAUtils.encryptedDataOnJava(Boolean.toString(flag).toLowerCase(), clientPubKey));
			} else {
				// Code "500" is used both for a bad path and for exceptions; only the message
				// tells them apart, and here it echoes the filtered path.
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			// Logging keeps the stack trace on the server, while the client gets only the
			// exception message, which may be null.
			Logger.error(this.getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}

	/**
	 * 服务端检测是否是主服务器
	 *
	 */
	@GetMapping(value = "/umpcheckmainserver")
	public String checkIsMainServer(@RequestParam("param1") String clientPubKey, @RequestParam("param2") String nchome,
			@RequestParam("param3") String isMClient) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			isMClient = AES256Utils.aesDecodeStr(isMClient, CloudInspectServerStartup.AES256Key);
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				// As in checkIsProduct, only a decoded "true" in any case counts as true for
				// isMClient.
				boolean flag = service.isMainServer(nchome, Boolean.valueOf(isMClient));
				resp.put("code", "200");
				resp.put("data", RSAUtils.encryptedDataOnJava(Boolean.toString(flag).toLowerCase(), clientPubKey));
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(this.getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}

	/**
	 * 服务端检测代理与产品服务是否在同一台机器
	 *
	 */
	@GetMapping(value = "/umpchecksamemachine")
	public String checkIsSameMachine(@RequestParam("param1") String clientPubKey, @RequestParam("param2") String nchome,
			@RequestParam("param3") String ncServerIP, @RequestParam("param4") String agentIP) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			ncServerIP = AES256Utils.aesDecodeStr(ncServerIP, CloudInspectServerStartup.AES256Key);
			// Both addresses are decrypted, but only agentIP is normalized below; ncServerIP
			// reaches the service exactly as the client sent it.
			agentIP = AES256Utils.aesDecodeStr(agentIP, CloudInspectServerStartup.AES256Key);
			// When agentIP does not pass StringUtils.checkIP it is treated as a host name and
			// replaced by the address StringUtils.getIpByHostName returns, so a machine name can
			// be compared with an address.
			if (!StringUtils.checkIP(agentIP)) {
				agentIP = StringUtils.getIpByHostName(agentIP);
			}
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				boolean flag = service.isSameMachine(nchome, ncServerIP, agentIP);
				resp.put("code", "200");
				resp.put("data", RSAUtils.encryptedDataOnJava(Boolean.toString(flag).toLowerCase(), clientPubKey));
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(this.getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}

	/**
	 * 服务端获取全部已安装模块
	 * 
	 */
	@GetMapping(value = "/umpgetallmodules")
	public String getAllModules(@RequestParam("param1") String clientPubKey, @RequestParam("param2") String nchome) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				// The module list already comes back as a string and is encrypted as it is; if the
				// service returned null, the toString call would throw and the catch block would
				// report code "500".
				String moduleArray = service.getAllModulesArray(nchome);
				resp.put("code", "200");
				resp.put("data", RSAUtils.encryptedDataOnJava(moduleArray.toString(), clientPubKey));
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(this.getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}

	/**
	 * 服务端判断NC该节点是否启动
	 * 
	 */
	@GetMapping(value = "/umpcheckncisstart")
	public String checkNCIsStart(@RequestParam("param1") String clientPubKey, @RequestParam("param2") String nchome,@RequestParam("param3") String serverip) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			serverip = AES256Utils.aesDecodeStr(serverip, CloudInspectServerStartup.AES256Key);
			// The server address is resolved from a host name when it is not already an IP, so the
			// service always gets the resolved form.
			if (!StringUtils.checkIP(serverip)) {
				serverip = StringUtils.getIpByHostName(serverip);
			}
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				String result = service.checkNCIsStart(nchome, serverip);
				resp.put("code", "200");
				// When the service returns an empty or null result, the reply still has code "200"
				// but carries no "data" field, so the client must treat a missing "data" as "no
				// answer".
				if (StringUtils.isNotEmpty(result)) {
					resp.put("data", RSAUtils.encryptedDataOnJava(result, clientPubKey));
				}
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(this.getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}

	/**
	 * 服务端获取集群所有节点信息
	 * 
	 */
	@GetMapping(value = "/umpgetclusternodes")
	public String getClusterNodeInfos(@RequestParam("param1") String clientPubKey,
			@RequestParam("param2") String nchome, @RequestParam("param3") String serverip) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			serverip = AES256Utils.aesDecodeStr(serverip, CloudInspectServerStartup.AES256Key);
			if (!StringUtils.checkIP(serverip)) {
				serverip = StringUtils.getIpByHostName(serverip);
			}
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				List<NodeInfo> resultList = service.getClusterNodesInfo(nchome, serverip);
				resp.put("code", "200");
				// A null list gives code "200" with no "data", while an empty list is serialized
				// as "[]" and still encrypted, so the client can tell the two cases apart.
				if (resultList != null) {
					// The node list is turned into a JSON array string first, because RSAUtils
					// encrypts text, not objects.
					resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(resultList), clientPubKey));
				}
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(this.getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}

	/**
	 * 服务端检测NC是否是集群部署
	 * 
	 */
	@GetMapping(value = "/umpiscluster")
	public String isCluster(@RequestParam("param1") String clientPubKey, @RequestParam("param2") String nchome) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				// The cluster check needs only the installation path, so there is no third
				// parameter and no address to resolve here.
				boolean flag = service.isCluster(nchome);
				resp.put("code", "200");
				resp.put("data", RSAUtils.encryptedDataOnJava(Boolean.toString(flag).toLowerCase(), clientPubKey));
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(this.getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}

	/**
	 * 服务端检测NC是否是多垂直分组部署
	 * 
	 */
	@GetMapping(value = "/umpisvcluster")
	public String isVerticalCluster(@RequestParam("param1") String clientPubKey,
			@RequestParam("param2") String nchome, @RequestParam("param3") String serverip) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			serverip = AES256Utils.aesDecodeStr(serverip, CloudInspectServerStartup.AES256Key);
			if (!StringUtils.checkIP(serverip)) {
				serverip = StringUtils.getIpByHostName(serverip);
			}
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				// The vertical-group check gets the resolved server address as well as the path.
				boolean flag = service.isVerticalCluster(nchome, serverip);
				resp.put("code", "200");
				resp.put("data", RSAUtils.encryptedDataOnJava(Boolean.toString(flag).toLowerCase(), clientPubKey));
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(this.getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}

	/**
	 * 服务端获取主配置属性
	 * 
	 */
	@GetMapping(value = "/umpgetsetting")
	public String getMasterSettingProp(@RequestParam("param1") String clientPubKey,
			@RequestParam("param2") String nchome) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				MasterSettingProp result = service.getMasterSettingProp(nchome);
				resp.put("code", "200");
				// The settings object is serialized to JSON and encrypted as one string, so the
				// client must decrypt it before parsing it.
				resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(result), clientPubKey));
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(this.getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}

	/**
	 * 服务端检测指定的产品服务端口是否有效
	 */
	@GetMapping(value = "/checkproductport")
	public String checkProductPort(@RequestParam("param1") String nchome, @RequestParam("param2") String serverip,
			@RequestParam("param3") String port) {
		// This endpoint takes no client key: param1 is the path, and the reply carries only a code
		// and a message in plain text, never "data".
		JSONObject resp = new JSONObject();
		try {
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			serverip = AES256Utils.aesDecodeStr(serverip, CloudInspectServerStartup.AES256Key);
			if (!StringUtils.checkIP(serverip)) {
				serverip = StringUtils.getIpByHostName(serverip);
			}
			// The port stays a decoded string and is passed to the service unchanged; it also
			// appears as typed in the messages below.
			port = AES256Utils.aesDecodeStr(port, CloudInspectServerStartup.AES256Key);
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				JSONObject result = service.checkProductPort(nchome, serverip, port);
				// getBooleanValue yields false when "hasFound" is absent, so a result without that
				// key is handled as "port not found".
				boolean flag = result.getBooleanValue("hasFound");
				if (flag) {
					resp.put("code", "200");
				} else {
					// The service is expected to put "localPorts" in the result whenever the port
					// is not found; if it is missing, getObject returns null, size() throws, and
					// the catch block reports code "500".
					@SuppressWarnings("unchecked")
					List<String> localPorts = result.getObject("localPorts", List.class);
					resp.put("code", "500");
					// The listed ports are joined with commas; for example localPorts
					// ["9080","9081"] gives the suggestion text "9080,9081".
					if (localPorts.size() > 0) {
						resp.put("message", "当前产品服务端口【" + port + "】未检测到匹配的配置信息，可用产品服务端口为【"
								+ StringUtils.join(localPorts, ",") + "】，选取一个配置即可。");
					} else {
						// An empty list means no configured port was found at all, so the message
						// points at the server configuration instead of suggesting a port.
						resp.put("message", "当前产品服务端口【" + port + "】未检测到匹配的配置信息，未发现可用产品服务端口，请检查服务端配置是否正确！");
					}
				}
			} else {
				// The same missing-directory reply is used as in every other endpoint, echoing the
				// filtered path.
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(this.getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		// All outcomes, success and failure alike, return normally as a JSON string, so callers
		// must read "code" rather than rely on the HTTP status.
		return resp.toJSONString();
	}
}
