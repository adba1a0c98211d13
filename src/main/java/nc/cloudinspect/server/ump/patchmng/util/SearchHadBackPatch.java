/*
 * Orders PatchVO objects by ascending backup number. Integer.compare avoids the overflow that
 * subtraction could hit.
 */
package nc.cloudinspect.server.ump.patchmng.util;

import java.util.Comparator;

import nc.cloudinspect.server.ump.patchmng.backinfo.PatchVO;

/**
 * 按备份序号比较补丁
 */
public class SearchHadBackPatch implements Comparator<PatchVO> {

	@Override
	public int compare(PatchVO o1, PatchVO o2) {
		return Integer.compare(o1.getNumber(), o2.getNumber());
	}
}
