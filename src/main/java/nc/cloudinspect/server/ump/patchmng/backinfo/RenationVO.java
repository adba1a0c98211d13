/*
 * One link between a merge patch and a patch merged into it, stored as three attributes of a patch
 * element.
 */
package nc.cloudinspect.server.ump.patchmng.backinfo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

@XStreamAlias("patch")
public class RenationVO implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * RenationManager matches a key against either selfpk or otherpk when deleting or looking up a
	 * relation.
	 */
	@XStreamAsAttribute
	private String selfpk;
	@XStreamAsAttribute
	private String otherpk;
	/**
	 * Set by RenationManager.add to maxNum plus one.
	 */
	@XStreamAsAttribute
	private int index;
	public String getSelfpk() {
		return selfpk;
	}
	public void setSelfpk(String selfpk) {
		this.selfpk = selfpk;
	}
	public String getOtherpk() {
		return otherpk;
	}
	public void setOtherpk(String otherpk) {
		this.otherpk = otherpk;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int num) {
		this.index = num;
	}
	

}
