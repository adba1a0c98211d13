/*
 * Exposes HTTP endpoints through which a client reads and writes patch records, patch relation
 * entries and inspection tables kept for a product install directory. Each GET handler receives
 * its query parameters as AES-256 ciphertext and decodes them with the shared key in
 * CloudInspectServerStartup.AES256Key. It then checks that the decoded install directory exists
 * and delegates to PatchService, or to PatchRecordDAO for the upgrade check. POST handlers receive
 * one encrypted JSON body and map it onto a DTO with fastjson. Replies that carry data are
 * RSA-encrypted with a public key the client sent in the same request, and every handler catches
 * exceptions itself, answering with a JSON string whose code is "200" or "500".
 */
package nc.cloudinspect.server.controller.ump;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.server.CloudInspectServerStartup;
import nc.cloudinspect.server.dto.InspectDataDto;
import nc.cloudinspect.server.dto.PatchActionRecordDto;
import nc.cloudinspect.server.dto.PatchRecordDto;
import nc.cloudinspect.server.dto.RenationDto;
import nc.cloudinspect.server.inspect.vo.InspectResultPatchVO;
import nc.cloudinspect.server.inspect.vo.InspectResultVO;
import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.service.ump.PatchService;
import nc.cloudinspect.server.ump.patchmng.backinfo.PatchVO;
import nc.cloudinspect.server.ump.patchmng.backinfo.RenationVO;
import nc.cloudinspect.server.ump.patchmng.server.PatchRecordDAO;
import nc.cloudinspect.server.ump.vo.FileMd5;
import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.server.utils.AES256Utils;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.RSAUtils;
import nc.cloudinspect.server.utils.StringUtils;
import nc.cloudinspect.server.vo.ConstantVO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Holds no mutable state of its own apart from the injected service, so concurrent requests share
 * nothing here; each call builds its own response object and, in isNeedUpgrade, its own DAO.
 */
@RestController
public class PatchDataBaseController {
	
	/**
	 * Injected by Spring and used by every handler except isNeedUpgrade, which builds its own
	 * PatchRecordDAO.
	 */
	@Autowired
	private PatchService patchService;
	
