/*
 * Serves the HTTP endpoints that an inspection client calls to collect host and service health
 * data. The two check endpoints receive their query parameters encrypted with the shared key
 * CloudInspectServerStartup.AES256Key and decrypt them first. Each check runs through a freshly
 * built service object. The result is RSA-encrypted with the public key the client sent, and
 * wrapped in a JSON envelope whose "code" is the string "200" or "500", with either "data" or
 * "message". A separate endpoint streams a fixed file for bandwidth measurement, and another
 * triggers generation of inspection info; no state is kept between requests.
 */
package nc.cloudinspect.server.controller;

import com.alibaba.fastjson.JSONObject;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.server.CloudInspectServerStartup;
import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.service.SystemCheckService;
import nc.cloudinspect.server.service.UltimateSystemCheckService;
import nc.cloudinspect.server.utils.AES256Utils;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.RSAUtils;
import nc.cloudinspect.server.utils.StringUtils;
import nc.cloudinspect.server.vo.ConstantVO;
import nc.cloudinspect.server.vo.ExsysSystemCheckVO;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 提供所有检测能力的接口类
 */
@RestController
public class InspectController {

	/**
	 * NC 标准的系统检测 动作
	 * @param clientPubKey		参数1：自动巡检客户端的公钥
	 * @param datasourcename	参数2：默认的 NC 数据源名称
	 * @param nchome			参数3：查询的 NC 安装目录: 如 D:\\nchome
	 * @return json序列化字符串
	 */
	@GetMapping({"/servercheck"})
	public String serverCheck(@RequestParam("param1") String clientPubKey, @RequestParam("param2") String datasourcename, @RequestParam("param3") String nchome) {
		//构造返回对象
		JSONObject resp = new JSONObject();

		// Every exception in this block, including a failed decryption, is caught below and turned
		// into a code 500 envelope, so the caller always gets JSON rather than an HTTP error
		// status.
		try {
			//解密 UI 客户端传入的参数
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			// All three parameters must be encrypted with the same startup key. The decrypted
			// clientPubKey is used later as the RSA key that encrypts the response data.
			datasourcename = AES256Utils.aesDecodeStr(datasourcename, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);

			//过滤nchome 的参数
			nchome = StringUtils.filter(nchome);

			//校验文件是否存在
			File file = FileUtils.createFile(nchome);
			// Starts as an empty object and is replaced by the service result only on the branch
			// where the directory exists.
			ExsysSystemCheckVO resultVO = new ExsysSystemCheckVO();
			// Only an existing directory passes this check. A missing path or a regular file falls
			// to the else branch, which reports code 500.
			if(file.exists() && file.isDirectory()) {
				//文件目录存在
				//获取应用主机的检测信息
				SystemCheckService service = new SystemCheckService(datasourcename, nchome);
				// The service may return null, so the fields below are copied only when a result
				// exists.
				resultVO = service.getApplicationServer();

				// This object is built even when resultVO is null; in that case the client
				// receives code 200 with an encrypted empty JSON object "{}".
				JSONObject result = new JSONObject();

				if(resultVO != null) {
					//操作系统
					result.put("os_name", resultVO.getVendorName());
					//系统内核
					result.put("os_version", resultVO.getVersions());
					//系统位数
					result.put("os_number", resultVO.getArch());
					//硬体厂商型号
					result.put("server_type", resultVO.getSystem_product());
					//CPU核数
					result.put("cpu_number", resultVO.getCpuNumber());
					//CPU使用率
					result.put("cpu_occupancy_rate", resultVO.getCpu_combineds());
					//内存大小
					result.put("memory_size", resultVO.getMem_size());
					//内存使用率
					result.put("memory_occupancy_rate", resultVO.getMem_combineds());
					//根目录大小
					result.put("disk_size", resultVO.getFileTotal());
					//根目录使用率
					result.put("disk_occupancy_rate", resultVO.getFile_combineds());
					//产品版本
					result.put("app_version", resultVO.getNc_version());
					//应用家目录
					result.put("home_dir", resultVO.getHomedir());
					//JDK供应商
					result.put("jdk_vendor", resultVO.getJdk_vendor());
					//JDK版本
					result.put("jdk_version", resultVO.getJdk_version());
					//JDK位数
					result.put("jdk_number", resultVO.getJdk_number());

					//从 Map 获取应用的参数信息
					Map<String, Object> NCParameters = resultVO.getParameter_NC();

					//获取应用服务的合计个数
					result.put("server_number", NCParameters.get("process"));
					//获取应用服务的最大 JVM 内存
					result.put("jvm_xmx", NCParameters.get("JVM_MAX"));

					// The casts here and below are unchecked. If the map holds a value of another
					// shape, a ClassCastException is raised, which the outer catch reports as code
					// 500.
					List<Object> dataSourceList = (List<Object>) NCParameters.get("dataSource");

					// Only the first data source's pool sizes are reported. When the list is
					// absent or empty, max_con and min_con are left out of the result entirely.
					if(dataSourceList != null && dataSourceList.size() > 0) {
						Map<String, Object> dataSources = (Map<String, Object>) dataSourceList.get(0);

						Map<String, String> mCon = (Map<String, String>) dataSources.get("mCon");
						//获取数据源的最大连接池
						result.put("max_con", mCon.get("maxCon"));
						//获取数据源的最小连接池
						result.put("min_con", mCon.get("minCon"));
					}

					//获取 NC 应用的最大文件句柄
					result.put("openfile_max", NCParameters.get("openfilemax"));
				}
				resp.put("code", "200");
				// Only the data payload is encrypted; the envelope fields stay readable so the
				// client can check the code before decrypting.
				resp.put("data", RSAUtils.encryptedDataOnJava(result.toJSONString(), clientPubKey));
			}else {
				//文件目录不存在
				resp.put("code", "500");
				// The message echoes the path after filtering, not the raw decrypted value.
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		}catch(Exception e) {
			// The exception is logged and its message is also returned to the client in the
			// envelope.
			Logger.error(this.getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}

	/**
	 * 网络带宽检测数据返回
	 * @param response
	 * @throws Exception
	 */
	@GetMapping(value = {"/nettest"}, consumes = MediaType.ALL_VALUE)
	public void netTest(final HttpServletResponse response) throws Exception {

		//获取默认的网络测试文件
		File file = FileUtils.createFile(ConstantVO.NET_TEST_FILE);
		// The file name feeds both header forms below.
		String fileName = file.getName();
		// Clears any status, headers and buffered body set earlier, so only the headers set below
		// reach the client; this has to happen before the output stream is obtained.
		response.reset();

		//设置二进制流格式说明
		response.setContentType("application/octet-stream;charset=utf-8");
		// Sends a plain fileName plus an RFC 5987 filename* value encoded with URLEncoder, so
		// clients that understand the encoded form get non-ASCII names intact.
		response.setHeader("Content-Disposition", "attachment;fileName=" + fileName + ";filename*=utf-8''" + URLEncoder.encode(fileName, "utf-8"));
		// max-age 31536000 seconds equals 365 days.
		response.setHeader("Strict-Transport-Security", "max-age=31536000; includeSubDomains");

		// Copies in 1024-byte chunks and writes only the i bytes actually read. For example, a
		// 2500-byte file is sent as 1024, 1024 and 452 bytes, and the loop stops when read returns
		// -1.
		byte[] buffer = new byte[1024];
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try{
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			// The response stream belongs to the servlet container and is not closed here; only
			// the file streams are closed in finally.
			OutputStream os = response.getOutputStream();
			int i = bis.read(buffer);
			while(i != -1){
				os.write(buffer, 0, i);
				i = bis.read(buffer);
			}
		}catch(Exception e){
			Logger.error(this.getClass(), e.getMessage(), e);
			// The exception is rethrown after logging so the container handles the failure, since
			// part of the body may already have been sent.
			throw e;
		}finally{
			// Both streams are closed whether or not the copy succeeded; the buffered wrapper is
			// closed before the underlying file stream.
			FileUtils.closeInputStream(bis);
			FileUtils.closeInputStream(fis);
		}
	}

	/**
	 * YC 标准的系统检测 动作
	 * @param clientPubKey		参数1：自动巡检客户端的公钥
	 * @param targetNode		参数2：要巡检的指标
	 * @return	json序列化字符串
	 */
	@GetMapping({"/servercheckult"})
	public String serverCheckUltimate(@RequestParam("param1") String clientPubKey, @RequestParam("param2") String targetNode) {
		//构造返回对象
		JSONObject resp = new JSONObject();

		try {
			//解密 UI 客户端传入的参数
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			// The indicator name must be decrypted before the switch, because the cases match
			// plaintext names.
			targetNode = AES256Utils.aesDecodeStr(targetNode, CloudInspectServerStartup.AES256Key);

			UltimateSystemCheckService service = new UltimateSystemCheckService();
			// A relative path built with the platform separator; the script name is appended by
			// the switch.
			String shPath = "resources" + File.separator +  "script" + File.separator;
			// Stays empty for scripts that take no argument, such as osinfo or ultnginxcert.
			String shParam = "";

			// Maps each indicator name to a script and an optional argument. For example,
			// "ultredis" gives resources/script/check_middleware.sh with "redis", while "ultredis"
			// with a cluster suffix goes to check_cluster.sh with "redis_cluster".
			switch(targetNode) {
				case "osinfo":
					shPath += "collect_os_info.sh";
					break;
				case "ultdnsconf":
					shPath += "check_dns.sh";
					break;
				case "ulttimesync":
					shPath += "check_timesync.sh";
					break;
				case "dbinfo":
					shPath += "check_mysql.sh";
					break;
				// Many indicators share check_middleware.sh; only shParam distinguishes which
				// component it inspects.
				case "ultnginx":
					shPath += "check_middleware.sh";
					shParam = "nginx";
					break;
				case "ultnginxcert":
					shPath += "check_nginx_cert.sh";
					break;
				case "ultlicserver":
					shPath += "check_middleware.sh";
					shParam = "license-server";
					break;
				case "ultmongodb":
					shPath += "check_middleware.sh";
					shParam = "mongodb";
					break;
				case "ultelasticsearch":
					shPath += "check_middleware.sh";
					shParam = "elasticsearch";
					break;
				case "ultredis":
					shPath += "check_middleware.sh";
					shParam = "redis";
					break;
				case "ultkafka":
					shPath += "check_middleware.sh";
					shParam = "kafka";
					break;
				case "ultminio":
					shPath += "check_middleware.sh";
					shParam = "minio";
					break;
				case "ultkibana":
					shPath += "check_middleware.sh";
					shParam = "kibana";
					break;
				case "ultconverter":
					shPath += "check_middleware.sh";
					shParam = "converter";
					break;
				case "ultnifi":
					shPath += "check_middleware.sh";
					shParam = "nifi";
					break;
				case "ultdolsch":
					shPath += "check_middleware.sh";
					shParam = "dolphinscheduler";
					break;
				case "ultgreenplum":
					shPath += "check_middleware.sh";
					shParam = "greenplum";
					break;
				case "ultrabbitmq":
					shPath += "check_middleware.sh";
					shParam = "rabbitmq";
					break;
				case "ultyms":
					shPath += "check_middleware.sh";
					shParam = "yms";
					break;
				case "ultfastdfs":
					shPath += "check_middleware.sh";
					shParam = "fastdfs";
					break;
				case "ultzookeeper":
					shPath += "check_middleware.sh";
					shParam = "zookeeper";
					break;
				case "ultinfluxdb":
					shPath += "check_middleware.sh";
					shParam = "influxdb";
					break;
                // The cluster variants use a separate script, again selected by argument.
                case "ultelasticsearchcluster":
                    shPath += "check_cluster.sh";
                    shParam = "elasticsearch_cluster";
                    break;
                case "ultmongodbcluster":
                    shPath += "check_cluster.sh";
                    shParam = "mongodb_cluster";
                    break;
                case "ultminiocluster":
                    shPath += "check_cluster.sh";
                    shParam = "minio_cluster";
                    break;
                case "ultrediscluster":
                    shPath += "check_cluster.sh";
                    shParam = "redis_cluster";
                    break;
				// Kubernetes checks are spread over three scripts (check_k8s_service01, 02 and
				// 03), and each indicator passes its own sub-check name.
				case "ultapiserver":
					shPath += "check_k8s_service01.sh";
					shParam = "apiserver_check";
					break;
				case "ultkubeschd":
					shPath += "check_k8s_service01.sh";
					shParam = "schedule_check";
					break;
				case "ultkubecm":
					shPath += "check_k8s_service01.sh";
					shParam = "controller_check";
					break;
				case "ultkubeproxy":
					shPath += "check_k8s_service01.sh";
					shParam = "proxy_check";
					break;
				case "ultnode":
					shPath += "check_k8s_service01.sh";
					shParam = "kube_node_check";
					break;
				case "ultservice":
					shPath += "check_k8s_service01.sh";
					shParam = "svc_check";
					break;
				case "ultkubelet":
					shPath += "check_k8s_service01.sh";
					shParam = "kubelet_check";
					break;
				case "ultcert":
					shPath += "check_k8s_service02.sh";
					shParam = "cert_check";
					break;
				case "ultcoredns":
					shPath += "check_k8s_service02.sh";
					shParam = "coredns_check";
					break;
				case "ultdns":
					shPath += "check_k8s_service02.sh";
					shParam = "dns_check";
					break;
				case "ultgrafana":
					shPath += "check_k8s_service02.sh";
					shParam = "grafana_check";
					break;
				case "ultharbor":
					shPath += "check_k8s_service02.sh";
					shParam = "docker_check";
					break;
				case "ultingress":
					shPath += "check_k8s_service02.sh";
					shParam = "ingress_check";
					break;
				case "ultprometheus":
					shPath += "check_k8s_service02.sh";
					shParam = "prometheus_check";
					break;
				case "ultdocker":
					shPath += "check_k8s_service03.sh";
					shParam = "check_docker";
					break;
				case "ultetcd":
					shPath += "check_k8s_service03.sh";
					shParam = "check_etcd";
					break;
				case "ultabnormalapp":
					shPath += "check_k8s_service03.sh";
					shParam = "check_pod";
					break;
				case "ultrestartapp":
					shPath += "check_k8s_service03.sh";
					shParam = "check_pod_restartcount";
					break;
				case "ultcalico":
					shPath += "check_k8s_service03.sh";
					shParam = "check_calico";
					break;
				default:
					// Clearing the path is how an unknown indicator is signalled to the check
					// below.
					shPath = "";
			}

			// The path is empty only after the default branch, so an unsupported name is reported
			// in the message.
			if(StringUtils.isEmpty(shPath)) {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，体检指标【" + targetNode + "】尚未支持！");
			}else {

				// Path and argument must be set before systemCheck runs, since the service holds
				// them as its own state.
				service.setShPath(shPath);
				service.setShParam(shParam);
				// The script's output string is passed through unchanged and becomes the encrypted
				// data payload.
				String resultStr = service.systemCheck();
				resp.put("code", "200");
				// Encrypted the same way as in serverCheck, with the decrypted client key.
				resp.put("data", RSAUtils.encryptedDataOnJava(resultStr, clientPubKey));
			}
		}catch(Exception e) {
			Logger.error(this.getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}

	/**
	 * 生成巡检信息的集中接口
	 * @return json序列化字符串
	 */
	@GetMapping({"/servergenerate"})
	public String serverGenerate() {
		//构造返回对象
		JSONObject resp = new JSONObject();

		try {
			// Takes no parameters and nothing is encrypted, unlike the two check endpoints.
			UltimateSystemCheckService service = new UltimateSystemCheckService();
			// Whatever this call produces is not returned to the caller; the envelope only signals
			// success with code 200 or failure with code 500 and a message.
			service.genereteCheckInfo();

			resp.put("code", "200");
		}catch(Exception e) {
			Logger.error(this.getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}
}
