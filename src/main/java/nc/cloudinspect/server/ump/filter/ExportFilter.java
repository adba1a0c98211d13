/*
 * Accepts every path that is not a directory, including paths that do not exist.
 */
package nc.cloudinspect.server.ump.filter;

import java.io.File;
import java.io.FileFilter;

public class ExportFilter implements FileFilter {

	@Override
	public boolean accept(File pathname) {
		boolean ismatch = true;
		if (pathname.isDirectory()) {
			ismatch = false;
		}
		return ismatch;
	}

}
