/*
 * Holds one patch's pk, name, directories, files to back up, changed modules and md5, with plain
 * getters and setters and no checks.
 */
package nc.cloudinspect.server.ump.patchmng.util;

import java.util.List;

public class PatchFileInfo {
	private String patchpk;
	private String patchName;
	private List<String> derectorys;
	
	//需要备份的文件
	private List<String> needBackFiles;
	//补丁修改的模块
	private List<String> modules;
	//补丁md5
	private String md5;
	/**
	 * Getters return the stored list itself, so changes made by a caller are visible through this
	 * object.
	 */
	public List<String> getDerectorys() {
		return derectorys;
	}
	public void setDerectorys(List<String> derectorys) {
		this.derectorys = derectorys;
	}
	public List<String> getNeedBackFiles() {
		return needBackFiles;
	}
	public void setNeedBackFiles(List<String> needBackFiles) {
		this.needBackFiles = needBackFiles;
	}
	public String getPatchpk() {
		return patchpk;
	}
	public void setPatchpk(String patchpk) {
		this.patchpk = patchpk;
	}
	public String getPatchName() {
		return patchName;
	}
	public void setPatchName(String patchName) {
		this.patchName = patchName;
	}
	public List<String> getModules() {
		return modules;
	}
	public void setModules(List<String> modules) {
		this.modules = modules;
	}
	public String getMd5() {
		return md5;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
}
