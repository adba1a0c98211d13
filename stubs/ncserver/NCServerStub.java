/*
 * NC服务节点的替身（stand-in），不是NC本身。
 * 在127.0.0.1的指定端口上监听，对 POST /ServiceDispatcherServlet 回应200（CheckNCIsStart据此判断节点已启动），
 * 其他请求回应404。像NC服务JVM一样用 -Dnc.server.location=<nchome> -Dnc.server.name=<name> 启动，
 * 以便按进程命令行查找NC服务的功能能找到它：
 *   java -Dnc.server.location=<nchome> -Dnc.server.name=<name> stubs/ncserver/NCServerStub.java <port>
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NCServerStub {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ServiceDispatcherServlet", exchange -> {
			exchange.getRequestBody().readAllBytes();
			int code = "POST".equals(exchange.getRequestMethod()) ? 200 : 405;
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
		});
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		System.out.println("NC server stand-in " + System.getProperty("nc.server.name") + " of "
				+ System.getProperty("nc.server.location") + " listening on 127.0.0.1:" + port);
	}
}
