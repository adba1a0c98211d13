/*
 * Exposes patch-management operations under /file: deleting snapshot files, rolling back, backing
 * up, installing, pre-checks and downloading a patch. Each handler decodes its encoded inputs with
 * AES256Utils and the shared CloudInspectServerStartup.AES256Key, hands the result to
 * PatchFileService, and reports back in a JSONObject whose "code" is "200" or "500", with
 * "message" or "data" added as needed. Any exception from decoding, parsing or the service is
 * logged and turned into code 500, so the caller reads failure from the body. Handlers given an
 * install directory check that it exists as a directory before any service call. Results for the
 * client go through RSAUtils with the client's public key.
 */
package nc.cloudinspect.server.controller.ump;

import com.alibaba.fastjson.JSONObject;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.server.CloudInspectServerStartup;
import nc.cloudinspect.server.dto.PatchFileDto;
import nc.cloudinspect.server.dto.PatchPksDto;
import nc.cloudinspect.server.dto.RPatchDto;
import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.service.ump.PatchFileService;
import nc.cloudinspect.server.ump.patchmng.backinfo.BackInfoVO;
import nc.cloudinspect.server.ump.vo.FileMd5;
import nc.cloudinspect.server.ump.vo.PatchFileVO;
import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.server.ump.vo.RPatchVO;
import nc.cloudinspect.server.utils.AES256Utils;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.RSAUtils;
import nc.cloudinspect.server.utils.StringUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 补丁文件控制器
 */
@RestController
@RequestMapping("/file")
public class PatchFileController {

    /**
     * Single service that does the real patch work. The controller only decodes input, validates
     * it and shapes the reply.
     */
    @Autowired
    private PatchFileService patchFileService;

    /**
     * The body is the whole AES-encoded JSON of an RPatchDto. A null body skips decoding and
     * returns code 500 with a fixed message.
     */
    @RequestMapping(value = "/deleteSnapshotFile", method = RequestMethod.POST)
    public String deleteSnapshotFile(@RequestBody String dataEnc) {
        JSONObject resp = new JSONObject();
        if(dataEnc == null) {
            resp.put("code", "500");
            resp.put("message", "非法参数！");
        } else {
            try {
                // Decoding comes before parsing because the body is ciphertext. A body that does
                // not decode with the shared key throws here and is reported as code 500.
                String data = AES256Utils.aesDecodeStr(dataEnc, CloudInspectServerStartup.AES256Key);
                // fastjson maps the decoded text onto RPatchDto. Fields the JSON lacks are left
                // unset rather than rejected, so the service must cope with them.
                RPatchDto dto = JSONObject.parseObject(data, RPatchDto.class);
                patchFileService.deleteSnapshotFile(dto);
                resp.put("code", "200");
            } catch (Exception e) {
                // The exception text is both logged and sent back as "message". A failure inside
                // the service reaches the client in its own words.
                Logger.error(this.getClass(), e.getMessage(), e);
                resp.put("code", "500");
                resp.put("message", e.getMessage());
            }
        }

        // On success the reply carries only "code":"200". This operation returns no data.
        return resp.toJSONString();
    }

    //按照补丁回退
    @RequestMapping(value = "/rollbackByPatchs", method = RequestMethod.POST)
    public String rollbackByPatchs(@RequestBody String dataEnc) {
        JSONObject resp = new JSONObject();
        if(dataEnc == null) {
            resp.put("code", "500");
            resp.put("message", "非法参数！");
        } else {
            try {
                String data = AES256Utils.aesDecodeStr(dataEnc, CloudInspectServerStartup.AES256Key);
                RPatchDto dto = JSONObject.parseObject(data, RPatchDto.class);
                // Same decode-parse-delegate flow as deleteSnapshotFile, but the rollback is
                // driven by the patches named in the DTO.
                patchFileService.rollbackByPatchs(dto);
                resp.put("code", "200");
            } catch (Exception e) {
                Logger.error(this.getClass(), e.getMessage(), e);
                resp.put("code", "500");
                resp.put("message", e.getMessage());
            }
        }

        return resp.toJSONString();
    }

