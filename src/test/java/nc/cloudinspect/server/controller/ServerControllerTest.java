package nc.cloudinspect.server.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import nc.cloudinspect.server.ServerTestSupport;
import nc.cloudinspect.server.listener.StartupListener;
import nc.cloudinspect.server.utils.FileUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerControllerTest extends ServerTestSupport {

	static String nchome;

	@BeforeAll
	static void start() throws Exception {
		startServer();
		// A copy configured through SilentConfigMain, which the /serverconfig and /serverconnect
		// checks need.
		nchome = configured();
	}

	@Test
	void startWritesPidVersionLogMapAndDealsWithUpdate() throws Exception {
		// The server runs inside the test JVM, so app.pid holds this process's id.
		assertEquals(String.valueOf(ProcessHandle.current().pid()), Files.readString(Path.of("config/app.pid")).trim());
		Files.createDirectories(Path.of("lib"));
		// An old axis.jar plus the "updated" marker drive the listener's after-update cleanup.
		// Both must be gone afterwards.
		Files.writeString(Path.of("lib/axis.jar"), "old");
		Files.writeString(Path.of("updated"), "");
		new StartupListener().onApplicationEvent(null);
		// The listener generates a new AES key, so the cached one is fetched again.
		connect();
		assertFalse(new File("lib/axis.jar").exists());
		assertFalse(new File("updated").exists());
		assertTrue(Files.readString(Path.of("logs/cloudInspectServer-log.log")).contains("CloudInspectServer Current Version:[1.0.0 2026-12-10]"));
		assertTrue(Files.readString(Path.of("logs/LogDirMap.properties")).contains(FileUtils.getConfigFilePath(nchome) + "=" + nchome));
	}

	@Test
	void connectGivesTheKeyOnlyForAnExistingNchome() throws Exception {
		JSONObject ok = getRaw("/serverconnect?param1=" + encode(publicKey()) + "&param2=" + encode(nchome));
		assertEquals(aesKey, decrypt(ok.getString("data")));
		// "all" is accepted in place of a product directory.
		assertEquals(aesKey, decrypt(getRaw("/serverconnect?param1=" + encode(publicKey()) + "&param2=" + encode("all")).getString("data")));
		JSONObject missing = getRaw("/serverconnect?param1=" + encode(publicKey()) + "&param2=" + encode(nchome + "/none"));
		assertEquals("500", missing.getString("code"));
		assertTrue(missing.getString("message").contains(nchome + "/none"));
	}

	@Test
	void timeAndVersions() throws Exception {
		long time = Long.parseLong(decrypt(get("/servertime").getString("data")));
		// Server time is epoch milliseconds, within a minute of the test clock.
		assertTrue(Math.abs(System.currentTimeMillis() - time) < 60000);
		assertEquals("1.0.0,2026-12-10,1.0.0,2026-12-10,17", decrypt(get("/serverversion").getString("data")));
		assertEquals("6.5", decrypt(get("/serverproductversion", nchome).getString("data")));
		assertEquals("500", get("/serverproductversion", nchome + "/none").getString("code"));
	}

	@Test
	void checkLanIP() throws Exception {
		assertEquals("200", get("/checklanip", "127.0.0.1").getString("code"));
		// A non-local address is refused, and the message names 127.0.0.1.
		JSONObject other = get("/checklanip", "198.51.100.7");
		assertEquals("500", other.getString("code"));
		assertTrue(other.getString("message").contains("127.0.0.1"));
	}

	@Test
	void configuredNchomeIsServed() throws Exception {
		JSONObject config = JSONObject.parseObject(decrypt(get("/serverconfig", "~", "127.0.0.1", nchome).getString("data")));
		JSONObject first = config.getJSONArray("configs").getJSONObject(0);
		assertEquals(nchome, first.getString("nchome"));
		// These values come from the stub product's configuration.
		assertEquals("[\"18066\"]", first.getString("localPorts"));
		assertEquals("[\"design\"]", first.getString("dataSourceNames"));
		// The same request with "NC6.3" instead of "~" as the first parameter is refused.
		assertEquals("500", get("/serverconfig", "NC6.3", "127.0.0.1", nchome).getString("code"));
		assertEquals("200", get("/servercheckconfig", nchome).getString("code"));
		// The parent of a configured product directory is not itself configured.
		assertEquals("500", get("/servercheckconfig", new File(nchome).getParent()).getString("code"));
	}

	@Test
	void serverUpdateCarriesThePortOverAndRunsUpdateSh() throws Exception {
		Path mark = Path.of("update.mark");
		assertEquals("200", upload("/serverupdate", Map.of("CloudInspectServer/update.sh", "#!/bin/sh\necho done > update.mark\n".getBytes(UTF_8),
				"CloudInspectServer/config/application.properties", "server.port=1234\n".getBytes(UTF_8))).getString("code"));
		// update.sh runs in the background. Wait up to about 10 s (100 × 100 ms) for the mark file
		// to get content.
		for (int i = 0; i < 100 && !(Files.exists(mark) && Files.size(mark) > 0); i++) {
			Thread.sleep(100);
		}
		assertEquals("done", Files.readString(mark).trim());
		// The uploaded file asks for port 1234, but the unpacked copy carries the running server's
		// port.
		assertTrue(Files.readString(Path.of("update/server/CloudInspectServer/config/application.properties")).contains("server.port=" + port));
		Files.delete(mark);
		// update.sh is left in the working directory, so it is removed as well.
		Files.delete(Path.of("update.sh"));
	}

	@Test
	void serverUpdateRefusesAnEntryOutsideItsFolder() throws Exception {
		// Deleted first so a leftover file from an earlier run cannot affect the check.
		Files.deleteIfExists(Path.of("update/escaped.txt"));
		JSONObject escaping = upload("/serverupdate", Map.of("../escaped.txt", "x".getBytes(UTF_8)));
		assertEquals("云巡检服务端升级文件解压异常：压缩包条目【../escaped.txt】超出解压目录！", escaping.getString("message"));
		assertFalse(Files.exists(Path.of("update/escaped.txt")));
	}
}
