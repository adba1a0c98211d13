/*
 * XStream-mapped http settings from the ump configuration, holding a local address and port and a
 * ump address and port.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * ump中的http的配置
 */
@Data
@NoArgsConstructor
@XStreamAlias("http")
public class HttpVO {
	private String address;
	private String port;

	private String umpip;
	private String umpport;

	private String localServerFlag;
	private String misc;

	/**
	 * Sets every field except misc, which stays null until its setter is called.
	 */
	public HttpVO(final String address, final String port, final String umpip, final String umpport, final String localServerFlag) {
		this.address = address;
		this.port = port;
		this.umpport = umpport;
		this.umpip = umpip;
		this.localServerFlag = localServerFlag;
	}
}
