/*
 * Holds one patch record's fields, with Lombok's @Data generating accessors, toString and a
 * no-argument constructor, and @EqualsAndHashCode basing equality and hashing on every instance
 * field. Records can be serialized, and sorting a list of them puts them in descending handletime
 * order. Several fields start with non-null defaults rather than null.
 */
package nc.cloudinspect.server.ump.vo;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode
public class PatchRecordVO implements Serializable, Comparable<PatchRecordVO> {
	private static final long serialVersionUID = 1L;
	private String patchpk;
	private String patchname;
	private String patchcode;
	private String projectpk;
	private Date downloadtime;
	private Date installtime;
	private Date rollbacktime;
	private Date synchronizetime;
	/**
	 * Because this boolean's name starts with "is", Lombok names its accessors isNewPatchinfo()
	 * and setNewPatchinfo(...), not getIsNewPatchinfo().
	 */
	private boolean isNewPatchinfo = false;
	private String patchdesc = "暂无使用方法和注意事项";
	private Integer patchstatus = 0;
	private Integer synchronizeflag = 0;

	private Integer patchType = 1;

	private String patchSource;

	private String promdesc;

	private String baseline;

	private String testcase;

	private String log;

	private String patchhandleinf = "重现过程";

	private String patchPath;

	private String moduleList;

	private String handler;

	private Date handletime;

	private String pkauthor;
	private String patchVersion;
	private Integer hadComment = 0;
	private String ismbillno;
	private String serverpk;

	private String modules;
	private int ismerge;
	/**
	 * The generated equals and hashCode compare these byte arrays by content, so records holding
	 * equal bytes in separate arrays are still equal.
	 */
	private byte[] indexdata;
	private byte[] backinfo;
	private String relateproject;
	private int indexNum;
	private String modulename;

	private String createTime;
	private String ehpversion;
	private String ehpversioncode;
	private String patchpriority;
	private String middlewaretime;
	private String deparment;
	private int isHistory;
	private int containssql = 0;
	private String agentType;
	private String somacode;
	private String needdeploy;
	private String issp;
	private String ismp;
	private String servicenum;
	private String installgenerate;

	private String dummy1;
	private String dummy2;
	private String dummy3;
	private String dummy4;
	private String dummy5;
	private String dummy6;
	private String dummy7;
	private String dummy8;
	private String dummy9;
	private String dummy10;
	private String dummy11;
	private String dummy12;
	private String dummy13;
	private String dummy14;
	private String dummy15;
	private String dummy16;
	private String dummy17;
	private String dummy18;
	private String dummy19;
	private String dummy20;
	private String dummy21;
	private String dummy22;
	private String dummy23;
	private String dummy24;
	private String dummy25;
	private String dummy26;
	private String dummy27;
	private String dummy28;
	private String dummy29;
	private String dummy30;

	// Orders by handletime, latest first
	@Override
	public int compareTo(PatchRecordVO o) {
		// Both records need a non-null handletime, because Date.compareTo throws
		// NullPointerException on null. Example: if this record was handled later than o, the
		// comparison is positive, -1 is returned, and this record sorts first.
		if (this.handletime.compareTo(o.handletime) > 0)
			return -1;
		if (this.handletime.compareTo(o.handletime) < 0)
			return 1;
		// Equal handletimes give 0 even when other fields differ.
		return 0;
	}
}
