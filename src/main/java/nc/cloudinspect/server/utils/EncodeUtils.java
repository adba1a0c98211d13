/*
 * Decodes URL-safe Base64 text back to a UTF-8 string.
 */
package nc.cloudinspect.server.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 建立连接前（尚无AES密钥时）参数的编码：UTF-8文本的URL安全Base64（不含+和/），可直接放入查询串
 */
public class EncodeUtils {

	/**
	 * Trims the input first. Characters outside the URL-safe alphabet throw
	 * IllegalArgumentException.
	 */
	public static String decode(String str) {
		return new String(Base64.getUrlDecoder().decode(str.trim()), StandardCharsets.UTF_8);
	}
}
