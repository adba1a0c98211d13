/*
 * Describes one file in a backup description, mapped by XStream to an XML file element.
 */
package nc.cloudinspect.server.ump.patchmng.backinfo;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * 备份信息中的一个文件：操作类型 M(修改)/D(删除)/ADD(新增)
 * 相对路径相同即视为同一文件
 */
@Getter
@Setter
@XStreamAlias("file")
public class FileVO {

	private String name;

	private String relativePath;

	private String sourcePath;

	private String operator;

	private String backPath;

	private String md5;

	// 查找补丁引用关系时的访问标记，不写入xml
	private transient boolean visit;

	/**
	 * Equality and hash use only relativePath, so a HashSet keeps one entry per path even when
	 * operator or md5 differ.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof FileVO && Objects.equals(relativePath, ((FileVO) obj).relativePath);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(relativePath);
	}
}
