package nc.cloudinspect.server.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import nc.cloudinspect.server.ServerTestSupport;

import org.junit.jupiter.api.Test;

/**
 * 客户端一侧（ServerTestSupport）的加密与服务端解密互通；长数据分段
 */
class CryptoRoundTripTest extends ServerTestSupport {

	@Test
	void clientAndServerUnderstandEachOther() throws Exception {
		startServer();
		// Chinese text and the characters + / = & ? test URL and charset handling, and repeat(40)
		// makes the data long enough that RSA must split it into segments.
		String text = "产品目录/home/nc?a=b&c=+/=".repeat(40);
		// 查询串中的值经URL解码后不变
		String param = aes(text);
		// aes() returns a URL-encoded value, so it is decoded as a query string would be before
		// the server decrypts it.
		assertEquals(text, AES256Utils.aesDecodeStr(URLDecoder.decode(param, StandardCharsets.UTF_8), aesKey));
		String encoded = encode(text);
		assertEquals(text, EncodeUtils.decode(URLDecoder.decode(encoded, StandardCharsets.UTF_8)));
		assertEquals(text, decrypt(RSAUtils.encryptedDataOnJava(text, publicKey())));
	}
}
