/*
 * Reads installed-module records from two history XML files under nchome and merges them into one
 * InstallRecordVO. Each file is parsed by an XStream instance and retried once with a second
 * charset if the first attempt fails. Either file may be missing, but if neither yields a record
 * the method throws.
 */
package nc.cloudinspect.server.ump.parser;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.vo.InstallRecordVO;
import nc.cloudinspect.server.ump.vo.InstalledModuleVO;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.vo.ConstantVO;

/**
 * 从产品安装记录文件加载已安装模块信息
 */
public class LoaderNCModules {	

	public static InstallRecordVO loadNCModules(String nchome) throws Exception {		
		InstallRecordVO result=null;
		InstallRecordVO history=null;
		InstallRecordVO history2=null;
		File file = null;
		BufferedReader reader=null;
		String path1 = nchome + ConstantVO.INSTALL_HISTORY;
		String path2 = nchome + ConstantVO.INSTALL_HISTORY2;		
		String configFilePath=FileUtils.getConfigFilePath(nchome);
		try {					
			XStream xs = new XStream(new DomDriver());
			// allowTypes limits XStream to these two classes, and the aliases map the
			// InstallRecord and InstalledModule element names onto them.
			xs.allowTypes(new Class[] { InstallRecordVO.class,
					InstalledModuleVO.class });
			xs.autodetectAnnotations(true);
			xs.alias("InstallRecord", InstallRecordVO.class);
			xs.alias("InstalledModule", InstalledModuleVO.class);			
			// 如果文件存在，则进行解析操作		
			
			file = FileUtils.createFile(path1);
			if (file.exists()) {
				try {
					// The first file is read with the platform default charset. If reading or
					// parsing fails, the reader is closed and the file is reopened as UTF-8, and a
					// second failure aborts the whole load.
					reader = new BufferedReader(new InputStreamReader(new FileInputStream(path1)));
					history = (InstallRecordVO) xs.fromXML(reader);
				} catch (Exception e) {
					Logger.debug(configFilePath, LoaderNCModules.class, "默认第一次从"+file.getName()+"读取产品安装模块信息异常："+e.getMessage(), e);
					//如果报错，按UTF-8进行第二次解析
					FileUtils.closeBufferedReader(reader);
					try{
						reader = new BufferedReader(new InputStreamReader(new FileInputStream(path1), "UTF-8"));
						history = (InstallRecordVO) xs.fromXML(reader);
					} catch (Exception e1){
						Logger.debug(configFilePath, LoaderNCModules.class, "第二次从"+file.getName()+"读取产品安装模块信息异常："+e1.getMessage()+"；最终xml解析失败！", e1);
						throw new Exception("从"+file.getName()+"读取产品安装模块信息异常："+e1.getMessage(), e1);						
					}
				} finally {
					FileUtils.closeBufferedReader(reader);
				}
			}
			
			file = FileUtils.createFile(path2);
			if (file.exists()) {
				try {
					// The second file uses the opposite order: UTF-8 first, then GBK.
					reader = new BufferedReader(new InputStreamReader(
							new FileInputStream(path2), "UTF-8"));
					history2 = (InstallRecordVO) xs.fromXML(reader);
				} catch (Exception e) {
					Logger.debug(configFilePath, LoaderNCModules.class, "默认第一次从"+file.getName()+"读取产品安装模块信息异常："+e.getMessage(), e);
					//如果报错，按GBK进行第二次解析
					FileUtils.closeBufferedReader(reader);
					try{
						reader = new BufferedReader(new InputStreamReader(new FileInputStream(path2), "GBK"));
						history2 = (InstallRecordVO) xs.fromXML(reader);
					} catch (Exception e1) {
						Logger.debug(configFilePath, LoaderNCModules.class, "第二次从"+file.getName()+"读取产品安装模块信息异常："+e1.getMessage()+"；最终xml解析失败！", e1);
						throw new Exception ("从"+file.getName()+"读取产品安装模块信息异常："+e1.getMessage(), e1);						
					}
				} finally {
					FileUtils.closeBufferedReader(reader);
				}
			}
			// When both records exist, the second file's modules are appended to the first file's
			// list, so 3 and 2 modules give one record with 5. If only one record has a module
			// list, that record is returned. If neither has one, result stays null and null is
			// returned.
			if (history != null && history2 != null) {
				if (history.getModules() != null && history2.getModules() != null) {
					history.getModules().addAll(history2.getModules());
					result=history;
				} else if (history.getModules() != null) {
					result=history;
				} else if (history2.getModules() != null) {
					result=history2;
				}
			} else if (history!=null) {
				result=history;
			} else if (history2!=null) {
				result=history2;
			} else if (history==null && history2==null) {
				throw new Exception("产品安装模块信息文件【"+path1+"或.installhistory2.xml】不存在！");				
			}			
		} catch (Exception e1) {
			// Exceptions from the inner blocks arrive here already wrapped with the file name.
			// They are logged again at error level and rethrown unchanged.
			Logger.error(configFilePath, LoaderNCModules.class, e1.getMessage(), e1);
			throw e1;
		} 	
		return result;
	}	

	
}
