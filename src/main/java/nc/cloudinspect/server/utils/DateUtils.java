/*
 * Formats times with the pattern yyyy-MM-dd HH:mm:ss in the JVM default time zone. A new
 * SimpleDateFormat is made on each call because that class is not thread-safe to share.
 */
package nc.cloudinspect.server.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

	public static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
	/** Date.toString()的格式，需配合Locale.US使用 */
	public static final String DATEFORMAT_CST = "EEE MMM dd HH:mm:ss zzz yyyy";

	public static String getDateString(long time) {
		return getDateString(new Date(time));
	}

	public static String getDateString(Date date) {
		return new SimpleDateFormat(DATEFORMAT).format(date);
	}
}
