/*
 * Answers port and process questions for the server configuration screen. isPortUsing probes by
 * binding a socket, getPidByPort runs a platform command and scans its output, and isRunning
 * checks the recorded pid. The process started in getPidByPort is closed through closeProcess in a
 * finally block. Lookup failures are logged and reported as an empty or false result rather than
 * thrown.
 */
package nc.cloudinspect.server.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.vo.ConstantVO;

/**
 * <p>
 * @Description: 服务端图形化配置 - 端口、进程相关命令
 */
public class CommandsUtils {

	/**
	 * 端口是否已被占用：在本机地址上试绑定该端口，绑定失败即为占用
	 * @param host 本机地址，为空时为所有地址
	 * @param port 端口
	 * @return 是否占用
	 */
	public static boolean isPortUsing(String host, int port) {
		// A backlog of 1 is enough for a probe. The try-with-resources closes the socket at once,
		// so the port is released.
		try (ServerSocket socket = new ServerSocket(port, 1, host == null ? null : InetAddress.getByName(host))) {
			return false;
		} catch (IOException e) {
			// Any IOException counts as in use, including an unresolvable host.
			return true;
		}
	}

	/**
	 * 查询监听该端口的进程号（Windows：netstat -ano；其他：ss -ltnp）
	 * @param port 端口
	 * @return 进程号，未查到时为空串
	 */
	public static String getPidByPort(String port) {
		boolean isWin = OsTypeCheck.isWindows();
		// ss filters by source port itself, but netstat lists all TCP entries. So the Windows
		// pattern also requires the port to be followed by whitespace: for port 80 it matches :80
		// but not :8080.
		String[] cmd = isWin ? new String[] {"netstat", "-ano", "-p", "TCP"} : new String[] {"ss", "-ltnpH", "sport = :" + port};
		Pattern pattern = isWin ? Pattern.compile(":" + port + "\\s.*LISTENING\\s+(\\d+)") : Pattern.compile("pid=(\\d+)");
		Process p = null;
		try {
			p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					Matcher m = pattern.matcher(line);
					if (m.find()) {
						return m.group(1);
					}
				}
			}
		} catch (Exception e) {
			Logger.error(CommandsUtils.class, e.getMessage(), e);
		} finally {
			closeProcess(p);
		}
		return "";
	}

	/**
	 * 本安装目录的云巡检服务端是否在运行：config/app.pid 记录的进程存活，且不是当前进程（配置界面）
	 * @return 是否运行
	 */
	public static boolean isRunning() {
		File pidFile = new File(ConstantVO.PID_FILE_PATH);
		if (!pidFile.isFile()) {
			return false;
		}
		try {
			long pid = Long.parseLong(Files.readString(pidFile.toPath()).trim());
			// A pid with no live process gives an empty Optional, hence false. Unparsable file
			// content is caught below.
			return pid != ProcessHandle.current().pid() && ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
		} catch (Exception e) {
			Logger.error(CommandsUtils.class, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * 关闭进程的输入输出流并结束进程
	 * @param process 进程
	 */
	public static void closeProcess(Process process) {
		if (process == null) {
			return;
		}
		try {
			process.getOutputStream().close();
			process.getInputStream().close();
			process.getErrorStream().close();
		} catch (IOException e) {
			Logger.error(CommandsUtils.class, e.getMessage(), e);
		}
		FileUtils.destroyProcess(process);
	}
}
