/*
 * Serializable record mapped to an InstallRecord XML element, holding the installed module list
 * together with an MD5 string and a file name.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
@XStreamAlias("InstallRecord")
public class InstallRecordVO implements Serializable {
	private static final long serialVersionUID = 1L;

	@XStreamAlias("modules")
	private List<InstalledModuleVO> modules;
	private String modulesMD5;

	private String fileName;

}
