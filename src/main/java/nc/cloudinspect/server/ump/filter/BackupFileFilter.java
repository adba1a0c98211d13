/*
 * Accepts a path only when it is an existing regular file, so directories and missing paths are
 * skipped.
 */
package nc.cloudinspect.server.ump.filter;

import java.io.File;
import java.io.FileFilter;

public class BackupFileFilter implements FileFilter {

	@Override
	public boolean accept(File pathname) {
		boolean ismatch = false;

		if (pathname.isFile()) {
			ismatch = true;
		}

		return ismatch;
	}

}
