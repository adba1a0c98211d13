/*
 * Parses the UMP scanner configuration XML under umphome into a ScannerVO, then sets its product
 * home to the nchome argument, which the prop.xml lookup builds its default path on. Failures are
 * logged as errors and rethrown wrapped with a prefixed message.
 */
package nc.cloudinspect.server.ump.parser;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.server.config.ConfigureParserUtils;
import nc.cloudinspect.server.ump.vo.ScannerVO;
import nc.cloudinspect.server.vo.ConstantVO;

/**
 * 加载UMP扫描配置信息，并设置产品安装目录
 */
public class LoaderScanner {
	public static ScannerVO loadScannerInfo(String nchome, String umphome, String configFilePath) throws Exception {
		ScannerVO scanner=null;
		try {			
			scanner=new ConfigureParserUtils(umphome+ConstantVO.SCANNER_CONFIG).LoadBeanFromXml(ScannerVO.class, null);			
			scanner.setNchome(nchome);			
		} catch (Exception e) {
			Logger.error(configFilePath, LoaderScanner.class, "加载UMP扫描配置信息出错："+e.getMessage(), e);
			throw new Exception("加载UMP扫描配置信息出错："+e.getMessage(), e);
		}
		return scanner;
	}
}
