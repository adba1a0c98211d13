/*
 * Pairs a field name with a class. Both are null until they are set.
 */
package nc.cloudinspect.server.ump.server.config;

import lombok.Data;

/**
 * xml转换时需忽略的VO属性
 */

@Data
public class XmlOmitFieldMapVO {
	private String name = null;
	private Class<?> clazz = null;

	public XmlOmitFieldMapVO() {
		super();
	}

	public XmlOmitFieldMapVO(String name, Class<?> clazz) {
		super();
		this.name = name;
		this.clazz = clazz;
	}
}
