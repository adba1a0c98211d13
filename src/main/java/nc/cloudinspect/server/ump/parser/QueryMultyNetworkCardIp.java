/*
 * Lists every address string on every interface, IPv4 and IPv6 alike, with no filtering by
 * interface state.
 */
package nc.cloudinspect.server.ump.parser;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 查询本机所有网卡(含回环)上的IP
 */
public class QueryMultyNetworkCardIp {

	public static List<String> queryLocalNetworkcardIp() throws SocketException {
		List<String> ips = new ArrayList<String>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(ni.getInetAddresses())) {
				// IPv6地址去掉 %网卡 后缀
				String ip = address.getHostAddress();
				int idx = ip.indexOf('%');
				// idx > 0 leaves a string that starts with % unchanged; for fe80::1%eth0 the
				// result is fe80::1.
				ips.add(idx > 0 ? ip.substring(0, idx) : ip);
			}
		}
		return ips;
	}
}
