package nc.cloudinspect.server.controller.ump;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import nc.cloudinspect.server.ServerTestSupport;
import nc.cloudinspect.server.ump.encrypt.CryptHelper;
import nc.cloudinspect.server.ump.patchmng.util.CompressFileDataUtil;
import nc.cloudinspect.server.ump.vo.BackUpVO;
import nc.cloudinspect.server.ump.vo.PatchFileVO;
import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.server.utils.Md5ToolUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 补丁备份、安装、回滚，补丁记录，合并补丁关系，巡检结果表（PatchFileController、PatchDataBaseController）
 */
class PatchManagementTest extends ServerTestSupport {

	/**
	 * The sample nchome already has this file. Each patch overwrites it with its own name, so its
	 * content shows which patch is installed.
	 */
	static final String PROPS = "modules/uap/classes/nc/uap/sample/sample.properties";

	@BeforeAll
	static void start() throws Exception {
		startServer();
	}

	@Test
	void backupInstallPullAndRollbackLeaveNchomeAsItWas() throws Exception {
		String nc = configured();
		Map<String, String> before = snapshot(nc);
		// Arguments alternate name and content. The zip holds a replaced file, a new class and a
		// file under "replacement/" that is installed without that prefix. It also holds
		// fileTime.xml, which sets that file's time, and four files that must not be installed.
		byte[] zip = zip(PROPS, "sample.key=p1", "modules/uap/classes/New.class", "NEW", "replacement/hotwebs/nccloud/resources/uap/index.js", "js",
				"fileTime.xml", "<timeDesc><fileTime filename=\"hotwebs/nccloud/resources/uap/index.js\" modifyTime=\"2024-01-02 03:04:05\"/></timeDesc>",
				"PatchDesc.xml", "desc", "META-INF/MANIFEST.MF", "m", "readme.doc", "d");
		// An empty object means no earlier backup stands in the way.
		assertEquals("{}", decrypt(get("/file/beforeBackupCheck", nc, "127.0.0.1").getString("data")));
		// The first backup gets indexNum 1. The trailing argument names a file the install
		// deletes.
		assertEquals("{\"backinfo\":{\"indexNum\":1}}", backupAndInstall(nc, "p1", zip, "modules/riart/doc/readme.txt"));
		assertEquals("sample.key=p1", Files.readString(Path.of(nc, PROPS)));
		assertFalse(new File(nc, "modules/riart/doc/readme.txt").exists());
		// Timestamp.valueOf reads the time in the default zone, as the expected modification time.
		assertEquals(java.sql.Timestamp.valueOf("2024-01-02 03:04:05").getTime(), new File(nc, "hotwebs/nccloud/resources/uap/index.js").lastModified());
		// 过滤规则：补丁描述、清单、时间文件、文档不装入nchome
		assertTrue(Stream.of("PatchDesc.xml", "META-INF", "fileTime.xml", "readme.doc").noneMatch(f -> new File(nc, f).exists()));

		JSONObject check = postJson("/file/checkRollBack", Map.of("clientPubKey", publicKey(), "nchome", nc, "serverip", "127.0.0.1", "patchpks", List.of("p1")));
		assertTrue(JSONObject.parseObject(decrypt(check.getString("data"))).keySet().containsAll(List.of("index", "/patchmng/backup/p1.zip")));
		// A non-source pull, once decrypted, returns the uploaded zip byte for byte.
		assertArrayEquals(zip, new CryptHelper().decryptByte(pull(nc, "p1", false)).getFilebyte());
		List<String> sources = entries(zip);
		sources.remove("modules/uap/classes/New.class");
		// A source pull lists the same entries in the same order, minus New.class.
		assertEquals(sources, entries(pull(nc, "p1", true)));

		assertEquals("200", postJson("/file/rollbackByPatchs", rpatch(nc, "p1")).getString("code"));
		assertEquals("200", postJson("/file/deleteSnapshotFile", rpatch(nc, "p1")).getString("code"));
		// After rollback every file outside ump has its old md5 and time bucket again, and the
		// deleted readme.txt is back.
		assertEquals(before, snapshot(nc));
		// Status 2 marks the record as rolled back.
		assertEquals(2, record(nc, "p1").getIntValue("patchstatus"));
	}

