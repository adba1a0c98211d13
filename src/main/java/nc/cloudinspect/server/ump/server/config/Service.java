/*
 * Bean for the service element whose Connector and Host children are matched by tag name through
 * XStream aliases.
 */
package nc.cloudinspect.server.ump.server.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

@Data
@XStreamAlias("service")
public class Service {
    @XStreamAlias("Connector")
    private Connector connector;

    @XStreamAlias("Host")
    private Host host;

}
