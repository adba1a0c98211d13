package nc.cloudinspect.server;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import nc.cloudinspect.server.configui.SilentConfigMain;
import nc.cloudinspect.server.utils.FileUtils;

import org.springframework.util.FileSystemUtils;

/**
 * 测试用客户端：启动服务端（与java -jar相同的main，工作目录为target/test-home），并承担客户端一侧的加解密
 */
public abstract class ServerTestSupport {

	protected static int port;
	protected static KeyPair keys;
	protected static String aesKey;
	protected static final HttpClient HTTP = HttpClient.newHttpClient();

	protected static synchronized void startServer() throws Exception {
		// The server starts once per JVM. Later test classes reuse its port, keys and AES key.
		if (port != 0) {
			return;
		}
		port = freePort();
		CloudInspectServerStartup.main(new String[] { "--server.port=" + port });
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// A 2048-bit key makes every RSA block 256 bytes, which decrypt() relies on.
		kpg.initialize(2048);
		keys = kpg.generateKeyPair();
		connect();
	}

	/** 取服务端当前的AES密钥（启动监听重新生成密钥后也要再取） */
	protected static void connect() throws Exception {
		// The server returns its AES key RSA-encrypted with our public key. The public key travels
		// URL-safe Base64 encoded.
		aesKey = decrypt(getRaw("/serverconnectult?param1=" + encode(publicKey())).getString("data"));
	}

	/** stubs/nchome 复制到临时目录后的绝对路径 */
	protected static String copyNchome() throws Exception {
		Path dir = Files.createTempDirectory("nchome").toAbsolutePath();
		// The path is relative to the test working directory. Each call gives a fresh copy, so
		// tests do not see each other's changes.
		FileSystemUtils.copyRecursively(new File("../../stubs/nchome").toPath(), dir);
		return dir.toString();
	}

	/** 以静默配置配置好的stubs/nchome副本 */
	protected static String configured() throws Exception {
		String nc = copyNchome();
		// Key "1" is the port and key "2" is the product directory.
		SilentConfigMain.main(new String[] { "{\"1\":\"" + port + "\",\"2\":\"" + nc + "\"}" });
		return nc;
	}

	protected static String publicKey() {
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	/** /serverconnect 的参数编码 */
	protected static String encode(String s) {
		// The URL-safe alphabet lets the value go into a query string without + or /.
		return Base64.getUrlEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/** 之后各请求的参数加密 */
	protected static String aes(String s) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The AES key arrives Base64-encoded. The ciphertext is sent as lowercase hex.
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(aesKey), "AES"));
		return HexFormat.of().formatHex(c.doFinal(s.getBytes(StandardCharsets.UTF_8)));
	}

	/** 解密返回的data */
	protected static String decrypt(String data) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		byte[] bytes = Base64.getDecoder().decode(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The data is a chain of 256-byte RSA blocks, each decrypted separately: 512 bytes give
		// two blocks. A length that is not a multiple of 256 fails.
		for (int i = 0; i < bytes.length; i += 256) {
			out.write(c.doFinal(bytes, i, 256));
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	protected static JSONObject getRaw(String pathAndQuery) throws Exception {
		HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + pathAndQuery)).build();
		return JSONObject.parseObject(HTTP.send(req, HttpResponse.BodyHandlers.ofString()).body());
	}

	/** GET path，param1为加密的公钥，其后依次为加密的params */
	protected static JSONObject get(String path, String... params) throws Exception {
		// param1 always carries the encrypted public key, so the request's own params start at
		// param2.
		StringBuilder q = new StringBuilder(path).append("?param1=").append(aes(publicKey()));
		for (int i = 0; i < params.length; i++) {
			q.append("&param").append(i + 2).append('=').append(aes(params[i]));
		}
		return getRaw(q.toString());
	}

	/** POST path，请求体为序列化的body（如装有zip的JSONObject） */
	protected static JSONObject post(String path, Object body) throws Exception {
		HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.POST(HttpRequest.BodyPublishers.ofByteArray(FileUtils.toByteArray(body))).build();
		return JSONObject.parseObject(HTTP.send(req, HttpResponse.BodyHandlers.ofString()).body());
	}

	/** 以序列化的JSONObject {data: zip} 上传（/spupdate、/serverupdate） */
	protected static JSONObject upload(String path, Map<String, byte[]> entries) throws Exception {
		JSONObject body = new JSONObject();
		body.put("data", zip(entries));
		return post(path, body);
	}

	/** 条目名 -> 内容 的zip */
	protected static byte[] zip(Map<String, byte[]> entries) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				zos.putNextEntry(new ZipEntry(e.getKey()));
				zos.write(e.getValue());
			}
		}
		return bos.toByteArray();
	}

	protected static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** NC服务替身，以NC服务JVM的命令行启动，等到它监听端口 */
	protected static Process startNcServer(String nchome, int ncPort) throws Exception {
		// Uses the same java binary that is running the tests.
		return startNcServer(ProcessHandle.current().info().command().orElseThrow(), nchome, ncPort);
	}

	/** 同上，以给定路径的java启动 */
	protected static Process startNcServer(String java, String nchome, int ncPort) throws Exception {
		// InspectControllerTest expects 64M as jvm_xmx. The stub source file is run directly by
		// the java launcher.
		Process nc = new ProcessBuilder(java, "-Xmx64m",
				"-Dnc.server.location=" + nchome, "-Dnc.server.name=server", "../../stubs/ncserver/NCServerStub.java",
				String.valueOf(ncPort)).inheritIO().start();
		// Polls up to 100 times, 200 ms apart (about 20 s). If the port never opens, the process
		// is returned anyway.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", ncPort)) {
				break;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		return nc;
	}
}
