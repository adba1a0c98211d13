/*
 * Groups four comparators that order InstalledModuleVO objects by code, name, version or module
 * directory. Each one maps the field's compareTo result to exactly -1, 0 or 1. They are inner,
 * non-static classes, so each needs an enclosing instance, as in new CompareMethodImpl().new
 * CodeCompare().
 */
package nc.cloudinspect.server.ump.filter;

import java.util.Comparator;

import nc.cloudinspect.server.ump.vo.InstalledModuleVO;

public class CompareMethodImpl {

	public class CodeCompare implements Comparator<InstalledModuleVO> {

		@Override
		public int compare(InstalledModuleVO o1, InstalledModuleVO o2) {
			// compareTo is called up to twice, and callers see only the sign: a result of 5
			// becomes 1 and -3 becomes -1.
			if (o1.getCode().compareTo(o2.getCode()) > 0) {
				return 1;
			} else if (o1.getCode().compareTo(o2.getCode()) < 0) {
				return -1;
			} else {
				return 0;
			}
		}

	}

	public class NameCompare implements Comparator<InstalledModuleVO> {

		@Override
		public int compare(InstalledModuleVO o1, InstalledModuleVO o2) {
			if (o1.getName().compareTo(o2.getName()) > 0) {
				return 1;
			} else if (o1.getName().compareTo(o2.getName()) < 0) {
				return -1;
			} else {
				return 0;
			}
		}

	}

	public class VersionCompare implements Comparator<InstalledModuleVO> {

		@Override
		public int compare(InstalledModuleVO o1, InstalledModuleVO o2) {

			if (o1.getVersion().compareTo(o2.getVersion()) > 0) {
				return 1;
			} else if (o1.getVersion().compareTo(o2.getVersion()) < 0) {
				return -1;
			} else {
				return 0;
			}
		}

	}

	public class ModuledirCompare implements Comparator<InstalledModuleVO> {

		@Override
		public int compare(InstalledModuleVO o1, InstalledModuleVO o2) {

			if (o1.getModuledir().compareTo(o2.getModuledir()) > 0) {
				return 1;
			} else if (o1.getModuledir().compareTo(o2.getModuledir()) < 0) {
				return -1;
			} else {
				return 0;
			}
		}

	}

}
