/*
 * XStream mapping of an ip element whose value is read from an attribute of that element.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import lombok.Data;

/**
 * 机器映射中的一个IP
 */
@Data
@XStreamAlias("ip")
public class IPvo {
	@XStreamAsAttribute
	private String value;
}
