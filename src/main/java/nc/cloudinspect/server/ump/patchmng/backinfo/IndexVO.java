/*
 * Serializable root of the backup index. The list starts empty, so callers can add without a null
 * check.
 */
package nc.cloudinspect.server.ump.patchmng.backinfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * 补丁备份索引：已备份的补丁及其备份序号
 */
@Getter
public class IndexVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<PatchVO> patchVOs = new ArrayList<PatchVO>();
}
