/*
 * XStream mapping of a webServer element, with name, address and port read as child values, all
 * strings.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

/**
 * prop.xml中的webServer配置
 */
@Data
@XStreamAlias("webServer")
public class WebServerVO {
	private String name;
	private String address;
	private String port;
}
