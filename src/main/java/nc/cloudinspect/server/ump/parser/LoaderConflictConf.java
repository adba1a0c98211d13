/*
 * Loads the cluster conflict scanner settings and the conflict exclude list from XML files under
 * the UMP home. If the exclude file is missing, loadExcludeInfo first seeds it from the initial
 * config copy. It then parses both the user file and the initial file and adds any initial entries
 * whose path the user file lacks. Both methods log errors against configFilePath and rethrow them
 * wrapped with a prefixed message.
 */
package nc.cloudinspect.server.ump.parser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.server.config.ConfigureParserUtils;
import nc.cloudinspect.server.ump.vo.ConflictExcludeVO;
import nc.cloudinspect.server.ump.vo.ExcludeFileVO;
import nc.cloudinspect.server.ump.vo.ScannerVO;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.vo.ConstantVO;

/**
 * 加载集群冲突扫描配置及排除文件信息
 */
public class LoaderConflictConf {
	public static ScannerVO loadScannerInfo(String configFilePath, String umphome) throws Exception {
		ScannerVO scanner=null;
		try {			
			String filePath = umphome+ConstantVO.CLUSTER_CONFLICT_CONFIG;
			// Any parse or I/O failure while reading the conflict config under umphome is logged
			// as an error and rethrown wrapped.
			scanner = new ConfigureParserUtils(filePath).LoadBeanFromXml(ScannerVO.class, null);
		} catch (Exception e) {
			Logger.error(configFilePath, LoaderConflictConf.class, "加载UMP扫描配置信息出错："+e.getMessage(), e);
			throw new Exception("加载UMP扫描配置信息出错："+e.getMessage(), e);
		}
		return scanner;
	}
	
	public static ConflictExcludeVO loadExcludeInfo(String configFilePath, String umphome) throws Exception {
		ConflictExcludeVO confExVO=null;
		try {
			String filePath = umphome+ConstantVO.CLUSTER_CONFLICT_EXCLUDE;
			String initFilePath = ConstantVO.INIT_CONFIG_PATH+ConstantVO.CLUSTER_CONFLICT_EXCLUDE;
			File file = FileUtils.createFile(filePath);
			// Copying the initial file means the first run starts from the default list, and the
			// parse below finds a file to read.
			if(!file.exists()){
				File cccExSrc = FileUtils.createFile(initFilePath);
				FileUtils.copyFile(cccExSrc,new File(filePath));
			}
			confExVO=new ConfigureParserUtils(filePath).LoadBeanFromXml(ConflictExcludeVO.class, null);
			ConflictExcludeVO confExVOInit = new ConfigureParserUtils(initFilePath).LoadBeanFromXml(ConflictExcludeVO.class, null);
			
			List<ExcludeFileVO> excludefiles = confExVO.getExcludefiles();
			List<ExcludeFileVO> excludefilesInit = confExVOInit.getExcludefiles();
			// Merges by path. With user paths [a, b] and initial paths [b, c], only c is appended,
			// giving [a, b, c]. User entries keep their order and win on duplicate paths. The
			// merged list exists only in the returned object; nothing here writes it back to disk.
			List<String> pathList = new ArrayList<String>();
			for(ExcludeFileVO vo : excludefiles){
				pathList.add(vo.getPath());
			}
			for(ExcludeFileVO vo : excludefilesInit){
				if(pathList.contains(vo.getPath())){
					continue;
				}else{
					excludefiles.add(vo);
				}
			}
			confExVO.setExcludefiles(excludefiles);			
		} catch (Exception e) {
			Logger.error(configFilePath, LoaderConflictConf.class, "加载UMP扫描配置排除信息出错："+e.getMessage(), e);
			throw new Exception("加载UMP扫描配置排除信息出错："+e.getMessage(), e);
		}
		return confExVO;
	}
}
