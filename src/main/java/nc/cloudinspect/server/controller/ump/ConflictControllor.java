/*
 * Serves HTTP GET endpoints for patch-conflict lookups and environment scans on an installation
 * directory, delegating the work to ConflictService. Every query parameter arrives
 * AES-256-encrypted and is decrypted with the static CloudInspectServerStartup.AES256Key. The
 * decrypted nchome must name an existing directory before the service is called. The two
 * list-returning endpoints write a plain JSON body as raw bytes; the others return JSON text whose
 * data field is RSA-encrypted with a public key sent by the client. Each response carries a string
 * "code" of "200" or "500", and any exception is logged and turned into a "500" with a "message".
 */
package nc.cloudinspect.server.controller.ump;

import com.alibaba.fastjson.JSONObject;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.server.CloudInspectServerStartup;
import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.service.ump.ConflictService;
import nc.cloudinspect.server.ump.vo.FileMd5;
import nc.cloudinspect.server.ump.vo.PatchFileVO;
import nc.cloudinspect.server.utils.AES256Utils;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.RSAUtils;
import nc.cloudinspect.server.utils.StringUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * As a RestController, the String returned by the later endpoints becomes the response body as-is;
 * the two void endpoints write the body themselves through HttpServletResponse.
 */
@RestController
public class ConflictControllor {

    /**
     * Injected by Spring and shared by every endpoint; it holds all of the conflict and scan
     * logic, while this class only decrypts, validates and packages results.
     */
    @Autowired
    private ConflictService service;

