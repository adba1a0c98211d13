/*
 * Maps a "timeDesc" XML element whose repeated "fileTime" children fill one list directly.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

@XStreamAlias("timeDesc")
@Data
public class TimeDescVO {
	@XStreamImplicit(itemFieldName = "fileTime")
	private List<FileTimeVO> fileTime;

}
