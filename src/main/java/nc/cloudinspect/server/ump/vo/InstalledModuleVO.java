/*
 * XStream mapping of an InstalledModule element, with Lombok-generated accessors, equals and
 * hashCode over every field. Because the class is Serializable, the Map held in modulePreversion
 * must be a serializable implementation for serialization to succeed.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * 产品安装记录(.installhistory.xml)中的已安装模块
 */
@Data
@XStreamAlias("InstalledModule")
public class InstalledModuleVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	private String disPlayName;
	private String version;
	private String realVersion;
	private String moduledir;
	private String level;
	private String hycode;
	private String[] patchVersions;
	private Map<String, String> modulePreversion;
}
