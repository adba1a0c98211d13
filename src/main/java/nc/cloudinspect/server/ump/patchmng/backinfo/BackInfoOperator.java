/*
 * Reads and writes a backup description as a BackUpVO by delegating to a ConfigureParserUtils
 * built on xmlPath. Each call makes a new parser, so no parser state is kept between calls.
 */
package nc.cloudinspect.server.ump.patchmng.backinfo;

import java.io.InputStream;

import nc.cloudinspect.server.ump.server.config.ConfigureParserUtils;
import nc.cloudinspect.server.ump.vo.BackUpVO;

/**
 * 备份快照中的备份描述文件patchBackInfo.xml的读写
 */
public class BackInfoOperator {

	private String xmlPath;

	public BackInfoOperator() {
	}

	public BackInfoOperator(String xmlPath) {
		this.xmlPath = xmlPath;
	}

	public BackUpVO loadBackInfo() throws Exception {
		return new ConfigureParserUtils(xmlPath).LoadBeanFromXml(BackUpVO.class, null);
	}

	/**
	 * Takes the XML from the supplied stream; xmlPath is still passed to the parser.
	 */
	public BackUpVO loadBackInfo(InputStream in) throws Exception {
		return new ConfigureParserUtils(xmlPath).LoadBeanFromXml(BackUpVO.class, null, in);
	}

	public String generatorXML(BackUpVO vo) throws Exception {
		return new ConfigureParserUtils(xmlPath).generatorXml(vo, null);
	}
}
