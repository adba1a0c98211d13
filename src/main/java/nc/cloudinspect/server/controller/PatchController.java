/*
 * Serves HTTP endpoints that report the security-patch tool's version, replace its patch library,
 * and run patch scans, returning a JSON string with a "code" field and either an RSA-encrypted
 * "data" field or a plain "message". Callers send their RSA public key AES-encrypted with the
 * server's shared AES256Key; it is decrypted first and then used to encrypt the reply. Two static
 * fields on CloudInspectServerStartup coordinate the endpoints: the SP_UPDATE_LOCK flag marks an
 * update in progress, and SP_RUN_LIST holds one UUID per running scan. Updates wait for
 * SP_RUN_LIST to drain, and scans wait for both the flag to clear and the list to drain before
 * registering themselves.
 */
package nc.cloudinspect.server.controller;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import nc.cloudinspect.server.CloudInspectServerStartup;
import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.service.SPService;
import nc.cloudinspect.server.service.ump.UMPService;
import nc.cloudinspect.server.utils.AES256Utils;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.RSAUtils;
import nc.cloudinspect.server.utils.StringUtils;

import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PatchController {

    /**
     * 获取云巡检安全补丁检测工具版本号
     * @param clientPubKey 公钥AES加密后内容
     */
    @GetMapping("/spversion")
    public String getSPVersion(@RequestParam("param1") String clientPubKey) {
        JSONObject resp = new JSONObject();
        try {
            // The decrypted key is later the RSA public key for the reply; if decoding fails, the
            // catch block returns code 500 with the exception message.
            clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
            SPService service = new SPService();
            // Passing false makes this endpoint give the same answer as /spversionnew called with
            // param1=false.
            String version = service.getSPVerison(false);
            if(StringUtils.isNotEmpty(version)) {
                resp.put("code", "200");
                // Only the version text is encrypted; "code" stays readable so the caller can
                // branch before decrypting.
                resp.put("data", RSAUtils.encryptedDataOnJava(version, clientPubKey));
            } else {
                resp.put("code", "500");
                resp.put("message", "获取安全补丁检测工具版本失败！");
            }
        } catch (Exception e) {
            Logger.error(this.getClass(), e.getMessage(), e);
            resp.put("code", "500");
            resp.put("message", e.getMessage());
        }
        return resp.toJSONString();
    }

    /**
     * 获取云巡检安全补丁检测工具版本号
     * @param isUlt 是否云版本
     * @param clientPubKey 公钥AES加密后内容
     */
    @GetMapping("/spversionnew")
    public String getSPVersion(@RequestParam("param1") boolean isUlt, @RequestParam("param2") String clientPubKey) {
        JSONObject resp = new JSONObject();
        try {
            clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
            SPService service = new SPService();
            // isUlt goes straight to the service and selects which tool version is read.
            String version = service.getSPVerison(isUlt);
            if(StringUtils.isNotEmpty(version)) {
                resp.put("code", "200");
                resp.put("data", RSAUtils.encryptedDataOnJava(version, clientPubKey));
            } else {
                resp.put("code", "500");
                resp.put("message", "获取安全补丁检测工具版本失败！");
            }
        } catch (Exception e) {
            Logger.error(this.getClass(), e.getMessage(), e);
            resp.put("code", "500");
            resp.put("message", e.getMessage());
        }
        return resp.toJSONString();
    }

    /**
     * 安全补丁库更新接口
     * 更新时不允许并发！
     * @param data
     */
    @RequestMapping(value = "/spupdate", method = RequestMethod.POST)
    public String spUpdate(@RequestBody byte[] data) {
        JSONObject resp = new JSONObject();
        // 检查与加锁一并完成，同时到达的更新只有一个能通过
        boolean locked;
        // Locking on the startup class makes the read and set one step, so locked holds the flag's
        // previous value; a caller that sees true gets 500 and leaves the flag untouched.
        synchronized (CloudInspectServerStartup.class) {
            locked = CloudInspectServerStartup.SP_UPDATE_LOCK;
            CloudInspectServerStartup.SP_UPDATE_LOCK = true;
        }
        if(locked) {
            resp.put("code", "500");
            resp.put("message", "安全补丁库文件更新中，不允许并发执行！");
        } else {

            // Polls every 10 seconds while scans are registered. The break fires on the check
            // where waitCount is already 50, leaving it at 51, so at most 50 sleeps (about 500
            // seconds) happen.
            int waitCount = 0;
            while (!CollectionUtils.isEmpty(CloudInspectServerStartup.SP_RUN_LIST)) {
                if(waitCount++ >= 50) {
                    break;
                }
                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException e) {
                    Logger.error(this.getClass(), e.getMessage(), e);
                }
            }

            // Only the break path leaves waitCount above 50. If the list empties right after the
            // 50th sleep, the loop condition fails with waitCount at 50 and the update still runs.
            if(waitCount > 50) {
                // No update happens on this path, so the flag taken above is released here; the
                // update path releases it in its finally block.
                CloudInspectServerStartup.SP_UPDATE_LOCK = false;
                resp.put("code", "500");
                resp.put("message", "等待运行中的安全补丁检测结束超时，请确认空闲或重启云巡检服务端后再重新执行更新！");
            } else {
                // 已加锁，更新
                try {
                    // The request body is deserialized by FileUtils.byteArr2Obj with safeList and
                    // must be a JSONObject; its "data" entry, read as bytes, is the library
                    // content passed to spUpdate.
                    JSONObject json = (JSONObject) (FileUtils.byteArr2Obj(data, CloudInspectServerStartup.safeList));
                    SPService service = new SPService();
                    String msg = service.spUpdate(json.getBytes("data"));
                    // spUpdate reports success with an empty message and failure with a non-empty
                    // one.
                    if(StringUtils.isEmpty(msg)) {
                        resp.put("code", "200");
                    } else {
                        resp.put("code", "500");
                        resp.put("message", msg);
                    }
                } catch (Throwable e) {
                    Logger.error(this.getClass(), e.getMessage(), e);
                    resp.put("code", "500");
                    resp.put("message", e.getMessage());
                } finally {
                    // Clears the flag on success, on a service error message, and on any thrown
                    // error.
                    CloudInspectServerStartup.SP_UPDATE_LOCK = false;
                }
            }

        }
        return resp.toJSONString();
    }

    /**
     * 安全补丁检测接口
     * @param clientPubKey 公钥AES加密后内容
     * @param serviceNum 产品服务识别码AES加密后内容
     * @param productVersion 产品版本AES加密后内容
     * @param nchome 产品安装目录AES加密后内容
     */
    @GetMapping("/scanpatch")
    public String scanPatch(@RequestParam("param1") String clientPubKey, @RequestParam("param2") String serviceNum,
            @RequestParam("param3") String productVersion, @RequestParam("param4") String nchome) {
        JSONObject resp = new JSONObject();
        String ncVersion = null;
        String spVersion = null;

        int waitCount = 0;
        // Scans wait in 5-second steps until no update is flagged and no other scan is registered.
        // As in spUpdate, waitCount ends at 51 only when the 50-sleep limit (about 250 seconds) is
        // hit.
        while (CloudInspectServerStartup.SP_UPDATE_LOCK || !CollectionUtils.isEmpty(CloudInspectServerStartup.SP_RUN_LIST)) {
            if(waitCount++ >= 50) {
                break;
            }
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                Logger.error(this.getClass(), e.getMessage(), e);
            }
        }

        if(waitCount > 50) {
            resp.put("code", "500");
            resp.put("message", "等待安全补丁库文件更新结束超时，请检查云巡检服务端并重启后再尝试执行检测！");
        } else {
            // The UUID registered here makes spUpdate wait for this scan; the finally block
            // removes it whatever the outcome.
            String uuid = StringUtils.getUuid();
            CloudInspectServerStartup.SP_RUN_LIST.add(uuid);
            try {
                clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);
                serviceNum = AES256Utils.aesDecodeStr(serviceNum, CloudInspectServerStartup.AES256Key);
                productVersion = AES256Utils.aesDecodeStr(productVersion, CloudInspectServerStartup.AES256Key);
                nchome = AES256Utils.aesDecodeStr(nchome, CloudInspectServerStartup.AES256Key);
                // 对产品安装目录需要进行安全校验！
                nchome = StringUtils.filter(nchome);
                // The install path must name an existing directory; otherwise code 500 is returned
                // with the path in the message.
                File file = FileUtils.createFile(nchome);
                if(file.exists() && file.isDirectory()) {
                    UMPService ump = new UMPService();
                    ncVersion = ump.getNCVersion(nchome);
                    SPService service = new SPService();
                    spVersion = service.getSPVerison(false);
                    if(StringUtils.isEmpty(spVersion)) {
                        // "--" fills the spVersion field of the reply when no library version is
                        // found, and it also appears in the error text built below.
                        spVersion = "--";
                    }
                    // excuteScan方法调用传入产品版本参数
                    Object[] objs = service.excuteScan(serviceNum, productVersion, nchome, ncVersion);
                    JSONObject json = new JSONObject();
                    json.put("groups", objs[0]);
                    json.put("infomap", objs[1]);
                    // 返回安全补丁版本
                    json.put("spVersion", spVersion);
                    resp.put("code", "200");
                    // Here the whole result object, including spVersion, is serialized and then
                    // RSA-encrypted.
                    resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(json), clientPubKey));
                } else {
                    resp.put("code", "500");
                    resp.put("message", "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
                }
            } catch (Throwable e) {
                String msg = e.getMessage();
                // A NullPointerException is replaced by a pointer to the server log file. The
                // exact message "获取散列文件失败" is rewritten to name the library and product versions;
                // they may still be null if the failure happened before they were set.
                if(e instanceof NullPointerException) {
                    msg = "存在空指针异常，请到云巡检服务端根目录下logs目录中查看日志文件【cloudInspectServer-log.log】！";
                } else if (StringUtils.equals("获取散列文件失败", msg)) {
                    // The product directory and product version in this message come from the
                    // "home" and "scan.homeversion" system properties, not from the request
                    // parameters.
                    msg = "服务端安全补丁库版本【" + spVersion + "】尚未支持当前产品版本【" + ncVersion + "】。\n安全补丁检测执行参数信息：服务识别码版本【" + productVersion
                            + "】，产品目录【" + System.getProperty("home") + "】，产品版本【" + System.getProperty("scan.homeversion") + "】。";
                }
                Logger.error(this.getClass(), msg, e);
                resp.put("code", "500");
                resp.put("message", msg);
            } finally {
                CloudInspectServerStartup.SP_RUN_LIST.remove(uuid);
            }
        }
        return resp.toJSONString();
    }

    /**
     * 云版本安全补丁检测接口
     * @param clientPubKey 公钥AES加密后内容
     */
    @GetMapping("/scanpatchult")
    public String scanPatchUlt(@RequestParam("param1") String clientPubKey) {
        JSONObject resp = new JSONObject();

        int waitCount = 0;
        // Same wait-and-limit rule as /scanpatch: at most 50 sleeps of 5 seconds before giving up
        // with code 500.
        while (CloudInspectServerStartup.SP_UPDATE_LOCK || !CollectionUtils.isEmpty(CloudInspectServerStartup.SP_RUN_LIST)) {
            if(waitCount++ >= 50) {
                break;
            }
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                Logger.error(this.getClass(), e.getMessage(), e);
            }
        }

        if(waitCount > 50) {
            resp.put("code", "500");
            resp.put("message", "等待安全补丁库文件更新结束超时，请检查云巡检服务端并重启后再尝试执行检测！");
        } else {
            String uuid = StringUtils.getUuid();
            CloudInspectServerStartup.SP_RUN_LIST.add(uuid);
            try {
                clientPubKey = AES256Utils.aesDecodeStr(clientPubKey, CloudInspectServerStartup.AES256Key);

                SPService service = new SPService();
                // true selects the library version for this variant.
                String spVersion =  service.getSPVerison(true);

                // The service returns a JSON string whose "code" and "message" fields decide the
                // reply; if the string is not JSON or is null, the catch block answers with code
                // 500.
                String result = service.excuteScanUlt();

                JSONObject json = JSONObject.parseObject(result);
                String code = json.getString("code");

                if(StringUtils.equals("200", code)) {
                    resp.put("code", "200");
                    // spVersion is added to the service's own JSON before the whole object is
                    // encrypted.
                    json.put("spVersion", spVersion);
                    resp.put("data", RSAUtils.encryptedDataOnJava(JSONObject.toJSONString(json), clientPubKey));
                } else {
                    resp.put("code", "500");
                    // Any code other than "200" is reported as 500, passing the service's message
                    // through.
                    resp.put("message", json.getString("message"));
                }
            } catch (Throwable e) {
                String msg = e.getMessage();
                if(e instanceof NullPointerException) {
                    msg = "存在空指针异常，请到云巡检服务端根目录下logs目录中查看日志文件【cloudInspectServer-log.log】！";
                }
                Logger.error(this.getClass(), msg, e);
                resp.put("code", "500");
                resp.put("message", msg);
            } finally {
                // Unregisters this scan so waiting updates and scans can proceed.
                CloudInspectServerStartup.SP_RUN_LIST.remove(uuid);
            }
        }
        return resp.toJSONString();
    }

}
