/*
 * Accepts only paths that exist and are directories, for use with File.listFiles.
 */
package nc.cloudinspect.server.ump.filter;

import java.io.File;
import java.io.FileFilter;

public class BackupDirectoryFilter implements FileFilter {

	@Override
	public boolean accept(File pathname) {
		return pathname.exists() && pathname.isDirectory();
	}
}
