/*
 * Holds one inspection result for the inspect_result table and builds it from a JSON object whose
 * keys match the column-name constants. The JSON constructor copies each field by its constant key
 * and assigns a freshly generated result id. When the incoming result value is "--", it replaces
 * that value with one computed from the level counts held in the apptargetvalue JSON text. It also
 * turns the optional "patchlist" array into patch value objects that are linked to the new result
 * id. getFiledNames supplies the matching column list, including the inherited DEF1–DEF5 and TS
 * columns.
 */
package nc.cloudinspect.server.inspect.vo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import nc.cloudinspect.server.utils.StringUtils;

/**
 * Lombok generates the getters and setters that the JSON constructor calls, and the equality check
 * also compares the fields held in BaseVO.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class InspectResultVO extends BaseVO {

	// 巡检结果表
	public static String TABLENAME = "inspect_result";
	/**
	 * Each constant is used twice: as a column name in getFiledNames and as the JSON key that the
	 * constructor reads, so renaming one changes both the column and the expected JSON key.
	 */
	public static String SERVICENUM = "servicenum";
	public static String RESULTID = "resultid";
	public static String RECORDID = "recordid";
	public static String SERVERID = "serverid";
	public static String STEPID = "stepid";
	public static String TARGETID = "targetid";
	public static String INSPECTTIME = "inspecttime";
	public static String SERVERCODE = "servercode";
	public static String SERVERNAME = "servername";
	public static String SERVERTYPE = "servertype";
	public static String SERVERCLASSIFY = "serverclassify";
	public static String SERVERIP = "serverip";
	public static String NCHOME = "nchome";
	public static String TARGETCODE = "targetcode";
	public static String TARGETNAME = "targetname";
	public static String TARGETTYPE = "targettype";
	public static String TARGETSCOPE = "targetscope";
	public static String TARGETMODEL = "targetmodel";
	public static String TARGETNODE = "targetnode";
	public static String TARGETIMPORTANCE = "targetimportance";
	public static String TARGETDESC = "targetdesc";
	public static String RESULTVALUE = "resultvalue";
	public static String TARGETVALUE = "targetvalue";
	public static String APPTARGETVALUE = "apptargetvalue";
	public static String COMPARERESULT = "compareresult";
	public static String ISERROR = "iserror";
	public static String ISFAILED = "isfailed";
	public static String FAILMESSAGE = "failmessage";
	public static String CANUPLOAD = "canupload";
	public static String SPVERSION = "spversion";
		
	/** 递交表id*/
	private String servicenum;
	/** 巡检结果主键*/
	private String resultid;
	/** 巡检开始记录*/
	private Long recordid;
	/** 服务器ID*/
	private Long serverid;
	/** 步骤id*/
	private Long stepid;
	/** 指标id*/
	private Long targetid;
	/** 巡检时间*/
	private String inspecttime;
	/** 服务器编码*/
	private String servercode;
	/** 服务器名称*/
	private String servername;
	/** 服务器类别*/
	private String servertype;
	/** 服务器分类*/
	private String serverclassify;
	/** 服务器ip*/
	private String serverip;
	/** nchome地址*/
	private String nchome;
	/** 指标编码*/
	private String targetcode;
	/** 指标名称*/
	private String targetname;
	/** 指标类别*/
	private String targettype;
	/** 指标范围*/
	private String targetscope;
	/** 指标型号*/
	private String targetmodel;
	/** 指标节点*/
	private String targetnode;
	/** 指标重要度*/
	private Integer targetimportance;
	/** 指标描述*/
	private String targetdesc;
	/** 巡检结果值，为"--"时按apptargetvalue中的数量重新计算*/
	private String resultvalue;
	/** 指标检查值*/
	private String targetvalue;
	/** 巡检结果检查力度，JSON格式的各级数量*/
	private String apptargetvalue;
	/** 与基线值对比结果*/
	private String compareresult;
	/** 是否发生错误*/
	private String iserror;
	/** 该指标是否异常*/
	private String isfailed;
	/** 指标异常信息*/
	private String failmessage;
	/** 是否可以上送*/
	private String canupload;
	/** sp版本*/
	private String spversion;
	/** 补丁信息*/
	private java.util.List<InspectResultPatchVO> patchlist;
	
	/**
	 * Returns the column names joined by commas with no spaces, in declaration order, followed by
	 * DEF1 to DEF5 and TS. Code that pairs this list with values depends on that order.
	 */
	public static String getFiledNames(){
		return SERVICENUM + "," + RESULTID + "," + RECORDID + "," + SERVERID + "," + STEPID + "," + TARGETID + "," + INSPECTTIME
				+ "," + SERVERCODE + "," + SERVERNAME + "," + SERVERTYPE + "," + SERVERCLASSIFY + "," + SERVERIP + "," + NCHOME
				+ "," + TARGETCODE + "," + TARGETNAME + "," + TARGETTYPE + "," + TARGETSCOPE + "," + TARGETMODEL + "," + TARGETNODE
				+ "," + TARGETIMPORTANCE + "," + TARGETDESC + "," + RESULTVALUE + "," + TARGETVALUE + "," + APPTARGETVALUE
				+ "," + COMPARERESULT + "," + ISERROR + "," + ISFAILED + "," + FAILMESSAGE + "," + CANUPLOAD + "," + SPVERSION
				+ "," + DEF1 + "," + DEF2 + "," + DEF3 + "," + DEF4 + "," + DEF5 + "," + TS;
	}
	
	
	public InspectResultVO(){}
	
	/**
	 * Every scalar field is read with fastjson getters, so a key that is absent leaves the field
	 * null. The exception is the recomputed result value.
	 */
	public InspectResultVO(String servicenum, JSONObject json){
		this.setServicenum(servicenum);
		// The result id is always newly generated with the "RST-" prefix and is never read from
		// the JSON. Building twice from the same JSON therefore gives two different ids, and the
		// patches created below carry this id.
		String resultnid = StringUtils.getUuidWithPrefix("RST-");
		this.setResultid(resultnid);
		this.setRecordid(json.getLong(RECORDID));
		this.setServerid(json.getLong(SERVERID));
		this.setStepid(json.getLong(STEPID));
		this.setTargetid(json.getLong(TARGETID));
		this.setInspecttime(json.getString(INSPECTTIME));
		this.setServercode(json.getString(SERVERCODE));
		this.setServername(json.getString(SERVERNAME));
		this.setServertype(json.getString(SERVERTYPE));
		this.setServerclassify(json.getString(SERVERCLASSIFY));
		this.setServerip(json.getString(SERVERIP));
		this.setNchome(json.getString(NCHOME));
		this.setTargetcode(json.getString(TARGETCODE));
		this.setTargetname(json.getString(TARGETNAME));
		this.setTargettype(json.getString(TARGETTYPE));
		this.setTargetscope(json.getString(TARGETSCOPE));
		this.setTargetmodel(json.getString(TARGETMODEL));
		this.setTargetnode(json.getString(TARGETNODE));
		this.setTargetimportance(json.getInteger(TARGETIMPORTANCE));
		this.setTargetdesc(json.getString(TARGETDESC));
		
		String resultValue = json.getString(RESULTVALUE);
		String appTargetValue = json.getString(APPTARGETVALUE);
		// Recomputation happens only for the literal "--"; any other value, including null, is
		// stored exactly as received.
		if(StringUtils.equals("--",resultValue)){
			JSONObject numJSON = JSONObject.parseObject(appTargetValue);
			// getIntValue returns 0 for a missing count key, so an absent level counts as zero,
			// for example {"allHnum":3} gives allHnum=3 and the other five counts 0.
			int allHnum = numJSON.getIntValue("allHnum");
			int allMnum = numJSON.getIntValue("allMnum");
			int allLnum = numJSON.getIntValue("allLnum");
			int unHnum = numJSON.getIntValue("uninsHnum");
			int unMnum = numJSON.getIntValue("uninsMnum");
			int unLnum = numJSON.getIntValue("uninsLnum");
			resultValue = StringUtils.reComputeScore(allHnum, allMnum, allLnum, unHnum, unMnum, unLnum);
		}
		this.setResultvalue(resultValue);
		this.setTargetvalue(json.getString(TARGETVALUE));
		// The original apptargetvalue text is kept unchanged even when it was used to recompute
		// resultvalue, so the counts behind the score remain available.
		this.setApptargetvalue(appTargetValue);
		this.setCompareresult(json.getString(COMPARERESULT));
		this.setIserror(json.getString(ISERROR));
		this.setIsfailed(json.getString(ISFAILED));
		this.setFailmessage(json.getString(FAILMESSAGE));
		this.setCanupload(json.getString(CANUPLOAD));
		this.setSpversion(json.getString(SPVERSION));
		this.setDef1(json.getString(DEF1));
		this.setDef2(json.getString(DEF2));
		this.setDef3(json.getString(DEF3));
		this.setDef4(json.getString(DEF4));
		this.setDef5(json.getString(DEF5));
		this.setTs(json.getString(TS));
		// "patchlist" is a literal key and not one of the column constants, because patches are
		// stored as separate objects. getJSONArray yields null when the key is absent, and
		// getPatchList accepts that.
		JSONArray jsonArr = json.getJSONArray("patchlist");
		List<InspectResultPatchVO> patchinfos = getPatchList(resultnid, jsonArr);
		this.setPatchlist(patchinfos);
	}
	
	
	/**
	 * Returns a new list with one InspectResultPatchVO per array element, in array order, each
	 * built with the given result id. A null or empty array gives an empty list rather than null.
	 */
	private List<InspectResultPatchVO> getPatchList(String resultid, JSONArray datas){
		List<InspectResultPatchVO> patchList = new ArrayList<>();
		if(null == datas || datas.isEmpty()){
			return patchList;
		}
		for(int i=0;i<datas.size();i++){
			JSONObject json = datas.getJSONObject(i);
			InspectResultPatchVO patch = new InspectResultPatchVO(resultid, json);
			patchList.add(patch);
		}
		return patchList;
	}
}
