/*
 * Accepts a file name when it ends with any pattern from the supplied format list, so an empty
 * list accepts nothing.
 */
package nc.cloudinspect.server.ump.filter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

import lombok.Data;

import nc.cloudinspect.server.ump.vo.FormatVO;

@Data
public class ConfilctFileFormatFilter implements FilenameFilter {
	private List<FormatVO> formatVOList;

	public ConfilctFileFormatFilter(List<FormatVO> formatVOList) {
		this.formatVOList = formatVOList;
	}

	@Override
	public boolean accept(File dir, String name) {
		boolean ismatch = false;

		for (FormatVO format : formatVOList) {
			// This is a plain case-sensitive suffix test, so a name ending in .JAVA does not match
			// a .java pattern.
			if (name.endsWith(format.getPatterm())) {
				ismatch = true;
				break;
			}
		}

		return ismatch;
	}

}
