/*
 * Computes MD5 hex strings and reads whole streams or files into byte arrays. Checked exceptions
 * become unchecked ones where callers do not handle them.
 */
package nc.cloudinspect.server.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具类
 */
public class Md5ToolUtils {

	/**
	 * 计算数据的MD5，返回32位小写十六进制字符串
	 */
	public String hexString(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				// %02x keeps leading zeros, so the byte 0x0a becomes 0a, and 16 digest bytes
				// always give 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 读取输入流的全部内容（不关闭流）；RenationManager等调用处不处理IOException，读失败抛UncheckedIOException
	 */
	public byte[] readInput(InputStream in) {
		try {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public byte[] getByteFromFile(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}
}
