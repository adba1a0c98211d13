package nc.cloudinspect.server.controller.ump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import nc.cloudinspect.server.ServerTestSupport;
import nc.cloudinspect.server.ump.filter.ConfilctExcludeFilter;
import nc.cloudinspect.server.ump.parser.LoaderConflictConf;
import nc.cloudinspect.server.ump.vo.PatchFileVO;
import nc.cloudinspect.server.utils.Md5ToolUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ConflictControllor的各扫描接口，以及它们依赖的文件格式与忽略文件过滤
 */
class ConflictControllorTest extends ServerTestSupport {

	static String nchome;
	static final String JAR = "modules/uap/lib/uapsample.jar";
	static final String KEY = "modules/uap/META-INF/module.xml";

	@BeforeAll
	static void setUp() throws Exception {
		startServer();
		nchome = UMPControllerTest.initHome(copyNchome());
	}

	/**
	 * Checks code 200, then decrypts and parses data as an object.
	 */
	static JSONObject data(JSONObject resp) throws Exception {
		return JSONObject.parseObject(UMPControllerTest.data(resp));
	}

	/** octet-stream接口：返回序列化的JSONObject */
	@SuppressWarnings("unchecked")
	static List<PatchFileVO> files(String path, String list) throws Exception {
		// Both query parameters are AES-encrypted. The response body is a Java-serialized
		// JSONObject rather than text, so it is read back with ObjectInputStream.
		HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path + "?param1="
				+ aes(nchome) + "&param2=" + aes(list))).build();
		byte[] body = HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray()).body();
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body))) {
			JSONObject resp = (JSONObject) in.readObject();
			assertEquals("200", resp.getString("code"));
			return (List<PatchFileVO>) resp.get("data");
		}
	}

	/**
	 * Hex md5 of a file in the copied nchome, compared with what the server reports.
	 */
	static String md5(String relative) throws Exception {
		return new Md5ToolUtils().hexString(Files.readAllBytes(Path.of(nchome, relative)));
	}

	@Test
	void getConflictFilesSkipsMissingAndOutside() throws Exception {
		// Of three entries only the jar comes back. The missing file is skipped, and
		// "../etc/passwd", which leaves nchome, is dropped without turning the status into an
		// error.
		List<PatchFileVO> files = files("/umpgetconflictfiles", "[\"" + JAR + "\",\"modules/none.jar\",\"../etc/passwd\"]");
		assertEquals(1, files.size());
		// Returned paths are relative to nchome with a leading "/", and the buffer holds the whole
		// file.
		assertEquals("/" + JAR, files.get(0).getFilepath());
		assertEquals(Files.size(Path.of(nchome, JAR)), files.get(0).getFileBuff().length);
	}

	@Test
	void getConflictFilesByKey() throws Exception {
		// The directory key "modules/uap" yields nothing; only the file key is returned.
		List<PatchFileVO> files = files("/umpgetconflictfilesbykey", "[\"" + KEY + "\",\"modules/uap\"]");
		assertEquals(List.of("/" + KEY), files.stream().map(PatchFileVO::getFilepath).toList());
	}

	@Test
	void getConflictFilePathByKey() throws Exception {
		JSONArray paths = JSONArray.parseArray(UMPControllerTest.data(get("/umpgetconflictfilepathbykey", nchome, "[\"" + KEY + "\"]")));
		assertEquals(List.of("/" + KEY), paths);
	}

	@Test
	void conflictDetecteUsesScannerFormats() throws Exception {
		JSONObject map = data(get("/umpconflictdetecte", nchome, "127.0.0.1", "[\"modules\",\"resources\"]"));
		assertEquals(md5(JAR), map.getJSONObject("/" + JAR).getString("md5"));
		assertTrue(map.containsKey("/resources/uap/config.xml"));
		// Files under modules/riart/doc are left out of the scan.
		assertFalse(map.containsKey("/modules/riart/doc/readme.txt"));
	}

	@Test
	void detecteConflictAddsPagesForSp() throws Exception {
		// Backslashes are doubled once for Java and once for JSON. The map keys keep the single
		// backslashes as sent.
		String paths = "[\"hotwebs\\\\portal\\\\index.html\",\"modules\\\\uap\\\\lib\\\\uapsample.jar\"]";
		JSONObject sp = data(get("/umpdetecteconflict", nchome, "127.0.0.1", "true", paths));
		assertEquals(md5("hotwebs/portal/index.html"), sp.getJSONObject("hotwebs\\portal\\index.html").getString("md5"));
		// With the flag "false" the html page is not added, so only one of the two paths remains.
		assertEquals(1, data(get("/umpdetecteconflict", nchome, "127.0.0.1", "false", paths)).size());
	}

	@Test
	void detecteConflictByKey() throws Exception {
		JSONObject map = data(get("/umpdetecteconflictbykey", nchome, "127.0.0.1", "[\"/" + KEY + "\"]"));
		assertEquals("module.xml", map.getJSONObject("/" + KEY).getString("filename"));
	}

	@Test
	void scanModule() throws Exception {
		// Module keys carry no leading "/", unlike file keys.
		assertEquals(Set.of("modules/uap", "modules/riart"), data(get("/umpscanmodule", nchome, "127.0.0.1")).keySet());
	}

	@Test
	void getCheckPaths() throws Exception {
		JSONArray paths = JSONArray.parseArray(UMPControllerTest.data(get("/umpgetcheckpaths", nchome)));
		assertTrue(paths.containsAll(List.of("modules/uap", "hotwebs/nccloud/resources/uap", "hotwebs/portal", "resources/uap")));
	}

	@Test
	void scanEnvScansTheNchome() throws Exception {
		JSONObject map = data(get("/umpscanenv", nchome, "127.0.0.1"));
		assertEquals(md5(JAR), map.getJSONObject("/" + JAR).getString("md5"));
		// Every key must fall under modules, hotwebs or resources; the failure message lists the
		// keys.
		assertTrue(map.keySet().stream().allMatch(k -> k.matches("/(modules|hotwebs|resources)/.*")), map.keySet().toString());
	}

	@Test
	void scanPathHonoursExclusions() throws Exception {
		Set<String> keys = data(get("/umpscanpath", nchome, "127.0.0.1", "resources")).keySet();
		// Only config.xml survives here; every other file under resources is excluded.
		assertEquals(Set.of("/resources/uap/config.xml"), keys);
	}

	@Test
	void excludeFilterMergesRepoAndInitEntries() throws Exception {
		// The new umphome holds only the repo exclusion file. local.properties and the report xml
		// are still rejected, which shows that repo and built-in entries are merged.
		Path umphome = Files.createTempDirectory("umphome");
		Files.writeString(umphome.resolve("ClusterConflictExclude.xml"),
				"<exfiles><excludefiles><exfile path=\"uap/config.xml\"/></excludefiles></exfiles>");
		ConfilctExcludeFilter filter = new ConfilctExcludeFilter(LoaderConflictConf.loadExcludeInfo("test", umphome.toString()));
		assertFalse(filter.accept(new File(nchome, "resources/uap/config.xml")));
		assertFalse(filter.accept(new File(nchome, "resources/uap/local.properties")));
		assertFalse(filter.accept(new File(nchome, "resources/uap/Yonyou_YonScan_report.xml")));
		assertTrue(filter.accept(new File(nchome, JAR)));
	}
}
