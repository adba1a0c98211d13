package nc.cloudinspect.server.controller.ump;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import nc.cloudinspect.server.ServerTestSupport;
import nc.cloudinspect.server.service.ump.UMPService;
import nc.cloudinspect.server.ump.filter.CompareMethodImpl;
import nc.cloudinspect.server.ump.vo.InstalledModuleVO;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.PropertiesUtils;
import nc.cloudinspect.server.vo.ConstantVO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * UMPController的各接口：示例产品目录stubs/nchome（单机，节点端口改为空闲端口）与stubs/cluster的集群配置
 */
class UMPControllerTest extends ServerTestSupport {

	static String nchome;
	static String nodePort;

	@BeforeAll
	static void setUp() throws Exception {
		startServer();
		// The node port in prop.xml is moved to a free port so a listener can be started without
		// clashing.
		nodePort = String.valueOf(freePort());
		nchome = initHome(copyNchome());
		Path prop = Path.of(nchome, "ierp", "bin", "prop.xml");
		Files.writeString(prop, Files.readString(prop).replace("18066", nodePort));
	}

	/** 与配置界面一样初始化UMPRepo/<nchome的md5>/ */
	static String initHome(String home) throws Exception {
		new UMPService().initUMPRepo(home, ConstantVO.UMPREPO + FileUtils.getConfigFilePath(home));
		return home;
	}

	static String repo(String home) {
		return ConstantVO.UMPREPO + FileUtils.getConfigFilePath(home);
	}

	static String data(JSONObject resp) throws Exception {
		assertEquals("200", resp.getString("code"), resp.getString("message"));
		// Data may be absent, in which case null is returned instead of decrypting.
		return resp.getString("data") == null ? null : decrypt(resp.getString("data"));
	}

	@Test
	void checkProductStoresTheClientValueOnce() throws Exception {
		assertEquals("true", data(get("/umpcheckproduct", nchome, "true")));
		// The second call with "false" still answers true: the first stored value is kept.
		assertEquals("true", data(get("/umpcheckproduct", nchome, "false")));
		assertTrue(Files.readString(Path.of(repo(nchome), "server.xml")).contains("<isprod>true</isprod>"));
	}

	@Test
	void modulesSortByVersion() {
		InstalledModuleVO older = new InstalledModuleVO();
		older.setCode("20");
		older.setVersion("6.3");
		InstalledModuleVO newer = new InstalledModuleVO();
		newer.setCode("10");
		newer.setVersion("6.5");
		InstalledModuleVO[] modules = { newer, older };
		Arrays.sort(modules, new CompareMethodImpl().new VersionCompare());
		// Order follows version, not code: "20" at 6.3 sorts before "10" at 6.5.
		assertArrayEquals(new InstalledModuleVO[] { older, newer }, modules);
	}

	@Test
	void checkMainServer() throws Exception {
		assertEquals("false", data(get("/umpcheckmainserver", nchome, "false")));
		assertTrue(Files.readString(Path.of(repo(nchome), "server.xml")).contains("<ismaster>false</ismaster>"));
	}

	@Test
	void checkSameMachineReadsBothIPs() throws Exception {
		assertEquals("true", data(get("/umpchecksamemachine", nchome, "127.0.0.1", "127.0.0.1")));
		assertEquals("false", data(get("/umpchecksamemachine", nchome, "127.0.0.1", "127.0.0.9")));
	}

	@Test
	void sameMachineByMachineMap() throws Exception {
		Files.writeString(Path.of(repo(nchome), "machineMap.xml"),
				"<machines><machine><ip value=\"127.0.0.8\"/><ip value=\"127.0.0.9\"/></machine></machines>");
		// Two different IPs count as one machine when machineMap.xml lists them under one machine.
		assertEquals("true", data(get("/umpchecksamemachine", nchome, "127.0.0.8", "127.0.0.9")));
	}

	@Test
	void getAllModules() throws Exception {
		JSONObject uap = JSONArray.parseArray(data(get("/umpgetallmodules", nchome))).getJSONObject(0);
		assertEquals("10", uap.getString("code"));
		assertEquals("6.5", uap.getString("version"));
	}

