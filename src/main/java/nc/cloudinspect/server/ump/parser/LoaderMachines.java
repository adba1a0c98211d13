/*
 * Parses the machine mapping XML found at the UMP repository path built from configFilePath. It
 * returns null instead of failing when the file is absent, is not a regular file, or is larger
 * than ConstantVO.MAX_BYTE bytes. Parse errors are not caught here and reach the caller.
 */
package nc.cloudinspect.server.ump.parser;

import java.io.File;

import nc.cloudinspect.server.ump.server.config.ConfigureParserUtils;
import nc.cloudinspect.server.ump.vo.MachinesVO;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.vo.ConstantVO;

/**
 * 从UMP仓库加载机器映射文件信息
 */
public class LoaderMachines {

	public static MachinesVO loadMachines(String configFilePath) throws Exception {
		MachinesVO machines=null;
		String path = ConstantVO.UMPREPO + configFilePath
		+ ConstantVO.MACHNIE_MAP;
		File file = FileUtils.createFile(path);
		// 检查文件的大小
		if ((file.exists()) && (file.isFile())
				&& (file.length() <= ConstantVO.MAX_BYTE)) {
			// 如果文件存在，则进行解析操作
			machines = new ConfigureParserUtils(path).LoadBeanFromXml(MachinesVO.class, null);
		}	
		
		return machines;
	}
	

}
