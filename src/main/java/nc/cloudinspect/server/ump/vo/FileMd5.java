/*
 * Holds one file's MD5 and details for comparing it between this server and another; the
 * other-prefixed fields keep the peer side's time and size, and clone gives a shallow
 * field-by-field copy.
 */
package nc.cloudinspect.server.ump.vo;

import java.io.Serializable;

import lombok.Data;

import nc.cloudinspect.server.logger.Logger;

/**
 * 
 * 文件md5封装信息
 */
@Data
public class FileMd5 implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	private String filePath;// 文件路径

	private String md5;

	private String filename;

	private String lastmodifytime;// 本服务器的最后修改时间
	private String otherlastmodifytime;// 对方服务器的最后修改时间

	private long filelen;// 本服务器的文件大小，单位byte
	private long otherfilelen;// 对方服务器的文件大小

	private String ip;

	// 默认是文件夹，设置为true之后，则算为文件
	private boolean isFile = false;

	private String compareResultDesc;

	private String otherSideIp;

	private String otherSideFilePath;
	
	private String status;

	public FileMd5() {

	}

	public FileMd5(final String md5) {
		this.md5 = md5;
	}

	/**
	 * If super.clone throws, the error is only logged at debug level and null is returned, so
	 * callers get null instead of an exception.
	 */
	@Override
	public FileMd5 clone() {

		FileMd5 o = null;
		try {
			o = (FileMd5) super.clone();
		} catch (CloneNotSupportedException e) {
			Logger.debug(this.getClass(), "克隆异常：" + e.getMessage(), e);
		}
		return o;
	}

	/**
	 * Leaves out the peer-side, status and comparison-result fields.
	 */
	@Override
	public String toString() {
		return "FileMd5 [filePath=" + filePath + ", filelen=" + filelen + ", filename=" + filename + ", ip=" + ip + ", isFile=" + isFile + ", lastmodifytime="
				+ lastmodifytime + ", md5=" + md5 + "]";
	}

}