    /**
     * Expects param1 as encrypted nchome and param2 as an encrypted JSON array of file paths. The
     * PatchFileVO list goes back in plain JSON, not RSA-encrypted, because no client key is passed
     * to this endpoint.
     */
    @GetMapping("/umpgetconflictfiles")
    public void getConflictFiles(@RequestParam(value="param1")String nchome, @RequestParam(value="param2")String filePathStr, HttpServletResponse response) {
        JSONObject resp = new JSONObject();

        try {
            // 使用AES256解密出nchome路径
            nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
            // Filtering runs on the decrypted text, so the value checked on disk, passed to the
            // service and echoed in error messages is the filtered one.
            nchome = StringUtils.filter(nchome);
            // 使用AES256解密出filePathStr
            filePathStr = AES256Utils.aesDecodeStr(filePathStr, CloudInspectServerStartup.AES256Key);
            // A JSON array such as ["a/b.jar","c/d.xml"] parses to a fastjson JSONArray, which
            // implements List. Input that is not a JSON array fails the cast, and the catch below
            // reports it as a 500.
            List<String> filePathList = (List<String>)JSONObject.parse(filePathStr);

            File file = FileUtils.createFile(nchome);
            // Both checks are required: a path to an ordinary file exists but is not a directory,
            // so it also gets the 500 message naming the path.
            if (file.exists() && file.isDirectory()) {
                List<PatchFileVO> files = service.getConflictFile(nchome, filePathList);
                // The code is stored as the string "200", not a number, in this endpoint and in
                // every other one.
                resp.put("code", "200");
                resp.put("data", files);
            } else {
                resp.put("code", "500");
                resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
            }
        } catch (Exception e) {
            // One catch covers decryption, JSON parsing, the cast and the service call, so any of
            // them yields code "500". Its message is e.getMessage(), which can be null for some
            // exceptions.
            Logger.error(this.getClass(), e.getMessage(), e);
            resp.put("code", "500");
            resp.put("message", e.getMessage());
        }

        // 将结果返回
        byte[] buffer = FileUtils.toByteArray(resp);
        // Reset discards headers or buffered output set earlier, so only the encoding, length and
        // type set below reach the client. Per the Servlet API it throws IllegalStateException if
        // the response is already committed.
        response.reset();
        response.setCharacterEncoding("UTF-8");
        // The header is the exact count of bytes from FileUtils.toByteArray, so the client can
        // read exactly that many bytes.
        response.addHeader("Content-Length", "" + buffer.length);
        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(response.getOutputStream());
            // The type is still set before the first write, so it reaches the client as
            // application/octet-stream even though the body is JSON.
            response.setContentType("application/octet-stream");
            outputStream.write(buffer);
            outputStream.flush();
        } catch (Exception e) {
            // A failure here is only logged; headers may already be sent, so the client can get a
            // shortened or empty body with no error code.
            Logger.error(this.getClass(), e.getMessage(), e);
        } finally {
            // Closing in finally releases the stream on both the success and failure paths.
            FileUtils.closeOutputStream(outputStream);
        }
    }

    /**
     * Same decrypt, check and raw-byte write flow as getConflictFiles, but param2 holds patch keys
     * and the service looks up conflicts by key.
     */
    @GetMapping("/umpgetconflictfilesbykey")
    public void getConflictFilesByPatchKeys(@RequestParam(value="param1")String nchome, @RequestParam(value="param2")String patchKeyStr, HttpServletResponse response) {
        JSONObject resp = new JSONObject();

        try {
            // 使用AES256解密出nchome路径
            nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
            nchome = StringUtils.filter(nchome);
            // 使用AES256解密出patchKeyStr
            patchKeyStr = AES256Utils.aesDecodeStr(patchKeyStr, CloudInspectServerStartup.AES256Key);
            List<String> patchKeyList = (List<String>)JSONObject.parse(patchKeyStr);

            File file = FileUtils.createFile(nchome);
            if (file.exists() && file.isDirectory()) {
                List<PatchFileVO> files = service.getConflictFileByPatchKeys(nchome, patchKeyList);
                resp.put("code", "200");
                resp.put("data", files);
            } else {
                resp.put("code", "500");
                resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
            }
        } catch (Exception e) {
            Logger.error(this.getClass(), e.getMessage(), e);
            resp.put("code", "500");
            resp.put("message", e.getMessage());
        }

        // 将结果返回
        byte[] buffer = FileUtils.toByteArray(resp);
        response.reset();
        response.setCharacterEncoding("UTF-8");
        response.addHeader("Content-Length", "" + buffer.length);
        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(response.getOutputStream());
            response.setContentType("application/octet-stream");
            outputStream.write(buffer);
            outputStream.flush();
        } catch (Exception e) {
            Logger.error(this.getClass(), e.getMessage(), e);
        } finally {
            FileUtils.closeOutputStream(outputStream);
        }
    }

    /**
     * param1 is the client's RSA public key, itself AES-encrypted. The service's path list is
     * serialized to JSON and then RSA-encrypted with that key, so only the holder of the matching
     * private key can read data.
     */
    @GetMapping("/umpgetconflictfilepathbykey")
    public String getConflictFilePathByPatchKeys(@RequestParam(value="param1")String clientPubKey, @RequestParam(value="param2")String nchome, @RequestParam(value="param3")String patchKeyStr) {
        JSONObject resp = new JSONObject();

        try {
            // 使用AES256解密出客户端RSA公钥
            clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
            // 使用AES256解密出nchome路径
            nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
            nchome = StringUtils.filter(nchome);
            // 使用AES256解密出patchKeyStr
            patchKeyStr = AES256Utils.aesDecodeStr(patchKeyStr, CloudInspectServerStartup.AES256Key);
            // As in the other endpoints, the patch keys must decode to a JSON array, or the cast
            // throws and the request ends as a 500.
            List<String> patchKeyList = (List<String>)JSONObject.parse(patchKeyStr);

            File file = FileUtils.createFile(nchome);
            if (file.exists() && file.isDirectory()) {
                List<String> files = service.getConflictFilePathByPatchKeys(nchome, patchKeyList);
                resp.put("code", "200");
                // Only the data value is encrypted; code and message stay readable in the returned
                // JSON.
                resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(files), clientPubKey));
            } else {
                resp.put("code", "500");
                resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
            }
        } catch (Exception e) {
            Logger.error(this.getClass(), e.getMessage(), e);
            resp.put("code", "500");
            resp.put("message", e.getMessage());
        }

        // Serialized once at the end, so success and failure both leave through this single
        // return.
        return resp.toJSONString();
    }

    /**
     * Adds param3, a server address, and param4, an encrypted JSON array of file paths, to the key
     * and nchome inputs.
     */
    @GetMapping("/umpconflictdetecte")
    public String conflictDetecte(@RequestParam(value="param1")String clientPubKey, @RequestParam(value="param2")String nchome, @RequestParam(value="param3")String serverip, @RequestParam(value="param4")String filePathStr) {
        JSONObject resp = new JSONObject();

        try {
            // 使用AES256解密出客户端RSA公钥
            clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
            // 使用AES256解密出nchome路径
            nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
            nchome = StringUtils.filter(nchome);
            // 使用AES256解密出serverip
            serverip = AES256Utils.aesDecodeStr(serverip, CloudInspectServerStartup.AES256Key);
            // A value that StringUtils.checkIP rejects is handed to getIpByHostName and replaced
            // by its result, so the service gets the resolved value. A throwing lookup lands in
            // the catch as a 500.
            if (!StringUtils.checkIP(serverip)) {
                serverip = StringUtils.getIpByHostName(serverip);
            }
            // 使用AES256解密出filePathStr
            filePathStr = AES256Utils.aesDecodeStr(filePathStr, CloudInspectServerStartup.AES256Key);
            List<String> filePathList = (List<String>)JSONObject.parse(filePathStr);

            File file = FileUtils.createFile(nchome);
            if (file.exists() && file.isDirectory()) {
                Map<String, FileMd5> result = service.conflictDetecte(nchome, serverip, filePathList);
                resp.put("code", "200");
                // A null result still gives code "200" but no data key, so clients must treat a
                // missing data field as a successful empty answer.
                if (result != null) {
                    resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(result), clientPubKey));
                }
            } else {
                resp.put("code", "500");
                resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
            }
        } catch (Exception e) {
            Logger.error(this.getClass(), e.getMessage(), e);
            resp.put("code", "500");
            resp.put("message", e.getMessage());
        }

        return resp.toJSONString();
    }

    /**
     * Same flow as conflictDetecte, plus param4 issp. It is decrypted and passed to the service
     * unchanged, with no check here.
     */
    @GetMapping("/umpdetecteconflict")
    public String detecteConflict(@RequestParam(value="param1")String clientPubKey, @RequestParam(value="param2")String nchome, @RequestParam(value="param3")String serverip,@RequestParam(value="param4")String issp, @RequestParam(value="param5")String filePathStr) {
        JSONObject resp = new JSONObject();

        try {
            // 使用AES256解密出客户端RSA公钥
            clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
            // 使用AES256解密出nchome路径
            nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
            nchome = StringUtils.filter(nchome);
            // 使用AES256解密出serverip
            serverip = AES256Utils.aesDecodeStr(serverip, CloudInspectServerStartup.AES256Key);
            if (!StringUtils.checkIP(serverip)) {
                serverip = StringUtils.getIpByHostName(serverip);
            }
            // 使用AES256解密出issp
            issp = AES256Utils.aesDecodeStr(issp, CloudInspectServerStartup.AES256Key);
            // 使用AES256解密filePathStr
            filePathStr = AES256Utils.aesDecodeStr(filePathStr, CloudInspectServerStartup.AES256Key);
            List<String> filePathList = (List<String>)JSONObject.parse(filePathStr);

            File file = FileUtils.createFile(nchome);
            if (file.exists() && file.isDirectory()) {
                // Argument order matches the service signature: nchome, resolved server IP, issp,
                // then the path list.
                Map<String, FileMd5> result = service.detecteConflict(nchome, serverip, issp, filePathList);
                resp.put("code", "200");
                if (result != null) {
                    resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(result), clientPubKey));
                }
            } else {
                resp.put("code", "500");
                resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
            }
        } catch (Exception e) {
            Logger.error(this.getClass(), e.getMessage(), e);
            resp.put("code", "500");
            resp.put("message", e.getMessage());
        }

        return resp.toJSONString();
    }

    /**
     * Same flow as conflictDetecte, but param4 is a JSON array of patch keys rather than file
     * paths.
     */
    @GetMapping("/umpdetecteconflictbykey")
    public String checkConflictByPatchKeys(@RequestParam(value="param1")String clientPubKey, @RequestParam(value="param2")String nchome, @RequestParam(value="param3")String serverip,@RequestParam(value="param4")String patchKeyStr) {
        JSONObject resp = new JSONObject();

        try {
            // 使用AES256解密出客户端RSA公钥
            clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
            // 使用AES256解密出nchome路径
            nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
            nchome = StringUtils.filter(nchome);
            // 使用AES256解密出serverip
            serverip = AES256Utils.aesDecodeStr(serverip, CloudInspectServerStartup.AES256Key);
            if (!StringUtils.checkIP(serverip)) {
                serverip = StringUtils.getIpByHostName(serverip);
            }
            // 使用AES256解密出patchKeyStr
            patchKeyStr = AES256Utils.aesDecodeStr(patchKeyStr, CloudInspectServerStartup.AES256Key);
            // The key list is parsed after the server address is resolved, so an unresolvable host
            // fails before the keys are examined.
            List<String> patchKeyList = (List<String>)JSONObject.parse(patchKeyStr);

            File file = FileUtils.createFile(nchome);
            if (file.exists() && file.isDirectory()) {
                Map<String, FileMd5> result = service.checkConflictByPatchKeys(nchome, serverip, patchKeyList);
                resp.put("code", "200");
                if (result != null) {
                    resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(result), clientPubKey));
                }
            } else {
                resp.put("code", "500");
                resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
            }
        } catch (Exception e) {
            Logger.error(this.getClass(), e.getMessage(), e);
            resp.put("code", "500");
            resp.put("message", e.getMessage());
        }

        return resp.toJSONString();
    }

    /**
     * Takes only the key, nchome and server address; no list parameter is decrypted or parsed
     * here.
     */
    @GetMapping("/umpscanmodule")
    public String scanModule(@RequestParam(value="param1")String clientPubKey, @RequestParam(value="param2")String nchome, @RequestParam(value="param3")String serverip) {
        JSONObject resp = new JSONObject();

        try {
            // 使用AES256解密出客户端RSA公钥
            clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
            // 使用AES256解密出nchome路径
            nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
            nchome = StringUtils.filter(nchome);
            // 使用AES256解密出serverip
            serverip = AES256Utils.aesDecodeStr(serverip, CloudInspectServerStartup.AES256Key);
            if (!StringUtils.checkIP(serverip)) {
                serverip = StringUtils.getIpByHostName(serverip);
            }

            File file = FileUtils.createFile(nchome);
            if (file.exists() && file.isDirectory()) {
                // A null map from scanEnvModule is reported as success without data, as in the
                // other scan endpoints.
                Map<String, FileMd5> result = service.scanEnvModule(nchome, serverip);
                resp.put("code", "200");
                if (result != null) {
                    resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(result), clientPubKey));
                }
            } else {
                resp.put("code", "500");
                resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
            }
        } catch (Exception e) {
            Logger.error(this.getClass(), e.getMessage(), e);
            resp.put("code", "500");
            resp.put("message", e.getMessage());
        }

        return resp.toJSONString();
    }

    /**
     * The only endpoint besides the two raw-byte ones that takes no server address; the list of
     * paths to check comes from nchome alone.
     */
    @GetMapping("/umpgetcheckpaths")
    public String getCheckPaths(@RequestParam(value="param1")String clientPubKey, @RequestParam(value="param2")String nchome) {
        JSONObject resp = new JSONObject();

        try {
            // 使用AES256解密出客户端RSA公钥
            clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
            // 使用AES256解密出nchome路径
            nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
            nchome = StringUtils.filter(nchome);

            File file = FileUtils.createFile(nchome);
            if (file.exists() && file.isDirectory()) {
                // The List result is JSON-serialized before RSA encryption, the same as the Map
                // results elsewhere.
                List<String> result = service.gainScannerPaths(nchome);
                resp.put("code", "200");
                if (result != null) {
                    resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(result), clientPubKey));
                }
            } else {
                resp.put("code", "500");
                resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
            }
        } catch (Exception e) {
            Logger.error(this.getClass(), e.getMessage(), e);
            resp.put("code", "500");
            resp.put("message", e.getMessage());
        }

        return resp.toJSONString();
    }

    /**
     * Same inputs as scanModule, but it calls scanEnvironment and returns its FileMd5 map
     * encrypted for the client.
     */
    @GetMapping("/umpscanenv")
    public String scanEnvironment(@RequestParam(value="param1")String clientPubKey, @RequestParam(value="param2")String nchome, @RequestParam(value="param3")String serverip) {
        JSONObject resp = new JSONObject();

        try {
            // 使用AES256解密出客户端RSA公钥
            clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
            // 使用AES256解密出nchome路径
            nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
            nchome = StringUtils.filter(nchome);
            // 使用AES256解密出serverip
            serverip = AES256Utils.aesDecodeStr(serverip, CloudInspectServerStartup.AES256Key);
            if (!StringUtils.checkIP(serverip)) {
                serverip = StringUtils.getIpByHostName(serverip);
            }

            File file = FileUtils.createFile(nchome);
            if (file.exists() && file.isDirectory()) {
                // Runs only after nchome is confirmed as a directory; the resolved serverip is
                // passed as computed above.
                Map<String, FileMd5> result = service.scanEnvironment(nchome, serverip);
                resp.put("code", "200");
                if (result != null) {
                    resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(result), clientPubKey));
                }
            } else {
                resp.put("code", "500");
                resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
            }
        } catch (Exception e) {
            Logger.error(this.getClass(), e.getMessage(), e);
            resp.put("code", "500");
            resp.put("message", e.getMessage());
        }

        return resp.toJSONString();
    }

    /**
     * param4 is a single path rather than a JSON list, and it feeds the code consistency check.
     */
    @GetMapping("/umpscanpath")
    public String scanPath(@RequestParam(value="param1")String clientPubKey, @RequestParam(value="param2")String nchome, @RequestParam(value="param3")String serverip, @RequestParam(value="param4")String path) {
        JSONObject resp = new JSONObject();

        try {
            // 使用AES256解密出客户端RSA公钥
            clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
            // 使用AES256解密出nchome路径
            nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
            // Only nchome goes through StringUtils.filter; path below is used exactly as
            // decrypted.
            nchome = StringUtils.filter(nchome);
            // 使用AES256解密出serverip
            serverip = AES256Utils.aesDecodeStr(serverip, CloudInspectServerStartup.AES256Key);
            if (!StringUtils.checkIP(serverip)) {
                serverip = StringUtils.getIpByHostName(serverip);
            }

            // 使用AES256解密出path
            path = AES256Utils.aesDecodeStr(path, CloudInspectServerStartup.AES256Key);

            // The directory check applies to nchome alone; path is not checked on disk here before
            // it goes to the service.
            File file = FileUtils.createFile(nchome);
            if (file.exists() && file.isDirectory()) {
                // The service receives nchome, the resolved server IP and the decrypted path, and
                // its map goes back RSA-encrypted like the other scan results.
                Map<String, FileMd5> result = service.codeConsistencyCheck(nchome, serverip, path);
                resp.put("code", "200");
                if (result != null) {
                    resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(result), clientPubKey));
                }
            } else {
                resp.put("code", "500");
                resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
            }
        } catch (Exception e) {
            Logger.error(this.getClass(), e.getMessage(), e);
            resp.put("code", "500");
            resp.put("message", e.getMessage());
        }

        // Same shape as every JSON-returning endpoint: code always, data only on a non-null
        // result, message only on failure.
        return resp.toJSONString();
    }
}
