/*
 * Checks whether a node's product service is running by POSTing a short test body to a servlet on
 * that node. An HTTP 200 reply counts as started. checkNCIstart builds the base URL from the
 * node's IP and port and passes it to checkNCIstartExcutor, which opens the connection, writes,
 * reads the status and always releases the connection. Failures are logged at debug level against
 * the config path derived from nchome and are not thrown.
 */
package nc.cloudinspect.server.ump.nodeinfo;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.vo.NodeInfo;
import nc.cloudinspect.server.utils.FileUtils;

public class CheckNCIsStart {
	public static final String contentType = "application/application/x-java-serialized-object";

	/**
	 * 向服务地址发送测试请求，响应码为200时认为服务已启动
	 */
	public boolean checkNCIstartExcutor(String nchome, String action,
			String baseUrl) {
		HttpURLConnection conn = null;
		OutputStreamWriter osw = null;
		boolean isStart = false;
		try {
			URL url = null;
			if (action.startsWith("http://")) {
				url = new URL(action);
			} else {
				url = new URL(baseUrl + action);
			}

			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", contentType);
			// Both limits are in milliseconds, so an unreachable or hung node gives up after about
			// 10 seconds to connect and 10 to read. The timeout exception then turns into false.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);

			conn.getPermission();
			osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
			osw.write("ump_test");
			osw.flush();

			// Reading the response code sends the request. Only 200 counts as started, so a
			// redirect, 404 or 500 from a live server still gives false.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				isStart = true;
			}
		} catch (Exception e) {
			Logger.debug(FileUtils.getConfigFilePath(nchome), this.getClass(),
					"检查服务是否启动过程异常"+e.getMessage(), e);
		} finally {
			// Runs on every path; conn stays null if building the URL or opening the connection
			// failed.
			FileUtils.closeOutputStreamWriter(osw);
			if (conn != null) {
				conn.disconnect();
			}
		}
		return isStart;
	}

	/**
	 * 检查节点的产品服务是否启动，启动时返回状态说明
	 */
	public String checkNCIstart(String nchome, NodeInfo ncnode) {
		StringBuffer message = new StringBuffer();
		String url = "http://";
		String ipAndPort = ncnode.getIp() + ":" + ncnode.getPort() + "/";
		url += ipAndPort;
		// 检查NC产品平台服务是否启动
		boolean isStarted = checkNCIstartExcutor(nchome,
				"ServiceDispatcherServlet", url);
		// A CRLF-terminated status line is appended only when the node is started. A stopped node
		// is only logged, which leaves the buffer empty, so the method returns "".
		if (isStarted) {
			message.append("产品服务：(" + ncnode.getIp() + "："
					+ ncnode.getPort() + ")是启动状态").append("\r\n");
			Logger.debug(FileUtils.getConfigFilePath(nchome), this.getClass(),
					"产品服务：(" + ncnode.getIp() + "："
					+ ncnode.getPort() + ")是启动状态");
		}else{		
			Logger.debug(FileUtils.getConfigFilePath(nchome), this.getClass(),
					"产品服务：(" + ncnode.getIp() + "："
					+ ncnode.getPort() + ")是停止状态");
		}
		
		if (message.length() < 0) {
			return null;
		} else {
			return message.toString();
		}
	}
}