	@Test
	void backupOfManyFilesRecordsTheMd5OfItsWholeDescription() throws Exception {
		String nc = configured();
		List<String> files = new ArrayList<String>();
		java.util.Random random = new java.util.Random(1);
		// Seed 1 makes the names repeatable. 600 random bits give up to 117 base-36 characters.
		// Names alternate with contents "0" to "999", making patchBackInfo.xml large enough that a
		// hash of only part of it would not match.
		for (int i = 0; i < 1000; i++) {
			files.add("modules/uap/many/" + new java.math.BigInteger(600, random).toString(36) + ".txt");
			files.add(String.valueOf(i));
		}
		backup(nc, "many", zip(files.toArray(new String[0])));
		try (java.util.zip.ZipFile backup = new java.util.zip.ZipFile(nc + "/ump/patchmng/backup/many.zip")) {
			String md5 = new Md5ToolUtils().hexString(backup.getInputStream(backup.getEntry("patchBackInfo.xml")).readAllBytes());
			// ISO-8859-1 maps every byte to a character, so the md5 file can be searched whatever
			// bytes surround the hash.
			assertTrue(new String(Files.readAllBytes(Path.of(nc, "ump/lib/md5")), StandardCharsets.ISO_8859_1).contains(md5));
		}
	}

	@Test
	void fileAddedToAPatchZipReplacesTheEntryOfItsPath() throws Exception {
		byte[] patch = new CompressFileDataUtil().zipPatchFile(zip("PatchDesc.xml", "d", PROPS, "old"), "new".getBytes(StandardCharsets.UTF_8), PROPS);
		// The replaced entry keeps its place and appears once.
		assertEquals(List.of("PatchDesc.xml", PROPS), entries(patch));
	}

	@Test
	void backupsOfOnePatchAreOne() {
		BackUpVO a = new BackUpVO();
		a.setPatchId("p1");
		BackUpVO b = new BackUpVO();
		b.setPatchId("p1");
		// Backups are equal by patchId, and one without an id is not equal to one with.
		assertEquals(1, new java.util.HashSet<BackUpVO>(List.of(a, b)).size());
		assertFalse(new BackUpVO().equals(a));
	}

	@Test
	void laterPatchOnTheSameFileIsReportedAndRollbackWhenInstallFails() throws Exception {
		String nc = configured();
		Map<String, String> before = snapshot(nc);
		backupAndInstall(nc, "p2", zip("replacement/" + PROPS, "p2"));
		// p3 changes the same file as p2 and gets index 2.
		assertEquals("{\"backinfo\":{\"indexNum\":2}}", backupAndInstall(nc, "p3", zip(PROPS, "p3", "modules/uap/lib/p3.jar", "3")));
		// 回滚p2须连同其后改过同一文件的p3
		assertEquals("p2:1,p3:2", references(nc, "p2"));
		// Nothing later changed p3's files, so only p3 itself is listed.
		assertEquals("p3:2", references(nc, "p3"));
		// Rolling back the failed p3 brings back p2's content, not the original.
		assertEquals("200", postJson("/file/rollbackWhenInstallFail", rpatch(nc, "p3")).getString("code"));
		assertEquals("p2", Files.readString(Path.of(nc, PROPS)));
		postJson("/file/deleteSnapshotFile", rpatch(nc, "p3"));
		postJson("/file/rollbackByPatchs", rpatch(nc, "p2"));
		assertEquals(before, snapshot(nc));
	}

