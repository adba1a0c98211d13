package nc.cloudinspect.server.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nc.cloudinspect.server.CloudInspectServerStartup;
import nc.cloudinspect.server.ServerTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PatchControllerTest extends ServerTestSupport {

	/**
	 * One copy is shared by every test in this class. The update test changes the library, not
	 * this directory.
	 */
	static String nchome;

	@BeforeAll
	static void start() throws Exception {
		startServer();
		nchome = copyNchome();
	}

	JSONObject scan() throws Exception {
		return JSONObject.parseObject(decrypt(get("/scanpatch", "SN-1", "6.5", nchome).getString("data")));
	}

	@Test
	void versionsOfBothLibraries() throws Exception {
		assertEquals("2026.12.01", decrypt(get("/spversion").getString("data")));
		String key = aes(publicKey());
		// Here param1 is a plain flag, and the encrypted key moves to param2. true gives the older
		// library version.
		assertEquals("2026.11.15", decrypt(getRaw("/spversionnew?param1=true&param2=" + key).getString("data")));
		assertEquals("2026.12.01", decrypt(getRaw("/spversionnew?param1=false&param2=" + key).getString("data")));
	}

	@Test
	void scanFindsOnePatchInstalledAndOneMissing() throws Exception {
		JSONObject result = scan();
		assertEquals("2026.12.01", result.getString("spVersion"));
		assertTrue(result.getJSONObject("groups").getJSONArray("uap").getJSONObject(0).getBooleanValue("installed"));
		JSONObject missing = result.getJSONObject("groups").getJSONArray("nccloud").getJSONObject(0);
		// unmatched lists the files of the missing patch whose content does not match the library.
		assertEquals("[\"hotwebs/nccloud/resources/uap/index.js\"]", missing.getString("unmatched"));
		assertEquals(Map.of("serviceNum", "SN-1", "productVersion", "6.5", "ncVersion", "6.5", "nchome", nchome, "installed", 1, "missing", 1),
				result.getJSONObject("infomap"));
		JSONObject none = get("/scanpatch", "SN-1", "6.5", nchome + "/none");
		assertTrue(none.getString("message").contains("产品安装目录【" + nchome + "/none】不存在"));
	}

	@Test
	void scanWithoutTheToolJar() throws Exception {
		Path jar = Path.of("lib/scanning_tool.jar"), moved = Path.of("lib/scanning_tool.jar.moved");
		// The jar is moved back in finally so later tests still find it.
		Files.move(jar, moved);
		try {
			assertEquals("安全补丁检测工具jar包（lib/scanning_tool.jar）缺失！", get("/scanpatch", "SN-1", "6.5", nchome).getString("message"));
		} finally {
			Files.move(moved, jar);
		}
	}

	@Test
	void updateReplacesTheLibraryAndRefusesUnsafeBodies() throws Exception {
		// A library with a single nccloud entry for index.js. After the update, uap is gone and
		// nccloud reports installed.
		byte[] md5 = zip(Map.of("6.5.txt", "NCSP-65-002|nccloud|patched|hotwebs/nccloud/resources/uap/index.js|9103655b1f8dff8099d3fcc2d5db4fca".getBytes(UTF_8)));
		try {
			assertEquals("200", upload("/spupdate", Map.of("CloudInspectServer/config/sp.properties", "version=2027.01.10".getBytes(UTF_8),
					"CloudInspectServer/MD5hash.zip", md5)).getString("code"));
			assertEquals("2027.01.10", decrypt(get("/spversion").getString("data")));
			JSONObject result = scan();
			assertFalse(result.getJSONObject("groups").containsKey("uap"));
			assertTrue(result.getJSONObject("groups").getJSONArray("nccloud").getJSONObject(0).getBooleanValue("installed"));
		} finally {
			// The shipped library is restored from dist so other tests see the original versions.
			Files.copy(Path.of("../../dist/config/sp.properties"), Path.of("config/sp.properties"), StandardCopyOption.REPLACE_EXISTING);
			Files.copy(Path.of("../../dist/MD5hash.zip"), Path.of("MD5hash.zip"), StandardCopyOption.REPLACE_EXISTING);
		}
		// Any body that is not the expected type is refused, and the message names its class.
		JSONObject unsafe = post("/spupdate", new TreeMap<>(Map.of("data", "x")));
		assertEquals("Unsafe deserialization; java.util.TreeMap", unsafe.getString("message"));
		// Deleted first so a leftover file cannot make the check below pass or fail.
		Files.deleteIfExists(Path.of("update/escaped.txt"));
		JSONObject escaping = upload("/spupdate", Map.of("../escaped.txt", "x".getBytes(UTF_8)));
		assertEquals("安全补丁库升级文件解压异常：压缩包条目【../escaped.txt】超出解压目录！", escaping.getString("message"));
		assertFalse(Files.exists(Path.of("update/escaped.txt")));
	}

	@Test
	void onlyOneOfTwoUpdatesArrivingTogetherRuns() throws Exception {
		Callable<JSONObject> update = () -> upload("/spupdate", Map.of("CloudInspectServer/readme.txt", "x".getBytes(UTF_8)));
		ExecutorService pool = Executors.newFixedThreadPool(2);
		// Both updates are submitted while SP_RUN_LIST holds a scan entry, which is removed after
		// one second. Exactly one update must succeed, and the other must get the concurrency
		// message.
		CloudInspectServerStartup.SP_RUN_LIST.add("running scan");
		try {
			Future<JSONObject> first = pool.submit(update), second = pool.submit(update);
			Thread.sleep(1000);
			CloudInspectServerStartup.SP_RUN_LIST.remove("running scan");
			List<JSONObject> resps = List.of(first.get(), second.get());
			assertEquals(1, resps.stream().filter(r -> "200".equals(r.getString("code"))).count(), resps.toString());
			assertTrue(resps.stream().anyMatch(r -> "安全补丁库文件更新中，不允许并发执行！".equals(r.getString("message"))), resps.toString());
		} finally {
			// Removed again in finally so a failed assertion does not leave the entry behind for
			// other tests.
			CloudInspectServerStartup.SP_RUN_LIST.remove("running scan");
			pool.shutdown();
		}
	}
}
