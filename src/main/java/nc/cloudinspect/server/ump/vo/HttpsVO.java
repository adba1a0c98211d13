/*
 * XStream mapping of an https element, with address and port kept as strings.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

/**
 * ump中的https的配置
 */
@Data
@XStreamAlias("https")
public class HttpsVO {
	private String address;
	private String port;
}