	@Test
	void getClusterNodesOfSingleServer() throws Exception {
		JSONArray nodes = JSONArray.parseArray(data(get("/umpgetclusternodes", nchome, "127.0.0.1")));
		assertEquals(1, nodes.size());
		assertEquals(nodePort, nodes.getJSONObject(0).getString("port"));
	}

	@Test
	void checkNCIsStartWithTheStandInRunningAndNot() throws Exception {
		// Null while nothing listens on the node port. Once the node runs, the message names ip
		// and port with a full-width colon.
		assertNull(data(get("/umpcheckncisstart", nchome, "127.0.0.1")));
		Process node = startNcServer(nchome, Integer.parseInt(nodePort));
		try {
			assertTrue(data(get("/umpcheckncisstart", nchome, "127.0.0.1")).contains("127.0.0.1：" + nodePort + ")是启动状态"));
		} finally {
			// The node process is destroyed even if the assertion fails.
			node.destroy();
		}
	}

	@Test
	void singleServerIsNoCluster() throws Exception {
		assertEquals("false", data(get("/umpiscluster", nchome)));
		assertEquals("false", data(get("/umpisvcluster", nchome, "127.0.0.1")));
	}

	@Test
	void getSetting() throws Exception {
		JSONObject setting = JSONObject.parseObject(data(get("/umpgetsetting", nchome)));
		assertEquals("0", setting.getString("propSource"));
		assertEquals("Y", setting.getString("needConflictDetect"));
	}

	@Test
	void checkProductPort() throws Exception {
		String q = "/checkproductport?param1=" + aes(nchome) + "&param2=" + aes("127.0.0.1") + "&param3=";
		assertEquals("200", getRaw(q + aes(nodePort)).getString("code"));
		JSONObject other = getRaw(q + aes("1"));
		assertEquals("500", other.getString("code"));
		// A wrong port is refused with 500, and the message names the configured port.
		assertTrue(other.getString("message").contains("【" + nodePort + "】"));
	}

	@Test
	void propSource1ReadsTheCopiedClusterProp() throws Exception {
		String home = initHome(copyNchome());
		Files.copy(Path.of("../../stubs/cluster/prop.xml"), Path.of(repo(home), "ierp", "bin", "prop.xml"),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// propSource 1 makes the server read the prop.xml copied into the repo. That file has
		// three nodes, the first a master and the third on 18072.
		PropertiesUtils.writeProperties(repo(home) + ConstantVO.SETTING_PROP, "propSource", "1");
		assertEquals("true", data(get("/umpiscluster", home)));
		assertEquals("true", data(get("/umpisvcluster", home, "127.0.0.1")));
		JSONArray nodes = JSONArray.parseArray(data(get("/umpgetclusternodes", home, "127.0.0.1")));
		assertEquals(3, nodes.size());
		assertTrue(nodes.getJSONObject(0).getBooleanValue("ismaster"));
		assertEquals("18072", nodes.getJSONObject(2).getString("port"));
	}

	@Test
	void missingNchomeIsRefused() throws Exception {
		// An unknown nchome is refused with 500 and a message naming the path.
		JSONObject resp = get("/umpiscluster", "/no/such/nchome");
		assertEquals("500", resp.getString("code"));
		assertTrue(resp.getString("message").contains("/no/such/nchome"));
	}

	@Test
	void serverConfigOfOneNchomeIgnoresAnEarlierOneWithoutVersion() throws Exception {
		String other = configured();
		String home = configured();
		Path history = Path.of(other, "ierp", "bin", ".installhistory.xml");
		Path aside = Path.of(other, "installhistory.xml");
		// With its install history moved aside the other home has no version. The configs for home
		// must still list home first, and the file is moved back afterwards.
		Files.move(history, aside);
		try {
			JSONObject config = JSONObject.parseObject(data(get("/serverconfig", "~", "127.0.0.1", home)));
			assertEquals(home, config.getJSONArray("configs").getJSONObject(0).getString("nchome"));
		} finally {
			Files.move(aside, history);
		}
	}
}
