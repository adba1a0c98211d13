/*
 * Maps a dirmaps element whose dirmap children appear directly inside it, with no wrapping list
 * element.
 */
package nc.cloudinspect.server.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

@Data
@XStreamAlias("dirmaps")
public class DirMapsVO {

    @XStreamImplicit(itemFieldName = "dirmap")
    private List<DirMapVO> dirmap;
}