	/**
	 * Answers whether the install at nchome needs an upgrade for the given project. The three
	 * parameters are decoded in order, and a failure in any decode lands in the catch, which
	 * returns code 500 with the exception message and no data.
	 */
	@GetMapping(value = "/isNeedUpgrade")
	public String isNeedUpgrade(
			@RequestParam(value = "param1", required = true) String clientPubKey, 
			@RequestParam(value = "param2", required = true) String nchome,
			@RequestParam(value = "param3", required = true) String projectpk) {
		JSONObject resp = new JSONObject();
		try {
			// The client's public key is decoded first because the successful reply in this
			// handler is encrypted with it.
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			// The decoded path goes through StringUtils.filter before any file access, and the
			// filtered value is the one echoed in the error message.
			nchome = StringUtils.filter(nchome);
			projectpk = AES256Utils.aesDecodeStr(projectpk, CloudInspectServerStartup.AES256Key);
			// Only an existing directory passes; a missing path and a plain file both take the
			// else branch.
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				// No separator is inserted here, so the resulting path depends on how nchome ends
				// and how ConstantVO.UMPOLD begins.
				String umphome = nchome + ConstantVO.UMPOLD;
				PatchRecordDAO dao = new PatchRecordDAO();
				boolean needUpgrade = dao.isNeedUpgrade(projectpk, nchome, umphome);
				/** 返回结果时 进行RSA加密 */
				resp.put("code", "200");
				// The boolean travels as the text "true" or "false", encrypted so only the caller
				// holding the matching private key can read it.
				resp.put("data", RSAUtils.encryptedDataOnJava(String.valueOf(needUpgrade), clientPubKey));
			} else {
				resp.put("code", "500");
				// The 500 reply names the rejected directory so the client can see which path
				// failed the check.
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}
	
	
	/**
	 * The POST body is one AES ciphertext of a JSON PatchActionRecordDto. The reply carries only a
	 * status code, so no client key is involved.
	 */
	@RequestMapping(value = "/insertPatchActionRecord", method = RequestMethod.POST)
	public String insertPatchActionRecord(@RequestBody String dataEnc) {
		JSONObject resp = new JSONObject();
		// A null body skips decryption and returns a fixed illegal-parameter message with code
		// 500.
		if(dataEnc == null){
			resp.put("code", "500");
			resp.put("message", "非法参数！");
		}else{
			try {
				// A decryption or parse failure falls into the catch and returns 500 with the
				// exception message.
				String data = AES256Utils.aesDecodeStr(dataEnc, CloudInspectServerStartup.AES256Key);
				PatchActionRecordDto dto = JSONObject.parseObject(data, PatchActionRecordDto.class);
				// No install-directory check is made in this handler; any validation of the DTO is
				// left to patchService.
				this.patchService.insertPatchActionRecord(dto);
				resp.put("code", "200");
			} catch(Exception e) {
				Logger.error(getClass(), e.getMessage(), e);
				resp.put("code", "500");
				resp.put("message", e.getMessage());
			}
		}
		return resp.toJSONString();
	}
	
	
	/**
	 * Runs the upgrade for one project and version at nchome. A successful reply holds only code
	 * 200, with no data field.
	 */
	@RequestMapping(value = "/upgrade", method = RequestMethod.GET)
	public String upgrade(
			@RequestParam(value = "param1", required = true) String clientPubKey, 
			@RequestParam(value = "param2", required = true) String nchome,
			@RequestParam(value = "param3", required = true) String servicenum,
			@RequestParam(value = "param4", required = true) String projectpk, 
			@RequestParam(value = "param5", required = true) String version) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			servicenum = AES256Utils.aesDecodeStr(servicenum, CloudInspectServerStartup.AES256Key);
			projectpk = AES256Utils.aesDecodeStr(projectpk, CloudInspectServerStartup.AES256Key);
			version = AES256Utils.aesDecodeStr(version, CloudInspectServerStartup.AES256Key);
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				// The service takes (nchome, servicenum, projectpk, version), an order that
				// differs from the request's param2..param5 numbering.
				this.patchService.upgrade(nchome, servicenum, projectpk, version);
				resp.put("code", "200");
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}
	
	
	/**
	 * Returns patch record keys chosen by a client-supplied filter and limit. Both arrive as
	 * decoded text and are handed to the service without being parsed in this handler.
	 */
	@RequestMapping(value = "/getPatchRecordpks", method = RequestMethod.GET)
	public String getPatchRecordpks(
			/** 客户端Rsa公钥 */
			@RequestParam(value = "param1", required = true) String clientPubKey, 
			@RequestParam(value = "param2", required = true) String nchome,
			@RequestParam(value = "param3", required = true) String where, 
			@RequestParam(value = "param4", required = true) String limit) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			where = AES256Utils.aesDecodeStr(where, CloudInspectServerStartup.AES256Key);
			// limit stays a string here, so a non-numeric value is not rejected at this point.
			limit = AES256Utils.aesDecodeStr(limit, CloudInspectServerStartup.AES256Key);
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				List<String> pkList = this.patchService.getPatchRecordpks(where, limit, nchome);
				// The list is serialized to a JSON array string before RSA encryption; for
				// example, two keys become ["a","b"] and an empty list becomes [].
				resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(pkList), clientPubKey));
				resp.put("code", "200");
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}
	
	
	/**
	 * Looks up one patch record by its key within the given service number and returns it as
	 * encrypted JSON.
	 */
	@RequestMapping(value = "/getPatchRecordByPatchPK", method = RequestMethod.GET)
	public String getPatchRecordByPatchPK(
			/** 客户端Rsa公钥 */
			@RequestParam(value = "param1", required = true) String clientPubKey, 
			@RequestParam(value = "param2", required = true) String nchome,
			@RequestParam(value = "param3", required = true) String servicenum,
			@RequestParam(value = "param4", required = true) String patchpk) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			servicenum = AES256Utils.aesDecodeStr(servicenum, CloudInspectServerStartup.AES256Key);
			patchpk = AES256Utils.aesDecodeStr(patchpk, CloudInspectServerStartup.AES256Key);
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				// The service call takes (patchpk, servicenum, nchome), unlike
				// getPatchRecordByPatchCode, which takes (servicenum, nchome, patchCode). Mind the
				// order when editing either one.
				PatchRecordVO vo = this.patchService.getPatchRecordByPatchPK(patchpk, servicenum, nchome);
				// A null result serializes through fastjson to the text null, which is encrypted
				// and sent with code 200, so callers must inspect the decrypted data and not just
				// the code.
				resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(vo), clientPubKey));
				resp.put("code", "200");
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}
	
	
	/**
	 * Follows the same decode, check and encrypt flow as the key lookup, but selects the record by
	 * patch code.
	 */
	@RequestMapping(value = "/getPatchRecordByPatchCode", method = RequestMethod.GET)
	public String getPatchRecordByPatchCode(
			/** 客户端Rsa公钥 */
			@RequestParam(value = "param1", required = true) String clientPubKey, 
			@RequestParam(value = "param2", required = true) String nchome,
			@RequestParam(value = "param3", required = true) String servicenum,
			@RequestParam(value = "param4", required = true) String patchCode) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			servicenum = AES256Utils.aesDecodeStr(servicenum, CloudInspectServerStartup.AES256Key);
			patchCode = AES256Utils.aesDecodeStr(patchCode, CloudInspectServerStartup.AES256Key);
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				PatchRecordVO vo = this.patchService.getPatchRecordByPatchCode(servicenum, nchome, patchCode);
				resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(vo), clientPubKey));
				resp.put("code", "200");
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}	
	
	
	/**
	 * Counts patch records matching the decoded filter, the same kind of filter text that
	 * getPatchRecordpks accepts together with a limit.
	 */
	@RequestMapping(value = "/getPatchRecordnums", method = RequestMethod.GET)
	public String getPatchRecordnums(
			/** 客户端Rsa公钥 */
			@RequestParam(value = "param1", required = true) String clientPubKey, 
			@RequestParam(value = "param2", required = true) String nchome,
			@RequestParam(value = "param3", required = true) String where) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			where = AES256Utils.aesDecodeStr(where, CloudInspectServerStartup.AES256Key);
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				int num = this.patchService.getPatchRecordnums(where, nchome);
				// The count is sent as decimal text, so a count of 0 becomes "0" before
				// encryption.
				resp.put("data", RSAUtils.encryptedDataOnJava(String.valueOf(num), clientPubKey));
				resp.put("code", "200");
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}
	
	
	/**
	 * Uses the same encrypted-body pattern as insertPatchActionRecord, mapping the body onto
	 * PatchRecordDto and passing it to the service.
	 */
	@RequestMapping(value = "/updatePatchRecord", method = RequestMethod.POST)
	public String updatePatchRecord(@RequestBody String dataEnc) {
		JSONObject resp = new JSONObject();
		if(dataEnc == null){
			resp.put("code", "500");
			resp.put("message", "非法参数！");
		}else{
			try {
				String data = AES256Utils.aesDecodeStr(dataEnc, CloudInspectServerStartup.AES256Key);
				PatchRecordDto dto = JSONObject.parseObject(data, PatchRecordDto.class);
				this.patchService.updatePatchRecord(dto);
				resp.put("code", "200");
			} catch (Exception e) {
				Logger.error(getClass(), e.getMessage(), e);
				resp.put("code", "500");
				resp.put("message", e.getMessage());
			}
		}
		return resp.toJSONString();
	}
	
	
	/**
	 * Returns the project key list that patchService.queryAllProjectPks produces for nchome, as an
	 * encrypted JSON array.
	 */
	@RequestMapping(value = "/queryAllProjectPks", method = RequestMethod.GET)
	public String queryAllProjectPks(
			/** 客户端Rsa公钥 */
			@RequestParam(value = "param1", required = true) String clientPubKey,
			@RequestParam(value = "param2", required = true) String nchome) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				List<String> pkList = this.patchService.queryAllProjectPks(nchome);
				resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(pkList), clientPubKey));
				resp.put("code", "200");
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}
	
	
	/**
	 * This handler takes no client key, so its numbering starts with nchome at param1, unlike the
	 * other GET handlers. The reply carries only a status code.
	 */
	@RequestMapping(value = "/deleteRenation", method = RequestMethod.GET)
	public String deleteRenation(@RequestParam(value = "param1", required = true) String nchome,
			@RequestParam(value = "param2", required = true) String patchpk) {
		JSONObject resp = new JSONObject();
		try {
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			patchpk = AES256Utils.aesDecodeStr(patchpk, CloudInspectServerStartup.AES256Key);
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				this.patchService.deleteRenation(patchpk, nchome);
				resp.put("code", "200");
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}

	/**
	 * Decrypts a RenationDto from the body and passes it to the service; the same DTO type also
	 * drives findHadBackPatch.
	 */
	@RequestMapping(value = "/addRenation", method = RequestMethod.POST)
	public String addRenation(@RequestBody String dataEnc) {
		JSONObject resp = new JSONObject();
		if(dataEnc == null){
			resp.put("code", "500");
			resp.put("message", "非法参数！");
		}else{
			try {
				String data = AES256Utils.aesDecodeStr(dataEnc, CloudInspectServerStartup.AES256Key);
				RenationDto dto = JSONObject.parseObject(data, RenationDto.class);
				this.patchService.addRenation(dto);
				resp.put("code", "200");
			} catch (Exception e) {
				Logger.error(getClass(), e.getMessage(), e);
				resp.put("code", "500");
				resp.put("message", e.getMessage());
			}
		}
		return resp.toJSONString();
	}
	
	
	/**
	 * Reads data but takes POST, because its query, including the client's RSA public key, arrives
	 * inside the encrypted RenationDto body rather than as query parameters.
	 */
	@RequestMapping(value = "/findHadBackPatch", method = RequestMethod.POST)
	public String findHadBackPatch(@RequestBody String dataEnc) {
		JSONObject resp = new JSONObject();
		if(dataEnc == null){
			resp.put("code", "500");
			resp.put("message", "非法参数！");
		}else{
			try {
				String data = AES256Utils.aesDecodeStr(dataEnc, CloudInspectServerStartup.AES256Key);
				RenationDto dto = JSONObject.parseObject(data, RenationDto.class);
				PatchVO patchvo = this.patchService.findHadBackPatch(dto);
				// The reply is encrypted with the key read from the decoded body, not with a
				// separately decoded parameter.
				resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(patchvo), dto.getClientPubKey()));
				resp.put("code", "200");
			} catch (Exception e) {
				Logger.error(getClass(), e.getMessage(), e);
				resp.put("code", "500");
				resp.put("message", e.getMessage());
			}
		}
		return resp.toJSONString();
	}

	
	/**
	 * Returns the map built by patchService.generatorRenationxmlMd5 for nchome, with string keys
	 * and FileMd5 values, serialized as an encrypted JSON object.
	 */
	@RequestMapping(value = "/generatorRenationxmlMd5", method = RequestMethod.GET)
	public String generatorRenationxmlMd5(
			/** 客户端Rsa公钥 */
			@RequestParam(value = "param1", required = true) String clientPubKey,
			@RequestParam(value = "param2", required = true) String nchome) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				Map<String, FileMd5> map = this.patchService.generatorRenationxmlMd5(nchome);
				resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(map), clientPubKey));
				resp.put("code", "200");
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}
	
	
	/**
	 * Returns the RenationVO the service finds for patchpk. A null result is sent as the encrypted
	 * text null with code 200, so absence shows only in the decrypted data.
	 */
	@RequestMapping(value = "/checkIsExistRenation", method = RequestMethod.GET)
	public String checkIsExistRenation(
			/** 客户端Rsa公钥 */
			@RequestParam(value = "param1", required = true) String clientPubKey,
			@RequestParam(value = "param2", required = true) String nchome,
			@RequestParam(value = "param3", required = true) String patchpk) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			patchpk = AES256Utils.aesDecodeStr(patchpk, CloudInspectServerStartup.AES256Key);
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				RenationVO renation = this.patchService.checkIsExistRenation(patchpk, nchome);
				resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(renation), clientPubKey));
				resp.put("code", "200");
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}
	
	
	/**
	 * Passes the decoded sql text, together with servicenum and nchome, to the service and returns
	 * the JSONArray it produces, encrypted for the client.
	 */
	@RequestMapping(value = "/getPatchRecordBySQL", method = RequestMethod.GET)
	public String getPatchRecordBySQL(
			/** 客户端Rsa公钥 */
			@RequestParam(value = "param1", required = true) String clientPubKey,
			@RequestParam(value = "param2", required = true) String nchome,
			@RequestParam(value = "param3", required = true) String servicenum,
			@RequestParam(value = "param4", required = true) String sql) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			servicenum = AES256Utils.aesDecodeStr(servicenum, CloudInspectServerStartup.AES256Key);
			sql = AES256Utils.aesDecodeStr(sql, CloudInspectServerStartup.AES256Key);
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				JSONArray jsonArray = this.patchService.getPatchRecordBySQL(servicenum, nchome, sql);
				resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(jsonArray), clientPubKey));
				resp.put("code", "200");
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}
	
	
	/**
	 * Reports whether both inspection tables are ready for use. When only part of the set is
	 * present, it drops the tables so a later save can rebuild them from scratch.
	 */
	@RequestMapping(value = "/checkInspectTableExists", method = RequestMethod.GET)
	public String checkInspectTableExists(
			/** 客户端Rsa公钥 */
			@RequestParam(value = "param1", required = true) String clientPubKey,
			@RequestParam(value = "param2", required = true) String nchome) {
		JSONObject resp = new JSONObject();
		try {
			clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
			nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
			nchome = StringUtils.filter(nchome);
			File file = FileUtils.createFile(nchome);
			if (file.exists() && file.isDirectory()) {
				boolean resultTableExists = this.patchService.checkTableExists(nchome, InspectResultVO.TABLENAME);
				// The patch table counts as ready only if it exists and also has the EXTINFO
				// column. The column check runs only when the table exists.
				boolean patchTableReady = this.patchService.checkTableExists(nchome, InspectResultPatchVO.TABLENAME);
				if(patchTableReady){
					patchTableReady = this.patchService.checkColumnExist(nchome, InspectResultPatchVO.TABLENAME, InspectResultPatchVO.EXTINFO);
				}
				// If both are ready, the reply is true. If exactly one is ready, for example the
				// result table exists but the patch table lacks EXTINFO, the tables are dropped
				// and the reply is false. If neither exists, nothing is dropped and the reply is
				// false.
				if(resultTableExists && patchTableReady){
					resp.put("data", RSAUtils.encryptedDataOnJava(String.valueOf(true), clientPubKey));
					resp.put("code", "200");
				}else{
					if(resultTableExists || patchTableReady){
						// A failed drop is logged and swallowed, so the client still receives
						// false with code 200.
						try{
							this.patchService.dropInspectTables(nchome);
						}catch(Exception e){
							Logger.error(getClass(), e.getMessage(), e);
						}
					}
					resp.put("data", RSAUtils.encryptedDataOnJava(String.valueOf(false), clientPubKey));
					resp.put("code", "200");
				}
			} else {
				resp.put("code", "500");
				resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
			}
		} catch (Exception e) {
			Logger.error(getClass(), e.getMessage(), e);
			resp.put("code", "500");
			resp.put("message", e.getMessage());
		}
		return resp.toJSONString();
	}
	
	
	/**
	 * The method name differs from its mapped path, and clients call /saveInspectDatas. The whole
	 * body is one AES ciphertext, so the nchome inside the DTO arrives already decoded and is only
	 * filtered here.
	 */
	@RequestMapping(value = "/saveInspectDatas", method = RequestMethod.POST)
	public String initInspectDatas(@RequestBody String dataEnc) {
		JSONObject resp = new JSONObject();
		if(dataEnc == null){
			resp.put("code", "500");
			resp.put("message", "非法参数！");
		}else{
			try {
				String data = AES256Utils.aesDecodeStr(dataEnc, CloudInspectServerStartup.AES256Key);
				InspectDataDto dto = JSONObject.parseObject(data, InspectDataDto.class);
				String nchome = dto.getNchome();
				nchome = StringUtils.filter(nchome);
				File file = FileUtils.createFile(nchome);
				if (file.exists() && file.isDirectory()) {
					String servicenum = dto.getServicenum();
					JSONArray datas = dto.getDatas();
					// The client states through existsFlag whether the tables already exist: true
					// writes into them directly, false creates them first. An error on the true
					// path reaches the outer catch, and no tables are dropped.
					if(dto.isExistsFlag()){
						this.patchService.saveInspectDatas(servicenum, nchome, datas);
						resp.put("code", "200");
					}else{
						try {
							this.patchService.createInspectTables(nchome);
							this.patchService.saveInspectDatas(servicenum, nchome, datas);
							resp.put("code", "200");
						} catch (Exception e) {
							Logger.error(getClass(), e.getMessage(), e);
							try {
								this.patchService.dropInspectTables(nchome);
							}catch(Exception e1){
								Logger.error(getClass(), e1.getMessage(), e1);
							}
							resp.put("code", "500");
							resp.put("message", e.getMessage());
						}
					}
				} else {
					resp.put("code", "500");
					resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
				}
			} catch (Exception e) {
				// Catches decryption and JSON parsing failures as well as errors from the
				// existsFlag=true path and from the directory check.
				Logger.error(getClass(), e.getMessage(), e);
				resp.put("code", "500");
				resp.put("message", e.getMessage());
			}
		}
		return resp.toJSONString();
	}

}
