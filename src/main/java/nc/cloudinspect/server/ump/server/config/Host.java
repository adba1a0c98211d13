/*
 * XStream mapping of a Host element whose name and appBase are read as XML attributes, not as
 * child elements.
 */
package nc.cloudinspect.server.ump.server.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import lombok.Data;

@Data
@XStreamAlias("Host")
public class Host {
    @XStreamAsAttribute
    private String name; //相当于<Host name=..>

    @XStreamAsAttribute
    private String appBase; //相当于<Host appBase=..>

}
