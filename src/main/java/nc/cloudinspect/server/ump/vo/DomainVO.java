/*
 * XStream-mapped holder for the domain root element of domain.xml, carrying a nested server
 * section and a nested cluster section.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * ump中domain.xml的配置
 * 
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XStreamAlias("domain")
public class DomainVO {

	private PropServerVO server;

	private ClusterVO cluster;

}
