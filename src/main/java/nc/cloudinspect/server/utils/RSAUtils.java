/*
 * Encrypts text of any length with an RSA public key by splitting it into blocks that each fit
 * PKCS#1 v1.5 padding.
 */
package nc.cloudinspect.server.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA加密：用客户端公钥（X.509格式的Base64）分段加密UTF-8数据，返回各段密文连接后的Base64
 */
public class RSAUtils {

	public static String encryptedDataOnJava(String data, String publicKey) throws Exception {
		RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey.trim())));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// PKCS1填充每段明文最多为密钥字节数-11
		int block = key.getModulus().bitLength() / 8 - 11;
		byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < bytes.length; i += block) {
			// The last block takes the remaining bytes. Empty input runs no block and returns an
			// empty string.
			out.write(cipher.doFinal(bytes, i, Math.min(block, bytes.length - i)));
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
