/*
 * XStream bean for the Connector element; its four string settings are written as attributes of
 * the tag rather than as child elements, and Lombok @Data supplies the accessors.
 */
package nc.cloudinspect.server.ump.server.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import lombok.Data;

@Data
@XStreamAlias("Connector")
public class Connector {
    @XStreamAsAttribute
    private String port; //相当于<Connector port=..>

    @XStreamAsAttribute
    private String stopport; //相当于<Connector stopport=..>

    @XStreamAsAttribute
    private String protocol; //相当于<Connector protocol=..>

    @XStreamAsAttribute
    private String connectionTimeout; //相当于<Connector connectionTimeout=..>

}
