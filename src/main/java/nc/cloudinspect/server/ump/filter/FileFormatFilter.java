/*
 * Accepts a file name when it ends with any configured pattern, compared case-sensitively.
 */
package nc.cloudinspect.server.ump.filter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

import lombok.Data;

import nc.cloudinspect.server.ump.vo.FormatVO;

@Data
public class FileFormatFilter implements FilenameFilter {
	private boolean issp = false;
	private List<FormatVO> formatVOList;

	/**
	 * The list is kept by reference, so with issp set the caller's own list gains the .jsp and
	 * .html entries. Building two filters on the same list adds both entries twice.
	 */
	public FileFormatFilter(boolean issp, List<FormatVO> formatVOList) {
		this.issp = issp;
		this.formatVOList = formatVOList;
		
		// page files are matched as well in this mode
		if (issp) {
			FormatVO jspFormat = new FormatVO();
			jspFormat.setPatterm(".jsp");
			this.formatVOList.add(jspFormat);
			
			FormatVO htmlFormat = new FormatVO();
			htmlFormat.setPatterm(".html");
			this.formatVOList.add(htmlFormat);
		}
	}

	@Override
	public boolean accept(File dir, String name) {
		boolean ismatch = false;
		
		for (FormatVO format : formatVOList) {
			if (name.endsWith(format.getPatterm())) {
				ismatch = true;
				break;
			}
		}
		
		return ismatch;
	}

}
