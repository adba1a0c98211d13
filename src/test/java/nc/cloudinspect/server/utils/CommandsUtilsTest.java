package nc.cloudinspect.server.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import nc.cloudinspect.server.vo.ConstantVO;

import org.junit.jupiter.api.Test;

/**
 * 配置界面检测端口、启停服务所依据的规则（不需要屏幕）
 */
class CommandsUtilsTest {

	@Test
	void aBusyPortIsFoundWithTheListeningPid() throws Exception {
		int port;
		// Port 0 lets the OS pick a free port, so the test never collides with a service already
		// running on this machine.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
			assertTrue(CommandsUtils.isPortUsing(null, port));
			assertEquals(String.valueOf(ProcessHandle.current().pid()), CommandsUtils.getPidByPort(String.valueOf(port)));
		}
		// Once the socket is closed the same port must read as free again.
		assertFalse(CommandsUtils.isPortUsing(null, port));
	}

	@Test
	void runningMeansALiveProcessInAppPidOtherThanTheWindow() throws Exception {
		Path pidFile = Path.of(ConstantVO.PID_FILE_PATH);
		// The test overwrites the shared pid file, so its earlier contents are kept here and
		// restored in finally, or the file is deleted if it did not exist.
		String saved = Files.exists(pidFile) ? Files.readString(pidFile) : null;
		Process server = new ProcessBuilder("sleep", "60").start();
		try {
			Files.writeString(pidFile, String.valueOf(server.pid()));
			assertTrue(CommandsUtils.isRunning());
			CommandsUtils.closeProcess(server);
			server.waitFor();
			assertFalse(CommandsUtils.isRunning());
			// A live pid that is this JVM itself must not count as the server running.
			Files.writeString(pidFile, String.valueOf(ProcessHandle.current().pid()));
			assertFalse(CommandsUtils.isRunning());
		} finally {
			server.destroyForcibly();
			if (saved == null) {
				Files.delete(pidFile);
			} else {
				Files.writeString(pidFile, saved);
			}
		}
	}
}
