package nc.cloudinspect.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import nc.cloudinspect.server.ServerTestSupport;
import nc.cloudinspect.server.utils.PropertiesUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 云版本检查：/servercheckult、/servergenerate、/scanpatchult（运行 resources/script 下的替身脚本）
 */
class UltimateCheckTest extends ServerTestSupport {

	/**
	 * /servergenerate creates this file only when it is absent. The test deletes it before and
	 * after so every run starts without it.
	 */
	static final Path HOSTS = Path.of("/tmp/check/hosts.ini");
	static final Path MIDDLEWARE = Path.of("/data/report/middleware.txt");

	@BeforeAll
	static void start() throws Exception {
		startServer();
	}

	@Test
	void checkUltReturnsTheScriptLines() throws Exception {
		JSONArray lines = JSONArray.parseArray(decrypt(get("/servercheckult", "osinfo").getString("data")));
		// The expected line comes from this JVM's os.version, so it only matches when the script
		// runs on the same machine as the test.
		assertTrue(lines.contains("kernel: " + System.getProperty("os.version")), lines.toString());
	}

	@Test
	void checkUltRefusesAnUnknownTarget() throws Exception {
		JSONObject resp = get("/servercheckult", "ultnothing");
		// An unknown target is answered with code 500 and a message naming it, not with an empty
		// data list.
		assertEquals("500", resp.getString("code"));
		assertTrue(resp.getString("message").contains("ultnothing"));
	}

	@Test
	void generateWritesHostsOnceAndMiddlewareEachTime() throws Exception {
		Files.deleteIfExists(HOSTS);
		Files.deleteIfExists(MIDDLEWARE);
		assertEquals("200", getRaw("/servergenerate").getString("code"));
		assertTrue(Files.readString(HOSTS).contains("ansible_host="));
		assertTrue(Files.readString(MIDDLEWARE).contains("hosts in /tmp/check/hosts.ini: 1"));
		// A hand-written file with two hosts must survive the second call. The middleware count
		// moving from 1 to 2 shows hosts.ini was read, not regenerated.
		Files.writeString(HOSTS, "[master]\na ansible_host=127.0.0.1\nb ansible_host=127.0.0.2\n");
		assertEquals("200", getRaw("/servergenerate").getString("code"));
		assertTrue(Files.readString(MIDDLEWARE).contains("hosts in /tmp/check/hosts.ini: 2"));
		Files.delete(HOSTS);
	}

	@Test
	void scriptsWritingMuchToStderrDoNotHang() throws Exception {
		Path check = Path.of("resources/script/check_timesync.sh"), ready = Path.of("resources/script/ready.sh");
		byte[] checkSh = Files.readAllBytes(check), readySh = Files.readAllBytes(ready);
		// 20000 lines of 19 bytes is about 380 KB on stderr, far past a pipe buffer. If stderr
		// were left unread the script would block and the request would never return.
		String noisy = "#!/bin/bash\nyes 'warning: no answer' | head -n 20000 >&2\n";
		try {
			Files.writeString(check, noisy + "echo 'time sync: ok'\n");
			Files.writeString(ready, noisy + "mkdir -p " + MIDDLEWARE.getParent() + "\necho ok > " + MIDDLEWARE + "\n");
			// The preemptive timeout runs the calls on another thread, so a hang fails this test
			// instead of stalling the suite.
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
				// Only stdout lines reach data; none of the stderr noise may appear.
				assertEquals("[\"time sync: ok\"]", decrypt(get("/servercheckult", "ulttimesync").getString("data")));
				assertEquals("200", getRaw("/servergenerate").getString("code"));
			});
		} finally {
			Files.write(check, checkSh);
			Files.write(ready, readySh);
		}
	}

	@Test
	void scanPatchUltChecksTheConfiguredHomeAgainstTheLibrary() throws Exception {
		String nchome = configured();
		JSONObject json = JSONObject.parseObject(decrypt(get("/scanpatchult").getString("data")));
		assertNotNull(json.getString("spVersion"));
		assertEquals(PropertiesUtils.getValueByKey("config/spult.properties", "version"), json.getString("spVersion"));
		JSONObject home = json.getJSONArray("homes").stream().map(JSONObject.class::cast)
				.filter(h -> nchome.equals(h.getString("nchome"))).findFirst().orElseThrow();
		assertEquals("6.5", home.getString("version"));
		assertEquals(1, home.getIntValue("installed"));
		assertEquals("[\"hotwebs/nccloud/resources/uap/index.js\"]",
				home.getJSONArray("patches").getJSONObject(1).getString("unmatched"));
	}
}
