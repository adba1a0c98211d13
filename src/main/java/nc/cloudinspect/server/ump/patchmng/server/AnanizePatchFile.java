/*
 * Turns the bytes of a patch archive into a PatchFileInfo. FileByteOperatorUtil lists the entry
 * paths and the module names. Paths under a leading replacement folder are made relative to it and
 * normalized by FileUtils.replaceSeparator, and that one list is used both as the path list and as
 * the backup list. Module names are checked against the modules folder under nchome, but a missing
 * folder is only logged and does not stop the result. Any failure is rethrown as a single
 * Exception that keeps the cause.
 */
package nc.cloudinspect.server.ump.patchmng.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.patchmng.util.FileByteOperatorUtil;
import nc.cloudinspect.server.ump.patchmng.util.PatchFileInfo;
import nc.cloudinspect.server.utils.FileUtils;

/**
 * 解析jar包文件路径
 *
 *
 */
public class AnanizePatchFile {

	public AnanizePatchFile() {
	}

	/**
	 * 解析补丁文件，获取其中包含的文件路径和模块
	 */
	public  PatchFileInfo ananizePatchFile(byte[] fileData,String nchome)throws Exception {
		// Stays null when fileData is null or empty, so callers get null rather than an empty info
		// in that case.
		PatchFileInfo fileInfo = null;
		try {
			FileByteOperatorUtil util=new FileByteOperatorUtil();
			if (fileData != null && fileData.length > 0) {
				List<String> files=util.parserzipFilePath(nchome,fileData);
				List<String> derectorys=new ArrayList<String>();
				for (String derectory : files) {
					String path=null;
					if (derectory.startsWith("replacement")) {
						// For the entry replacement/modules/a/x.class, indexOf gives 0 and the 12
						// characters of replacement/ are skipped, leaving modules/a/x.class.
						path = derectory.substring(derectory.indexOf("replacement") + "replacement/".length());
					}else{
						path=derectory;
					}
					derectorys.add(FileUtils.replaceSeparator(path));
				}
				fileInfo = new PatchFileInfo();
				fileInfo.setDerectorys(derectorys);
				// The same list is passed to both setters, so every path in the patch is also
				// marked for backup.
				fileInfo.setNeedBackFiles(derectorys);//需要备份的文件是补丁包中所有文件
				List<String> modules = util.getModulesNamesFromJar(nchome,fileData);
				// Modules are set only when at least one is found, so an archive without modules
				// leaves PatchFileInfo's module list as it was.
				if (modules != null && modules.size() > 0) {
					checkModulesExist(modules, nchome);
					fileInfo.setModules(modules);
				}
			}
			return fileInfo;
		} catch (Exception e) {
			throw new Exception("补丁文件分析过程异常:" + e.getMessage(),e);
		}
	}

	/**
	 * 检查安装信息中指定的模块是否是ncHome/modules下被证实安装过的模块  --补丁文件中须安装的模块必须在 ncHome/modules下存在同名的模块安装
	 * 文件夹
	 */
	private  void checkModulesExist(List<String> modules, String nchome) {
		if (modules != null && modules.size() > 0) {
			for (String module : modules) {
				// For nchome /opt/nc and module uap this checks /opt/nc/modules/uap, with the
				// platform separator between parts.
				File file = new File(nchome + File.separator + "modules" + File.separator + module);
				if (!file.isDirectory()) {//不存在同名的模块安装文件夹
                    Logger.error(FileUtils.getConfigFilePath(nchome), this.getClass(), "补丁文件中涉及模块"+module+"，但是NC_HOME中不存在");
				}
			}
		}
	}
}
