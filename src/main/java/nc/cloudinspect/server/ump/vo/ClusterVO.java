/*
 * Describes a named cluster with a protocol, one manager and its peers, mapped by XStream to a
 * cluster element.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@XStreamAlias("cluster")
public class ClusterVO {
	
	private String name;
	private String protocol;
	private MgrVO mgr;
	
	/**
	 * Peers are written as repeated peer elements directly inside cluster, with no element
	 * wrapping the list.
	 */
	@XStreamImplicit(itemFieldName = "peer")
	private List<PeerVO> peers;

	
	public ClusterVO(String name, String protocol, MgrVO mgr,
			List<PeerVO> peers) {
		super();
		this.name = name;
		this.protocol = protocol;
		this.mgr = mgr;
		this.peers = peers;
	}
}
