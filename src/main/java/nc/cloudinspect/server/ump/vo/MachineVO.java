/*
 * Maps a machine XML element; its repeated ip children are collected straight into the ip list
 * with no wrapper element.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

@XStreamAlias("machine")
@Data
public class MachineVO {

    @XStreamImplicit(itemFieldName = "ip")
    List<IPvo> ip;
}
