/*
 * Holds one patch backup record that XStream maps to and from a backup element, with each field
 * written under its alias and the file set as a nested element. Equality and hashing rest on the
 * patch id alone, so sets and maps keep at most one backup per patch id.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * 补丁备份文件VO
 */
@Getter
@Setter
@XStreamAlias("backup")
public class BackUpVO {
	
	@XStreamAlias("patchId")
	private String patchId;
	
	@XStreamAlias("backPath")
	private String backPath;
	
	@XStreamAlias("ncHome")
	private String ncHome;
	
	@XStreamAlias("backTime")
	private String backTime;
	
	@XStreamAlias("modules")
	private String modules;

	@XStreamAlias("PatchName")
	private String PatchName;
	
	@XStreamAlias("fileSet")
	private FileSet fileSet;
	
	/**
	 * Kept only in memory; XStream skips it when writing and reading, so it is 0 on a backup read
	 * from XML.
	 */
	@XStreamOmitField
	private int indexnum;
	
	public BackUpVO() {
	}

	public BackUpVO(String patchId, String backPath, String ncHome,
			String backTime, String modules, FileSet fileSet,String PatchName) {
		super();
		this.patchId = patchId;
		this.backPath = backPath;
		this.ncHome = ncHome;
		this.backTime = backTime;
		this.modules = modules;
		this.fileSet = fileSet;
		this.PatchName = PatchName;
	}

	@Override
	public String toString() {
		return "BackUpVO [backPath=" + backPath + ", fileSet=" + fileSet
				+ ", modules=" + modules + ", ncHome=" + ncHome + ", patchId="
				+ patchId + "]";
	}

	// Backups with the same patch id count as equal
	@Override
	public boolean equals(Object obj) {
		if (super.equals(obj)){
			return true;
		}
		if (obj instanceof BackUpVO) {
			BackUpVO back = (BackUpVO)obj;
			if (Objects.equals(this.patchId, back.patchId)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes only patchId to match equals; a null id hashes to 0, and two backups whose ids
		// are both null count as equal.
		return Objects.hashCode(patchId);
	}
	
	
}
