package nc.cloudinspect.server.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import nc.cloudinspect.server.ServerTestSupport;
import nc.cloudinspect.server.service.SystemCheckService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InspectControllerTest extends ServerTestSupport {

	@BeforeAll
	static void start() throws Exception {
		startServer();
	}

	@Test
	void serverCheckFindsTheNcServerJvmAndDataSource() throws Exception {
		String nchome = copyNchome();
		// NC服务的JDK目录名带括号
		Path bin = Files.createDirectories(Files.createTempDirectory("jdk").resolve("jdk(17)/bin"));
		// The link keeps the real JDK but places it under a directory name with parentheses.
		Files.createSymbolicLink(bin.resolve("java"), Path.of(ProcessHandle.current().info().command().orElseThrow()));
		Process nc = startNcServer(bin.resolve("java").toString(), nchome, freePort());
		try {
			JSONObject check = JSONObject.parseObject(decrypt(get("/servercheck", "design", nchome).getString("data")));
			// 64M comes from the -Xmx64m in startNcServer.
			assertEquals("64M", check.getString("jvm_xmx"));
			assertTrue(check.getString("jdk_version").startsWith(System.getProperty("java.version")));
			assertEquals("50", check.getString("max_con"));
			assertEquals("1", check.getString("min_con"));
			assertEquals("6.5", check.getString("app_version"));
			assertEquals(1, check.getIntValue("server_number"));
		} finally {
			nc.destroy();
		}
		// A product directory that does not exist yields code 500.
		assertEquals("500", get("/servercheck", "design", nchome + "/none").getString("code"));
	}

	@Test
	void aCheckScriptWritingMuchToStderrDoesNotHang() throws Exception {
		Path script = Files.createTempFile("check", ".sh");
		// Around 20000 stderr lines far exceed a pipe buffer. The script finishes only if testing
		// reads stderr while it runs.
		Files.writeString(script, "#!/bin/bash\nyes 'warning: no answer' | head -n 20000 >&2\necho checked\n");
		script.toFile().setExecutable(true);
		// The preemptive timeout aborts the call, so a hang fails the test instead of blocking the
		// run.
		assertEquals("checked\n", assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new SystemCheckService().testing(script.toString(), "")));
	}

	@Test
	void netTestStreamsTheDownloadFile() throws Exception {
		HttpResponse<byte[]> resp = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/nettest")).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("application/octet-stream;charset=utf-8", resp.headers().firstValue("Content-Type").orElse(""));
		assertArrayEquals(Files.readAllBytes(Path.of("resources/download/nettest.download")), resp.body());
	}
}
