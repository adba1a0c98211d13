/*
 * XStream mapping of an ajp element, with address and port kept as strings.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

/**
 * ump中的ajp的配置
 */
@Data
@XStreamAlias("ajp")
public class AjpVO {
	private String address;
	private String port;
}
