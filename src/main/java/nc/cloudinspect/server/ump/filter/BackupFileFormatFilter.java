package nc.cloudinspect.server.ump.filter;

import java.io.File;
import java.io.FileFilter;

public class BackupFileFormatFilter implements FileFilter {

	/*
	 * Accepts plain files except jars, Excel sheets and the backup info file.
	 */
	@Override
	public boolean accept(File pathname) {
		boolean ismatch = false;

		String name = pathname.getName();

		// The name checks are case-sensitive, so names ending in .JAR or .XLS are still accepted.
		if (!name.endsWith(".jar") && pathname.isFile()
				&& !"patchBackInfo.xml".equals(name) && !name.endsWith(".xls") ) {
			ismatch = true;
		}

		return ismatch;
	}

}
