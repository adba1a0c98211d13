/*
 * Finds an IPv4 address for this machine by scanning network interfaces, and falls back to the
 * loopback literal when none qualifies or the scan throws. One shared instance is exposed through
 * getInstance.
 */
package nc.cloudinspect.server.ump.parser;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.utils.FileUtils;

/**
 * 本机IP：取第一个启用的非回环网卡上的IPv4地址，没有时为127.0.0.1
 */
public class LocalHostIp {
	private static final LocalHostIp INSTANCE = new LocalHostIp();

	private LocalHostIp() {
	}

	public static LocalHostIp getInstance() {
		return INSTANCE;
	}

	public String getLocalhostIP() {
		try {
			// Interfaces are taken in the order the JVM lists them, so the result is the first up,
			// non-loopback interface that carries an IPv4 address. Interfaces with only IPv6
			// addresses are skipped.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Logger.error(LocalHostIp.class, "获取本机IP出错：" + e.getMessage(), e);
		}
		return "127.0.0.1";
	}

	/**
	 * 产品服务未配置地址时所在本机的IP，记入该产品目录的日志
	 */
	public String getLocalIP(String nchome, String umphomedir) {
		String ip = getLocalhostIP();
		Logger.debug(FileUtils.getConfigFilePath(nchome), LocalHostIp.class,
				"产品目录【" + nchome + "】(配置目录【" + umphomedir + "】)未配置服务地址，取本机IP：" + ip);
		return ip;
	}
}
