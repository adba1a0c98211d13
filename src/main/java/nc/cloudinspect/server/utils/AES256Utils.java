/*
 * Generates Base64 AES keys and decrypts hex ciphertext with them. Decryption uses
 * AES/ECB/PKCS5Padding, so it succeeds only with the same key bytes that were used to encrypt.
 */
package nc.cloudinspect.server.utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES256加解密：密钥为32字节的Base64，密文为AES/ECB/PKCS5Padding结果的十六进制（可直接放入查询串）
 */
public class AES256Utils {

	private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

	/**
	 * 生成AES256密钥，种子只补充随机数，每次生成的密钥不同
	 */
	public static String genKey(String seed) throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		kg.init(256, new SecureRandom(seed.getBytes(StandardCharsets.UTF_8)));
		return Base64.getEncoder().encodeToString(kg.generateKey().getEncoded());
	}

	/**
	 * 解密十六进制密文，返回UTF-8明文
	 */
	public static String aesDecodeStr(String cipherText, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		// The Base64 key must decode to 16, 24 or 32 bytes; genKey yields 32.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"));
		// Surrounding whitespace is trimmed before hex parsing. An odd length or a non-hex
		// character throws IllegalArgumentException.
		return new String(cipher.doFinal(HexFormat.of().parseHex(cipherText.trim())), StandardCharsets.UTF_8);
	}
}
