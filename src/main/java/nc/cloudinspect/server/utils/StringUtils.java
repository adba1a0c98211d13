package nc.cloudinspect.server.utils;

import java.net.InetAddress;
import java.text.NumberFormat;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 字符串工具类，在commons-lang3的StringUtils基础上增加服务端自用的方法
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

	/**
	 * Each octet is 0-255 with no leading zero, so "01" fails. The whole string must match.
	 */
	private static final Pattern IP_PATTERN = Pattern
			.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	/**
	 * 过滤传入路径中可用于拼接命令的字符（管道、命令分隔、变量、重定向、换行）
	 *
	 * @param str
	 * @return
	 */
	public static String filter(String str) {
		if (str == null) {
			return null;
		}
		// The characters are removed, not escaped: "a;b" becomes "ab".
		return str.replaceAll("[|;&$`<>\r\n]", "");
	}

	/**
	 * 校验是否为IPv4地址
	 */
	public static boolean checkIP(String ip) {
		return ip != null && IP_PATTERN.matcher(ip.trim()).matches();
	}

	/**
	 * 根据主机名获取IP，无法解析时返回原值
	 */
	public static String getIpByHostName(String hostName) {
		try {
			return InetAddress.getByName(trim(hostName)).getHostAddress();
		} catch (Exception e) {
			return hostName;
		}
	}

	/**
	 * 校验端口是否为1-65535的数字
	 */
	public static boolean checkPort(String port) {
		// The length check keeps parseInt within int range. "00080" still passes as 80.
		if (!isNumeric(port) || port.length() > 5) {
			return false;
		}
		int p = Integer.parseInt(port);
		return p > 0 && p <= 65535;
	}

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static String getUuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String getUuidWithPrefix(String prefix) {
		return prefix + getUuid();
	}

	/**
	 * 按高、中、低危补丁（权重3、2、1）的未安装数重新计算得分（0-100）
	 */
	public static String reComputeScore(int allHnum, int allMnum, int allLnum, int unHnum, int unMnum, int unLnum) {
		// Example: 2 high, 1 medium and 3 low give all = 6+2+3 = 11. With one high uninstalled, un
		// = 3 and the score is round(800/11) = 73.
		int all = allHnum * 3 + allMnum * 2 + allLnum;
		if (all == 0) {
			return "100";
		}
		int un = unHnum * 3 + unMnum * 2 + unLnum;
		return String.valueOf(Math.round((all - un) * 100.0 / all));
	}

	/**
	 * 0-1的小数格式化为百分比，保留两位小数，如12.34%
	 */
	public static String formatPercent(double value) {
		// 0.1234 gives 12.34%. The symbol and separators follow the default locale.
		NumberFormat nt = NumberFormat.getPercentInstance();
		nt.setMaximumFractionDigits(2);
		return nt.format(value);
	}
}
