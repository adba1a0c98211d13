/*
 * Maps one XStream dirmap element, carrying nchome and configpath as XML attributes; Lombok
 * generates the accessors.
 */
package nc.cloudinspect.server.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import lombok.Data;

@Data
@XStreamAlias("dirmap")
public class DirMapVO {

    @XStreamAsAttribute
    private String nchome;

    @XStreamAsAttribute
    private String configpath;
}
