/*
 * Pairs an XML tag with a field; the parser fills fieldClazz with the class declaring the field,
 * not the field's own type.
 */
package nc.cloudinspect.server.ump.server.config;

import lombok.Data;

/**
 * xml根据标签名所对应的VO属性
 */

@Data
public class XmlFieldMapVO {
	private String tagName = null;
	private Class<?> fieldClazz = null;
	private String fieldName = null;

	public XmlFieldMapVO() {
		super();
	}

	public XmlFieldMapVO(String tagName, Class<?> fieldClazz, String fieldName) {
		super();
		this.tagName = tagName;
		this.fieldClazz = fieldClazz;
		this.fieldName = fieldName;
	}
}
