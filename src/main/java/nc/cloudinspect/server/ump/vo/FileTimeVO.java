/*
 * Maps a fileTime XML element whose filename and modifyTime are both read and written as
 * attributes.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import lombok.Data;

@Data
@XStreamAlias("fileTime")
public class FileTimeVO {

	@XStreamAsAttribute
	private String filename;

	@XStreamAsAttribute
	private String modifyTime;
}
