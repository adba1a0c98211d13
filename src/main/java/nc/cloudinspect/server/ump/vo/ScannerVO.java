/*
 * Describes an XStream "scanner" element: a home path plus lists of directories and file formats,
 * held in plain lists rather than implicit ones.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@XStreamAlias("scanner")
@Data
public class ScannerVO {
	private String nchome;
	private List<DirVO> scannerdirs = new ArrayList<DirVO>();
	private List<FormatVO> fileformat = new ArrayList<FormatVO>();
	public ScannerVO() {
	}
	public ScannerVO(String nchome, List<DirVO> scandirs, List<FormatVO> fileformat){
		this.nchome = nchome;
		// Stores the passed lists as given, replacing the empty default lists.
		this.scannerdirs = scandirs;
		this.fileformat = fileformat;
	}
}