	@Test
	void recordsAreWrittenReadAndUpgraded() throws Exception {
		String nc = configured();
		PatchRecordVO old = patchRecord("old");
		// Without servicenum and projectpk the record needs upgrading. After /upgrade, "old" also
		// matches servicenum='SN01'.
		old.setServicenum(null);
		old.setProjectpk(null);
		postJson("/updatePatchRecord", Map.of("nchome", nc, "patchRecordVO", patchRecord("r1")));
		postJson("/updatePatchRecord", Map.of("nchome", nc, "patchRecordVO", old));
		assertEquals("CODE-r1", record(nc, "r1").getString("patchcode"));
		assertEquals("r1", JSONObject.parseObject(decrypt(get("/getPatchRecordByPatchCode", nc, "SN01", "CODE-r1").getString("data"))).getString("patchpk"));
		assertEquals("true", decrypt(get("/isNeedUpgrade", nc, "PRJ01").getString("data")));
		assertEquals("200", get("/upgrade", nc, "SN01", "PRJ01", "1.0").getString("code"));
		assertEquals("false", decrypt(get("/isNeedUpgrade", nc, "PRJ01").getString("data")));
		// The condition is appended to the server's query text, hence the leading space.
		assertEquals("[\"old\",\"r1\"]", decrypt(get("/getPatchRecordpks", nc, " and servicenum='SN01'", "5").getString("data")));
		assertEquals("2", decrypt(get("/getPatchRecordnums", nc, " and patchstatus=1").getString("data")));
		assertEquals("[\"PRJ01\"]", decrypt(get("/queryAllProjectPks", nc).getString("data")));
		// A statement that is not a query is refused with 500.
		assertEquals("500", get("/getPatchRecordBySQL", nc, "SN01", "delete from patchrecord").getString("code"));
		Map<String, Object> action = Map.of("patchpk", "r1", "servicenum", "SN01", "actiontype", "install", "actiontime", new Date());
		postJson("/insertPatchActionRecord", Map.of("nchome", nc, "patchActionRecordVO", action));
		// One row combines the record count, two, with the stored action type.
		assertEquals("2 install", row(nc, "select (select count(*) from patchrecord) || ' ' || actiontype r from patchactionrecord"));
	}

	@Test
	void renationsOfMergedPatches() throws Exception {
		String nc = configured();
		backup(nc, "p6", zip(PROPS, "p6"));
		Map<String, Object> dto = Map.of("clientPubKey", publicKey(), "nchome", nc, "renationVO", Map.of("selfpk", "merged", "otherpk", "p6"));
		postJson("/addRenation", dto);
		assertEquals("merged", JSONObject.parseObject(decrypt(get("/checkIsExistRenation", nc, "p6").getString("data"))).getString("selfpk"));
		// 合并补丁未备份时找被合并的补丁
		assertEquals("{\"number\":1,\"patchId\":\"p6\"}", decrypt(postJson("/findHadBackPatch", dto).getString("data")));
		String md5 = new Md5ToolUtils().hexString(Files.readAllBytes(Path.of(nc, "ump/lib/renation.xml")));
		assertTrue(decrypt(get("/generatorRenationxmlMd5", nc).getString("data")).contains(md5));
		assertEquals("200", getRaw("/deleteRenation?param1=" + aes(nc) + "&param2=" + aes("merged")).getString("code"));
		// Once the relation is deleted the lookup returns JSON null.
		assertEquals("null", decrypt(get("/checkIsExistRenation", nc, "p6").getString("data")));
	}

	@Test
	void inspectResultsAreSaved() throws Exception {
		String nc = configured();
		assertEquals("false", decrypt(get("/checkInspectTableExists", nc).getString("data")));
		// "--" with allHnum 2 and uninsHnum 1 is stored as 50, one host of two.
		JSONObject row = JSONObject.parseObject("{recordid:1,targetcode:'T1',resultvalue:'--',apptargetvalue:'{allHnum:2,uninsHnum:1}',patchlist:[{patchcode:'P1',extinfo:'x'}]}");
		postJson("/saveInspectDatas", Map.of("servicenum", "SN01", "nchome", nc, "existsFlag", false, "datas", List.of(row)));
		assertEquals("true", decrypt(get("/checkInspectTableExists", nc).getString("data")));
		// 结果值"--"按未装补丁数重算
		assertEquals("SN01 50 x", row(nc, "select r.servicenum || ' ' || r.resultvalue || ' ' || p.extinfo r from inspect_result r join inspect_result_patch p on p.resultid=r.resultid"));
		// 没有补丁的结果、空的结果数组不写空行
		postJson("/saveInspectDatas", Map.of("servicenum", "SN01", "nchome", nc, "existsFlag", true, "datas", List.of(JSONObject.parseObject("{recordid:2,targetcode:'T2'}"))));
		postJson("/saveInspectDatas", Map.of("servicenum", "SN01", "nchome", nc, "existsFlag", true, "datas", List.of()));
		// The result without patches adds a result row but no patch row, and the empty array adds
		// nothing: 2 results, 1 patch.
		assertEquals("2 1", row(nc, "select (select count(*) from inspect_result) || ' ' || (select count(*) from inspect_result_patch) r"));
	}

