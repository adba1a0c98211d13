/*
 * Root machines element. @XStreamImplicit maps repeated machine children straight into the list,
 * with no wrapping list element.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

/**
 * 机器映射文件machineMap.xml：每台机器的IP列表
 */
@Data
@XStreamAlias("machines")
public class MachinesVO {
	@XStreamImplicit(itemFieldName = "machine")
	private List<MachineVO> machine;
}
