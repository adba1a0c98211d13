/*
 * XStream root object of the relation file: the relation list plus the highest index handed out so
 * far.
 */
package nc.cloudinspect.server.ump.patchmng.backinfo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

/**
 * 补丁关联补丁关系总类
 *
 */
@XStreamAlias("renation")
public class MergePatchRenationVO implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Implicit list: each RenationVO is written as a patch element directly under renation, with
	 * no wrapper element.
	 */
	@XStreamImplicit(itemFieldName = "patch")
	private List<RenationVO> patch;
	
	/**
	 * RenationManager.add raises this on each addition and delete never lowers it, so indexes are
	 * not reused after a delete.
	 */
	private int maxNum;

	public List<RenationVO> getPatch() {
		return patch;
	}

	public void setPatch(List<RenationVO> patch) {
		this.patch = patch;
	}

	public int getMaxNum() {
		return maxNum;
	}

	public void setMaxNum(int maxNum) {
		this.maxNum = maxNum;
	}

	
}
