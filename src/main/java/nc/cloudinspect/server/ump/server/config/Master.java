/*
 * XStream mapping of a master element that carries ip and port as XML attributes. The port stays a
 * string.
 */
package nc.cloudinspect.server.ump.server.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import lombok.Data;

@Data
@XStreamAlias("master")
public class Master {
    @XStreamAsAttribute
    private String ip; //相当于<master ip=..>

    @XStreamAsAttribute
    private String port; //相当于<master port=..>

}