	/** nchome下（ump除外）每个文件的md5，时间精确到zip的2秒 */
	static Map<String, String> snapshot(String nc) throws Exception {
		// A sorted map keeps assertion diffs readable.
		Map<String, String> result = new TreeMap<String, String>();
		try (Stream<Path> files = Files.walk(Path.of(nc))) {
			for (Path p : (Iterable<Path>) files.filter(p -> !p.startsWith(Path.of(nc, "ump")))::iterator) {
				// Times are cut to 2-second buckets because zip stores them at that resolution.
				// Directories map to "" so an added or missing directory also shows.
				result.put(p.toString(), p.toFile().isFile() ? new Md5ToolUtils().hexString(Files.readAllBytes(p)) + "@" + p.toFile().lastModified() / 2000 : "");
			}
		}
		return result;
	}

	/**
	 * Arguments alternate entry name and content; an odd count throws.
	 */
	static byte[] zip(String... nameAndContent) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (int i = 0; i < nameAndContent.length; i += 2) {
				zip.putNextEntry(new ZipEntry(nameAndContent[i]));
				zip.write(nameAndContent[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return out.toByteArray();
	}

	static List<String> entries(byte[] zip) throws Exception {
		List<String> names = new ArrayList<String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				names.add(e.getName());
			}
		}
		return names;
	}

	static PatchRecordVO patchRecord(String pk) {
		PatchRecordVO record = new PatchRecordVO();
		record.setPatchpk(pk);
		record.setPatchcode("CODE-" + pk);
		record.setServicenum("SN01");
		record.setProjectpk("PRJ01");
		record.setPatchstatus(1);
		record.setInstalltime(new Date());
		return record;
	}

	/**
	 * String fields are AES-encrypted. The zip travels raw inside the PatchFileVO, whose upload
	 * file is named after the patch.
	 */
	static JSONObject patchBody(String nc, String pk, byte[] zip, String... delfiles) throws Exception {
		JSONObject json = new JSONObject();
		json.put("clientPubKey", aes(publicKey()));
		json.put("nchome", aes(nc));
		json.put("patchpk", aes(pk));
		PatchFileVO file = new PatchFileVO(zip);
		file.setUploadFile(new File(pk + ".zip"));
		json.put("patchFileVO", file);
		json.put("delfiles", new ArrayList<String>(List.of(delfiles)));
		json.put("record", patchRecord(pk));
		return json;
	}

	static JSONObject backup(String nc, String pk, byte[] zip, String... delfiles) throws Exception {
		return postObj("/file/backup", patchBody(nc, pk, zip, delfiles));
	}

	/** 备份并安装，返回备份结果 */
	static String backupAndInstall(String nc, String pk, byte[] zip, String... delfiles) throws Exception {
		// Install needs the backup made first and receives the same body.
		String backinfo = decrypt(backup(nc, pk, zip, delfiles).getString("data"));
		assertEquals("200", postObj("/file/installpatch", patchBody(nc, pk, zip, delfiles)).getString("code"));
		return backinfo;
	}

	static String references(String nc, String pk) throws Exception {
		StringBuilder result = new StringBuilder();
		for (Object o : JSONArray.parseArray(decrypt(get("/file/checkPatchReference", nc, pk).getString("data")))) {
			// Formats the references as "pk:indexNum" joined by commas, in server order.
			result.append(result.length() > 0 ? "," : "").append(((JSONObject) o).getString("patchpk")).append(':').append(((JSONObject) o).getString("indexNum"));
		}
		return result.toString();
	}

