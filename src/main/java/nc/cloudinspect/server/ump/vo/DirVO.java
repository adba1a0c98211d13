/*
 * Holds one directory path used for file filtering, serialized by XStream as a dir element.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * 文件过滤目录VO
 */
@XStreamAlias("dir")
public class DirVO {
	
	/**
	 * Written as an attribute named dirrectory on the dir element rather than as a child element.
	 */
	@XStreamAsAttribute
	private String dirrectory;

	public DirVO() {
	}

	public DirVO(String dirrectory) {
		super();
		this.dirrectory = dirrectory;
	}

	public String getDirrectory() {
		return dirrectory;
	}

	public void setDirrectory(String dirrectory) {
		this.dirrectory = dirrectory;
	}
}
