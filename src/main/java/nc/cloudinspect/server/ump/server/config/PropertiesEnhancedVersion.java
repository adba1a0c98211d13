/*
 * Properties subclass that starts as a copy of the given entries, or empty when the source is
 * null.
 */
package nc.cloudinspect.server.ump.server.config;

import java.util.Properties;

/**
 * 读取配置文件得到的属性集合
 */
public class PropertiesEnhancedVersion extends Properties {
	private static final long serialVersionUID = 1L;

	public PropertiesEnhancedVersion(Properties p) {
		super();
		if (p != null) {
			putAll(p);
		}
	}
}
