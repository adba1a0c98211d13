/*
 * Wraps the list of files that XStream reads from or writes to an exfiles element.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 冲突忽略文件列表
 */
@Data
@XStreamAlias("exfiles")
public class ConflictExcludeVO {
	
	private List<ExcludeFileVO> excludefiles = new ArrayList<ExcludeFileVO>();

	public ConflictExcludeVO() {
	}

	public ConflictExcludeVO(List<ExcludeFileVO> excludefiles) {
		// Replaces the empty default list with the given list reference, even when that argument
		// is null.
		this.excludefiles = excludefiles;
	}

	


}
