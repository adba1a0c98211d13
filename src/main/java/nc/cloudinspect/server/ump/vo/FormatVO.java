/*
 * Maps a format XML element that carries a single attribute named patterm.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import lombok.Data;

@Data
@XStreamAlias("format")
public class FormatVO {
	@XStreamAsAttribute
	private String patterm;
}
