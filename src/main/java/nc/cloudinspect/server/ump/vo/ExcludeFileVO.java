/*
 * XStream mapping of an exfile element whose path comes from an XML attribute.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import lombok.Data;

/**
 * 冲突检测忽略的文件(路径后缀)
 */
@Data
@XStreamAlias("exfile")
public class ExcludeFileVO {
	@XStreamAsAttribute
	private String path;
}
