/*
 * Pairs an XML tag with its VO class; the parser may store a fully qualified class name or null as
 * the tag.
 */
package nc.cloudinspect.server.ump.server.config;

import lombok.Data;

/**
 * xml根据标签名所对应的VO对象
 */

@Data
public class XmlClassMapVO {
	private String tagName = null;
	private Class<?> voClazz = null;

	public XmlClassMapVO() {
		super();
	}

	public XmlClassMapVO(String tagName, Class<?> clazz) {
		super();
		this.tagName = tagName;
		this.voClazz = clazz;
	}
}