	/** /getPatchRecordBySQL 唯一一行的r列 */
	static String row(String nc, String sql) throws Exception {
		JSONArray rows = JSONArray.parseArray(decrypt(get("/getPatchRecordBySQL", nc, "SN01", sql).getString("data")));
		assertEquals(1, rows.size());
		return rows.getJSONObject(0).getString("r");
	}

	static JSONObject record(String nc, String pk) throws Exception {
		return JSONObject.parseObject(decrypt(get("/getPatchRecordByPatchPK", nc, "SN01", pk).getString("data")));
	}

	static Map<String, Object> rpatch(String nc, String pk) {
		return Map.of("nchome", nc, "rpatchVO", Map.of("patchpk", pk, "servicenum", "SN01", "operatetime", new Date()));
	}

	static byte[] pull(String nc, String pk, boolean sourceCode) throws Exception {
		String query = "/file/pullPatch?param1=" + aes(nc) + "&param2=" + sourceCode + "&param3=" + aes(pk);
		byte[] body = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + query)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body))) {
			return (byte[]) ((JSONObject) in.readObject()).get("data");
		}
	}

	static JSONObject postJson(String path, Map<String, ?> body) throws Exception {
		// The JSON text is AES-encrypted and sent as the raw body.
		return send(path, HttpRequest.BodyPublishers.ofString(aes(JSONObject.toJSONString(body))));
	}

	/**
	 * These endpoints take a Java-serialized JSONObject as the body.
	 */
	static JSONObject postObj(String path, JSONObject body) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ObjectOutputStream o = new ObjectOutputStream(out)) {
			o.writeObject(body);
		}
		return send(path, HttpRequest.BodyPublishers.ofByteArray(out.toByteArray()));
	}

	static JSONObject send(String path, HttpRequest.BodyPublisher body) throws Exception {
		HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).header("Content-Type", "application/octet-stream").POST(body).build();
		return JSONObject.parseObject(HTTP.send(req, HttpResponse.BodyHandlers.ofString()).body());
	}

	@Test
	void installWritesAndDeletesNothingOutsideNchome() throws Exception {
		String nc = configured();
		// A sibling of nchome, reached from inside it as "../<name>".
		Path outside = Path.of(nc + ".txt");
		Files.writeString(outside, "keep");
		String name = "../" + outside.getFileName();
		// An entry escaping nchome and a delete path escaping it are both refused. The outside
		// file keeps its content.
		assertEquals("500", postObj("/file/installpatch", patchBody(nc, "p7", zip(name, "x"))).getString("code"));
		assertEquals("500", postObj("/file/installpatch", patchBody(nc, "p8", zip(PROPS, "p8"), name)).getString("code"));
		assertEquals("keep", Files.readString(outside));
	}

	@Test
	void recordWithAQuoteInItsKeyAndCodeIsFound() throws Exception {
		String nc = configured();
		postJson("/updatePatchRecord", Map.of("nchome", nc, "patchRecordVO", patchRecord("q'1")));
		// A quote in the key or code must not break storing or lookup.
		assertEquals("CODE-q'1", record(nc, "q'1").getString("patchcode"));
		assertEquals("q'1", JSONObject.parseObject(decrypt(get("/getPatchRecordByPatchCode", nc, "SN01", "CODE-q'1").getString("data"))).getString("patchpk"));
	}

	@Test
	void rollbackWhenInstallFailsWithoutBackupIsRefused() throws Exception {
		String nc = configured();
		postJson("/updatePatchRecord", Map.of("nchome", nc, "patchRecordVO", patchRecord("p9")));
		// With no backup the rollback is refused and the status stays 1.
		assertEquals("500", postJson("/file/rollbackWhenInstallFail", rpatch(nc, "p9")).getString("code"));
		assertEquals(1, record(nc, "p9").getIntValue("patchstatus"));
	}

	@Test
	void clientStatementCannotSwitchTheJournalMode() throws Exception {
		String nc = configured();
		assertEquals("500", get("/getPatchRecordBySQL", nc, "SN01", "PRAGMA journal_mode=WAL").getString("code"));
		assertEquals("delete", row(nc, "select journal_mode r from pragma_journal_mode"));
	}
}
