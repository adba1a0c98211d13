package nc.cloudinspect.server.configui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import nc.cloudinspect.server.ServerTestSupport;
import nc.cloudinspect.server.ump.server.config.ConfigureParserUtils;
import nc.cloudinspect.server.ump.server.config.Server;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.PropertiesUtils;
import nc.cloudinspect.server.vo.ConstantVO;

import org.junit.jupiter.api.Test;

class SilentConfigMainTest extends ServerTestSupport {

	@Test
	void oneRunConfiguresPortNchomeAndFlagsThenTheServerListsIt() throws Exception {
		startServer();
		String nchome = copyNchome();
		// nchome gets a trailing slash here, but the assertion below expects it listed without
		// one. Keys 3, 4 and 5 set ismaster, isprod and propSource.
		SilentConfigMain.main(new String[] { "{\"1\":\"18235\",\"2\":\"" + nchome + "/\",\"3\":\"false\",\"4\":\"true\",\"5\":\"1\"}" });
		assertEquals("18235", PropertiesUtils.getValueByKey(ConstantVO.APP_FILE_PATH, "server.port"));
		String configDir = ConstantVO.UMPREPO + FileUtils.getConfigFilePath(nchome);
		assertEquals("1", PropertiesUtils.getValueByKey(configDir + ConstantVO.SETTING_PROP, "propSource"));
		Server server = new ConfigureParserUtils(configDir + ConstantVO.SERVER_CONFIG).LoadBeanFromXml(Server.class, null);
		assertEquals("false", server.getIsmaster());
		assertEquals("true", server.getIsprod());
		// 服务端列出该产品目录（非集群时主节点由服务端改回true）
		JSONObject config = JSONObject.parseObject(decrypt(get("/serverconfig", "~", "127.0.0.1", nchome).getString("data")))
				.getJSONArray("configs").getJSONObject(0);
		assertEquals(nchome, config.getString("nchome"));
		assertEquals("true", config.getString("isProd"));
	}

	@Test
	void aBadPortOrNchomeEndsWithItsMessageAndConfiguresNothing() throws Exception {
		String notNC = copyNchome();
		// Without prop.xml the copy still exists and is absolute, so it reaches the last check:
		// not a product install.
		Files.delete(Path.of(notNC, "ierp", "bin", "prop.xml"));
		String[][] cases = {
				{ "{\"1\":\"70000\",\"2\":\"" + notNC + "\"}", "配置信息中的服务端口【70000】不可用！" },
				{ "{\"2\":\"" + notNC + "/none\"}", "配置信息中的产品目录【" + notNC + "/none】不存在！" },
				{ "{\"2\":\"stubs/nchome\"}", "配置信息中的产品目录【stubs/nchome】不是绝对路径！" },
				{ "{\"2\":\"" + notNC + "\"}", "配置信息中的产品目录【" + notNC + "】不是标准产品的安装目录" } };
		for (String[] c : cases) {
			// The log file is shared and grows across tests, so only text written during this run
			// is checked.
			String before = log();
			SilentConfigMain.main(new String[] { c[0] });
			assertTrue(log().substring(before.length()).contains(c[1]), c[1]);
		}
		// None of the rejected runs may create a config directory for notNC.
		assertFalse(new File(ConstantVO.UMPREPO + FileUtils.getConfigFilePath(notNC)).exists());
	}

	private static String log() throws Exception {
		Path log = Path.of("logs/cloudInspectServer-log.log");
		return Files.exists(log) ? Files.readString(log) : "";
	}
}