    /**
     * 补丁安装失败后，将备份回退回去
     */
    @RequestMapping(value = "/rollbackWhenInstallFail", method = RequestMethod.POST)
    public String rollbackWhenInstallFail(@RequestBody String dataEnc) {
        JSONObject resp = new JSONObject();
        if(dataEnc == null) {
            resp.put("code", "500");
            resp.put("message", "非法参数！");
        } else {
            try {
                String data = AES256Utils.aesDecodeStr(dataEnc, CloudInspectServerStartup.AES256Key);
                RPatchDto dto = JSONObject.parseObject(data, RPatchDto.class);
                // Called after a failed install to restore the backup that patchBackupByPatchFile
                // made. That backup must exist first for this call to have anything to restore.
                patchFileService.rollbackWhenInstallFail(dto);
                resp.put("code", "200");
            } catch (Exception e) {
                Logger.error(this.getClass(), e.getMessage(), e);
                resp.put("code", "500");
                resp.put("message", e.getMessage());
            }
        }

        return resp.toJSONString();
    }

    //下载补丁到客户端
    @RequestMapping(value = "/pullPatch", method = RequestMethod.GET)
    public void pullPatch(@RequestParam(value = "param1") String nchome, @RequestParam(value = "param2") boolean isSourceCode, @RequestParam(value = "param3") String patchPk, HttpServletResponse response) {
        // Unlike the other handlers, this one writes the reply itself as binary rather than
        // returning a String. Both success and failure go through the same serialized-bytes path
        // below.
        JSONObject resp = new JSONObject();
        try {
            // param1 and param3 are AES-encoded. param2 arrives as a plain boolean that Spring
            // binds directly.
            nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
            // The install path is passed through StringUtils.filter after decoding. The filtered
            // value is used both for the directory check and for the service call.
            nchome = StringUtils.filter(nchome);
            patchPk = AES256Utils.aesDecodeStr(patchPk, CloudInspectServerStartup.AES256Key);
            File file = FileUtils.createFile(nchome);
            // A path that is missing or is a plain file yields code 500 and echoes the filtered
            // path in the message. The service is not called.
            if(!file.exists() || !file.isDirectory()) {
                resp.put("code", "500");
                resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
            } else {
                byte[] patchData = patchFileService.pullPatch(nchome, isSourceCode, patchPk);
                // The patch bytes are stored as the "data" value. Unlike the String-returning
                // handlers, they are not passed through RSAUtils.
                resp.put("data", patchData);
                resp.put("code", "200");
            }
        } catch (Exception e) {
            Logger.error(this.getClass(), e.getMessage(), e);
            resp.put("code", "500");
            resp.put("message", e.getMessage());
        }

        //装载序列化对象后将序列化结果返回
        byte[] buffer = FileUtils.toByteArray(resp);
        // reset() clears any headers or buffered output already set on the response, so only the
        // headers added below are sent.
        response.reset();
        response.setCharacterEncoding("UTF-8");
        // Content-Length is taken from the serialized JSON bytes. For example, a 1,024-byte buffer
        // sends "1024", and the write below must put out exactly that many bytes.
        response.addHeader("Content-Length", "" + buffer.length);
        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(response.getOutputStream());
            response.setContentType("application/octet-stream");
            outputStream.write(buffer);
            outputStream.flush();
        } catch (Exception e) {
            // Write failures are only logged. By this point the reply cannot carry an error code
            // any more.
            Logger.error(this.getClass(), e.getMessage(), e);
        } finally {
            // Closing is done in finally so the stream is released even when the write throws.
            // outputStream can still be null if getOutputStream failed.
            FileUtils.closeOutputStream(outputStream);
        }
    }

    /**
     * Three AES-encoded query parameters: the client's public key, the install directory and the
     * patch key. The reply data holds the list of RPatchVO that checkPatchReference finds for that
     * patch in that directory.
     */
    @RequestMapping(value = "/checkPatchReference", method = RequestMethod.GET)
    public String checkPatchReference(@RequestParam(value = "param1") String clientPubKey, @RequestParam(value = "param2") String nchome, @RequestParam(value = "param3") String patchPk) {
        JSONObject resp = new JSONObject();
        try {
            clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
            nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
            nchome = StringUtils.filter(nchome);
            patchPk = AES256Utils.aesDecodeStr(patchPk, CloudInspectServerStartup.AES256Key);
            File file = FileUtils.createFile(nchome);
            if(!file.exists() || !file.isDirectory()) {
                resp.put("code", "500");
                resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
            } else {
                List<RPatchVO> rPatchVOS = patchFileService.checkPatchReference(patchPk, nchome);
                String res = JSONObject.toJSONString(rPatchVOS);
                // The list is turned into JSON text first, and that text is passed with the
                // decoded client key to RSAUtils.encryptedDataOnJava.
                resp.put("data", RSAUtils.encryptedDataOnJava(res, clientPubKey));
                resp.put("code", "200");
            }
        } catch (Exception e) {
            Logger.error(this.getClass(), e.getMessage(), e);
            resp.put("code", "500");
            resp.put("message", e.getMessage());
        }

        return resp.toJSONString();
    }

    /**
     * The body is raw bytes, not an encoded string. It is turned back into an object by
     * FileUtils.byteArr2Obj with CloudInspectServerStartup.safeList. Only some fields inside it
     * are AES-encoded.
     */
    @RequestMapping(value = "/backup", method = RequestMethod.POST)
    public String patchBackupByPatchFile(@RequestBody byte[] dataEnc) {
        JSONObject resp = new JSONObject();
        if(dataEnc == null) {
            resp.put("code", "500");
            resp.put("message", "非法参数！");
        } else {
            try {
                // The cast fails with ClassCastException if the bytes hold anything other than a
                // JSONObject. That failure is caught below and reported as code 500.
                JSONObject json = (JSONObject) FileUtils.byteArr2Obj(dataEnc, CloudInspectServerStartup.safeList);
                PatchFileDto dto = new PatchFileDto();
                dto.setClientPubKey(AES256Utils.aesDecodeStr(json.getString("clientPubKey"), CloudInspectServerStartup.AES256Key));
                String nchome = AES256Utils.aesDecodeStr(json.getString("nchome"), CloudInspectServerStartup.AES256Key);
                nchome = StringUtils.filter(nchome);
                dto.setNchome(nchome);
                dto.setPatchpk(AES256Utils.aesDecodeStr(json.getString("patchpk"), CloudInspectServerStartup.AES256Key));
                // patchFileVO and delfiles are used as stored in the object, without AES decoding.
                // A value of another type makes these casts throw, which also ends in code 500.
                dto.setPatchFileVO((PatchFileVO) json.get("patchFileVO"));
                dto.setDelfiles((List) json.get("delfiles"));

                // The directory check runs only after the DTO is fully built. A decoding or cast
                // error is therefore reported before a missing directory would be.
                File file = FileUtils.createFile(nchome);
                if(!file.exists() || !file.isDirectory()) {
                    resp.put("code", "500");
                    resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
                } else {
                    Map<String, BackInfoVO> index = patchFileService.patchBackupByPatchFile(dto);
                    resp.put("code", "200");
                    // The service returns a map of BackInfoVO keyed by String. It is serialized to
                    // JSON and passed with the client key from the DTO to RSAUtils.
                    resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(index), dto.getClientPubKey()));
                }
            } catch (Exception e) {
                Logger.error(this.getClass(), e.getMessage(), e);
                resp.put("code", "500");
                resp.put("message", e.getMessage());
            }
        }

        return resp.toJSONString();
    }

    //检查是否可以回退
    @RequestMapping(value = "/checkRollBack", method = RequestMethod.POST)
    public String checkRollBack(@RequestBody String dataEnc) {
        JSONObject resp = new JSONObject();
        if(dataEnc == null) {
            resp.put("code", "500");
            resp.put("message", "非法参数！");
        } else {
            try {
                String data = AES256Utils.aesDecodeStr(dataEnc, CloudInspectServerStartup.AES256Key);
                // The client key comes from the decoded PatchPksDto rather than from a separate
                // parameter. The same payload carries both the patch keys and the key for the
                // reply.
                PatchPksDto dto = JSONObject.parseObject(data, PatchPksDto.class);
                Map<String, FileMd5> map = patchFileService.checkRollBack(dto);
                // A null map from the service becomes the JSON text "null" before it goes to
                // RSAUtils.
                resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(map), dto.getClientPubKey()));
                resp.put("code", "200");
            } catch (Exception e) {
                Logger.error(this.getClass(), e.getMessage(), e);
                resp.put("code", "500");
                resp.put("message", e.getMessage());
            }
        }

        return resp.toJSONString();
    }


    //安装补丁
    @RequestMapping(value = "/installpatch", method = RequestMethod.POST)
    public String installPatch(@RequestBody byte[] dataEnc) {
        // Builds the same DTO as the backup handler, plus the "record" entry cast to
        // PatchRecordVO.
        JSONObject resp = new JSONObject();
        if(dataEnc == null) {
            resp.put("code", "500");
            resp.put("message", "非法参数！");
        } else {
            try {
                JSONObject json = (JSONObject) FileUtils.byteArr2Obj(dataEnc, CloudInspectServerStartup.safeList);
                PatchFileDto dto = new PatchFileDto();
                dto.setClientPubKey(AES256Utils.aesDecodeStr(json.getString("clientPubKey"), CloudInspectServerStartup.AES256Key));
                String nchome = AES256Utils.aesDecodeStr(json.getString("nchome"), CloudInspectServerStartup.AES256Key);
                nchome = StringUtils.filter(nchome);
                dto.setNchome(nchome);
                dto.setPatchpk(AES256Utils.aesDecodeStr(json.getString("patchpk"), CloudInspectServerStartup.AES256Key));
                dto.setPatchFileVO((PatchFileVO) json.get("patchFileVO"));
                dto.setRecord((PatchRecordVO) json.get("record"));
                dto.setDelfiles((List) json.get("delfiles"));

                File file = FileUtils.createFile(nchome);
                if(!file.exists() || !file.isDirectory()) {
                    resp.put("code", "500");
                    resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
                } else {
                    // Success returns code 200 with no data. A failure inside installPatch
                    // surfaces as code 500 with its message, and the client can then call
                    // rollbackWhenInstallFail.
                    patchFileService.installPatch(dto);
                    resp.put("code", "200");
                }
            } catch (Exception e) {
                Logger.error(this.getClass(), e.getMessage(), e);
                resp.put("code", "500");
                resp.put("message", e.getMessage());
            }
        }

        return resp.toJSONString();
    }

    //备份前进行校验
    @RequestMapping(value = "/beforeBackupCheck", method = RequestMethod.GET)
    public String beforeBackupCheck(@RequestParam(value = "param1")String clientPubKey, @RequestParam(value = "param2")String nchome, @RequestParam(value = "param3")String serverip) {
        JSONObject resp = new JSONObject();
        try {
            clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
            nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
            nchome = StringUtils.filter(nchome);
            serverip = AES256Utils.aesDecodeStr(serverip, CloudInspectServerStartup.AES256Key);
            // When StringUtils.checkIP rejects the decoded value, it is treated as a host name and
            // replaced by what getIpByHostName returns before it is used.
            if(!StringUtils.checkIP(serverip)) {
                serverip = StringUtils.getIpByHostName(serverip);
            }
            File ncfile = FileUtils.createFile(nchome);
            if(!ncfile.exists() || !ncfile.isDirectory()) {
                resp.put("code", "500");
                resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
            } else {
                // Gets a map of FileMd5 keyed by String for the install directory and server
                // address. Like the other results, it is returned as JSON passed through RSAUtils
                // with the client key.
                Map<String, FileMd5> map = patchFileService.beforeBackupCheck(nchome, serverip);
                resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(map), clientPubKey));
                resp.put("code", "200");
            }
        } catch (Exception e) {
            Logger.error(this.getClass(), e.getMessage(), e);
            resp.put("code", "500");
            resp.put("message", e.getMessage());
        }

        return resp.toJSONString();
    }

}
