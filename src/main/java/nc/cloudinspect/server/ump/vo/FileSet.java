/*
 * XStream wrapper for the list of file entries kept while building a patch package.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import nc.cloudinspect.server.ump.patchmng.backinfo.FileVO;

/**
 * 打补丁包时，存储文件集
 */
@Data
@NoArgsConstructor
@XStreamAlias("fileSet")
public class FileSet {

	/**
	 * Implicit collection: each FileVO is written as a repeated file element directly under
	 * fileSet, with no extra wrapper element for the list.
	 */
	@XStreamImplicit(itemFieldName = "file")
	private List<FileVO> fileSet;

	public FileSet(final List<FileVO> fileSet) {
		this.fileSet = fileSet;
	}

	@Override
	public String toString() {
		return "FileSet [fileSet=" + fileSet + "]";
	}

}
