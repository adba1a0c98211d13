/*
 * Maps one patch entry of an inspection result from a JSON object into typed fields. The lowercase
 * key names are kept as static constants, which serve both for the JSON lookups and for the
 * comma-separated name list. The JSON constructor reads each key through its constant, so a
 * constant's value is the key it reads, while the caller supplies the result id separately.
 * getFiledNames joins the same constants, plus the inherited spare fields and timestamp, in a
 * fixed order. Fields start as null and stay null for any key the JSON lacks.
 */
package nc.cloudinspect.server.inspect.vo;

import com.alibaba.fastjson.JSONObject;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Equality and hashCode cover this class's fields plus the inherited def1–def5 and ts, because
 * callSuper delegates to the BaseVO versions that Lombok generates.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class InspectResultPatchVO extends BaseVO {

    /**
     * 表名
     */
    public static String TABLENAME = "inspect_result_patch";


    /**
     * 扫描ID
     */
    public static String SCANID = "scanid";

    /**
     * 记录ID
     */
    public static String RECORDID = "recordid";

    /**
     * 巡检结果ID
     */
    public static String RESULTID = "resultid";

    /**
     * 模块ID
     */
    public static String PATCHID = "patchid";

    /**
     * 补丁编码
     */
    public static String PATCHCODE = "patchcode";

    /**
     * nc编码
     */
    public static String PATCHNCODE = "patchncode";

    /**
     * 模块名
     */
    public static String PATCHNAME = "patchname";

    /**
     * 模块描述
     */
    public static String PATCHDESC = "patchdesc";

    /**
     * 补丁级别
     */
    public static String PATCHLEVEL = "patchlevel";

    /**
     * 是否已安装
     */
    public static String HASINSTALLED = "hasinstalled";

    /**
     * 安装Message
     */
    public static String INSTALLMESSAGE = "installmessage";

    /**
     * 主补丁编码
     */
    public static String DPATCHCODE = "dpatchcode";

    /**
     * 主补丁名称
     */
    public static String DPATCHNAME = "dpatchname";

    /**
     * 补丁提供者
     */
    public static String PROVIDER = "provider";

    /**
     * 下载连接
     */
    public static String DOWNLOADLINK = "downloadlink";

    /**
     * 是否失败
     */
    public static String ISFAILED = "isfailed";

    /**
     * 失败消息
     */
    public static String FAILMESSAGE = "failmessage";

    /**
     * 安装插件Message
     */
    public static String FILEMESSAGE = "filemessage";

    /**
     * 是否被标记
     */
    public static String ISMARKED = "ismarked";

    /**
     * 安装时间
     */
    public static String INSTALLTIME = "installtime";

    /**
     * 集成时间
     */
    public static String INTEGRATIONTIME = "integrationtime";

    /**
     * 批Message
     */
    public static String BATCHMESSAGE = "batchmessage";

    /**
     * 拓展信息
     */
    public static String EXTINFO = "extinfo";

    /**
     * 服务端信息
     */
    public static String SERVERINFO = "serverinfo";

    /**
     * NChome信息
     */
    public static String NCHOME = "nchome";

    /**
     * Returns the key names as one comma-separated string covering the keys the JSON constructor
     * fills, but not serverinfo or nchome; serverid has no constant at all.
     */
    public static String getFiledNames() {
        // The constants are read on each call, so the result follows their current values. With
        // the values shown it is 29 names joined by 28 commas, starting "scanid,recordid,resultid"
        // and ending "def5,ts", with no trailing comma or spaces.
        return SCANID + "," + 
        RECORDID + "," + 
        RESULTID + "," + 
        PATCHID + "," + 
        PATCHCODE + "," + 
        PATCHNCODE + "," + 
        PATCHNAME + "," + 
        PATCHDESC + "," + 
        PATCHLEVEL + "," + 
        HASINSTALLED + "," + 
        INSTALLMESSAGE + "," + 
        DPATCHCODE + "," + 
        DPATCHNAME + "," + 
        PROVIDER + "," + 
        DOWNLOADLINK + "," + 
        ISFAILED + "," + 
        FAILMESSAGE + "," + 
        FILEMESSAGE + "," + 
        ISMARKED + "," + 
        INSTALLTIME + "," + 
        INTEGRATIONTIME + "," + 
        BATCHMESSAGE + "," + 
        EXTINFO + "," + 
        DEF1 + "," + 
        DEF2 + "," + 
        DEF3 + "," + 
        DEF4 + "," + 
        DEF5 + "," + 
        TS;
    }

    /**
     * Declared explicitly because adding the JSON constructor removes Java's implicit no-argument
     * one; every field stays null until set.
     */
    public InspectResultPatchVO() {

    }

    /**
     * Copies each key from json into the field of the same name. serverid, serverinfo and nchome
     * are not assigned here and stay null. A null json throws NullPointerException at the first
     * read.
     */
    public InspectResultPatchVO(String resultid, JSONObject json) {
        // fastjson's getLong returns null for a missing or null key, so scanid and recordid may be
        // null.
        setScanid(json.getLong(SCANID));
        setRecordid(json.getLong(RECORDID));
        // The result id comes from the argument, so any resultid key inside json is ignored.
        setResultid(resultid);
        setPatchid(json.getString(PATCHID));
        setPatchcode(json.getString(PATCHCODE));
        setPatchncode(json.getString(PATCHNCODE));
        setPatchname(json.getString(PATCHNAME));
        setPatchdesc(json.getString(PATCHDESC));
        // patchlevel and hasinstalled are read as Integer, so a missing key leaves null rather
        // than 0.
        setPatchlevel(json.getInteger(PATCHLEVEL));
        setHasinstalled(json.getInteger(HASINSTALLED));
        setInstallmessage(json.getString(INSTALLMESSAGE));
        setDpatchcode(json.getString(DPATCHCODE));
        setDpatchname(json.getString(DPATCHNAME));
        setProvider(json.getString(PROVIDER));
        setDownloadlink(json.getString(DOWNLOADLINK));
        // isfailed and ismarked are kept as strings; getString returns the text form of a
        // non-string JSON value, e.g. true becomes "true".
        setIsfailed(json.getString(ISFAILED));
        setFailmessage(json.getString(FAILMESSAGE));
        setFilemessage(json.getString(FILEMESSAGE));
        setIsmarked(json.getString(ISMARKED));
        setInstalltime(json.getString(INSTALLTIME));
        setIntegrationtime(json.getString(INTEGRATIONTIME));
        setBatchmessage(json.getString(BATCHMESSAGE));
        setExtinfo(json.getString(EXTINFO));
        // The spare fields and timestamp are set through setters inherited from BaseVO, using the
        // base class's key constants.
        setDef1(json.getString(DEF1));
        setDef2(json.getString(DEF2));
        setDef3(json.getString(DEF3));
        setDef4(json.getString(DEF4));
        setDef5(json.getString(DEF5));
        setTs(json.getString(TS));
    }

    /**
     * 扫描ID
     */
    private Long scanid;

    /**
     * 记录ID
     */
    private Long recordid;

    /**
     * 巡检结果ID
     */
    private String resultid;

    /**
     * 模块ID
     */
    private String patchid;

    /**
     * 补丁编码
     */
    private String patchcode;

    /**
     * nc编码
     */
    private String patchncode;

    /**
     * 模块名
     */
    private String patchname;

    /**
     * 模块描述
     */
    private String patchdesc;

    /**
     * 补丁级别
     */
    private Integer patchlevel;

    /**
     * 是否已安装
     */
    private Integer hasinstalled;

    /**
     * 安装Message
     */
    private String installmessage;

    /**
     * 主补丁编码
     */
    private String dpatchcode;

    /**
     * 主补丁名称
     */
    private String dpatchname;

    /**
     * 补丁提供者
     */
    private String provider;

    /**
     * 下载连接
     */
    private String downloadlink;

    /**
     * 是否失败
     */
    private String isfailed;

    /**
     * 失败消息
     */
    private String failmessage;

    /**
     * 安装插件Message
     */
    private String filemessage;

    /**
     * 是否被标记
     */
    private String ismarked;

    /**
     * 安装时间
     */
    private String installtime;

    /**
     * 集成时间
     */
    private String integrationtime;

    /**
     * 批Message
     */
    private String batchmessage;

    /**
     * 拓展信息
     */
    private String extinfo;

    /**
     * 服务端ID
     */
    private Long serverid;

    /**
     * 服务端信息
     */
    private String serverinfo;

    /**
     * NChome信息
     */
    private String nchome;

}
