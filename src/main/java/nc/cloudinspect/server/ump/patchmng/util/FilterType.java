/*
 * One type element of the patch file filter configuration, holding a single value string.
 */
package nc.cloudinspect.server.ump.patchmng.util;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Getter;
import lombok.Setter;

/**
 * 补丁文件过滤配置中的一项
 */
@Getter
@Setter
@XStreamAlias("type")
public class FilterType {

	private String value;
}
