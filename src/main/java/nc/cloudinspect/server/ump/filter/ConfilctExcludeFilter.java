/*
 * Rejects a file whose absolute path, with separators normalized, ends with any configured exclude
 * path or contains a fixed marker substring. When the exclude list is null or empty, every file is
 * accepted, whether or not its path holds the marker.
 */
package nc.cloudinspect.server.ump.filter;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

import lombok.Data;

import nc.cloudinspect.server.ump.vo.ConflictExcludeVO;
import nc.cloudinspect.server.ump.vo.ExcludeFileVO;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.StringUtils;

@Data
public class ConfilctExcludeFilter implements FileFilter {

	private ConflictExcludeVO confExVO;

	public ConfilctExcludeFilter(ConflictExcludeVO confExVO) {
		this.confExVO = confExVO;
	}

	@Override
	public boolean accept(File file) {

		boolean ismatch = true;

		List<ExcludeFileVO> excludefiles = this.confExVO.getExcludefiles();

		if (excludefiles != null && excludefiles.size() > 0) {

			for (ExcludeFileVO vo : excludefiles) {
				// Both the configured path and the file path go through replaceSeparator, so the
				// suffix test compares them in the same separator form.
				String suffix = FileUtils.replaceSeparator(vo.getPath());
				String fileName = FileUtils.replaceSeparator(file.getAbsolutePath());
				if (StringUtils.contains(fileName, "Yonyou_YonScan_") || StringUtils.endsWith(fileName, suffix)) {
					ismatch = false;
					break;
				}
			}

		}
		return ismatch;
	}
}
