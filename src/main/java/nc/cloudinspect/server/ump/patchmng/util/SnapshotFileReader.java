package nc.cloudinspect.server.ump.patchmng.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.patchmng.backinfo.BackInfoOperator;
import nc.cloudinspect.server.ump.vo.BackUpVO;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.Md5ToolUtils;
import nc.cloudinspect.server.utils.OsTypeCheck;

public class SnapshotFileReader implements Serializable {

	private static final long serialVersionUID = 1L;

	/*
	 * 获取文件字节数组
	 */
	public byte[] getContent(File file) throws Exception {
		FileInputStream fi = null;
		byte[] buffer;
		try {
			long fileSize = file.length();
			if (fileSize > Integer.MAX_VALUE) {
				Logger.debug(getClass(), "file too big...");
				throw new IOException("file too big...");
			}
			fi = new FileInputStream(file);
			buffer = getContent(fi);
		} catch (Exception e) {
			throw e;
		} finally {
			FileUtils.closeInputStream(fi);
		}
		return buffer;
	}

	/**
	 * The caller's stream is closed here in every case. It reads until the buffer is full or end
	 * of stream. A short read raises an IOException instead of returning partial data.
	 */
	public byte[] getContent(InputStream fi) throws Exception {
		byte[] buffer;
		try {
			long fileSize = fi.available();
			if (fileSize > Integer.MAX_VALUE) {
				Logger.debug(getClass(), "file too big...");
				throw new IOException("file too big...");
			}
			buffer = new byte[(int) fileSize];
			int offset = 0;
			int numRead = 0;
			while (offset < buffer.length && (numRead = fi.read(buffer, offset, buffer.length - offset)) >= 0) {
				offset += numRead;
			}
			// 确保所有数据均被读取
			if (offset != buffer.length) {
				throw new IOException("Could not completely read file ");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			FileUtils.closeInputStream(fi);
		}
		return buffer;
	}

	/*
	 * 获取文件字节数组
	 */
	public byte[] getContent(String filePath) throws Exception {
		File file = new File(filePath);
		byte[] buffer = getContent(file);
		return buffer;
	}

	/*
	 * 读取补丁包内备份描述文件patchBackInfo.xml信息
	 */
	public BackUpVO readPatchBackInfo(String zipFile) throws Exception {
		BackUpVO backInfo = operatorZipFile(BackUpVO.class, zipFile, new IZipOperatorCallback() {

			@Override
			public <T> T backOperator(Class<T> clazz, ZipInputStream zin, ZipFile zf) throws Exception {
				// 备份文件获取
				T backup = null;
				BackInfoOperator operator = new BackInfoOperator();
				ZipEntry ze;
				while ((ze = zin.getNextEntry()) != null) {
					if (!ze.isDirectory()) {
						if (ze.getName().contains("patchBackInfo.xml")) {
							backup = (T) operator.loadBackInfo(zf.getInputStream(ze));
							break;
						}
					}
				}
				return backup;
			}
		});
		return backInfo;
	}

	/*
	 * 读取补丁包内第一个文件生成md5摘要
	 */
	public String generatorMd5Forzip(String zipFile) throws Exception {
		String md5 = operatorZipFile(String.class, zipFile, new IZipOperatorCallback() {

			@Override
			public <T> T backOperator(Class<T> clazz, ZipInputStream zin, ZipFile zf) throws Exception {
				Md5ToolUtils md5util = new Md5ToolUtils();
				StringBuffer md5 = new StringBuffer();
				ZipEntry ze;
				while ((ze = zin.getNextEntry()) != null) {
					if (ze.isDirectory()) {
						continue;
					}
					if (ze.getName().contains("patchBackInfo.xml")) {
						continue;
					}
					InputStream ffin = zf.getInputStream(ze);
					byte[] data = md5util.readInput(ffin);
					String md5code = md5util.hexString(data);
					FileUtils.closeInputStream(ffin);
					md5.append(md5code);
					break;
				}
				T result = clazz.getDeclaredConstructor().newInstance();
				if (md5 != null && md5.length() > 0) {
					result = (T) md5util.hexString(md5.toString().getBytes());
				}
				return result;
			}

		});
		return md5;
	}

	/*
	 * 读取补丁包内文件 根据文件相对路径存储文件md5摘要码
	 */
	public Map<String, String> generatorFileMapMd5(String zipFile) throws Exception {
		Map<String, String> result = operatorZipFile(HashMap.class, zipFile, new IZipOperatorCallback() {

			@Override
			public <T> T backOperator(Class<T> clazz, ZipInputStream zin, ZipFile zf) throws Exception {
				T fileMapmd5 = null;
				try {
					fileMapmd5 = clazz.getDeclaredConstructor().newInstance();
					// 备份文件获取
					Md5ToolUtils md5util = new Md5ToolUtils();
					ZipEntry ze;
					while ((ze = zin.getNextEntry()) != null) {
						if (ze.isDirectory()) {
							continue;
						}
						if (ze.getName().contains("patchBackInfo.xml")) {// 过滤掉备份描述文件
							continue;
						}
						InputStream ffin = zf.getInputStream(ze);
						byte[] data = md5util.readInput(ffin);
						String md5code = md5util.hexString(data);
						FileUtils.closeInputStream(ffin);
						((Map) fileMapmd5).put(ze.getName(), md5code);
					}
					return fileMapmd5;
				} catch (Exception e) {
					Logger.debug(getClass(), "读取备份描述文件失败" + e.getMessage(), e);
					throw new Exception("读取备份描述文件失败", e);
				}
			}

		});
		return result;
	}

	/*
	 * 根据备份描述文件内容生成md5数字摘要
	 */
	public String generatorMd5ForBackinfo(String zipFile) throws Exception {
		byte[] backInfoData = getBackinfoByte(zipFile);
		Md5ToolUtils md5util = new Md5ToolUtils();
		String md5code = md5util.hexString(backInfoData);
		return md5code;
	}

	/*
	 * 读取备份描述文件内容文本
	 */
	public byte[] getBackinfoByte(String zipFile) throws Exception {
		byte[] results = null;
		results = operatorZipFile(byte[].class, zipFile, new IZipOperatorCallback() {

			@SuppressWarnings("unchecked")
			@Override
			public <T> T backOperator(Class<T> clazz, ZipInputStream zin, ZipFile zf) throws Exception {
				// 备份文件获取
				T result = null;
				try {
					ZipEntry ze;
					while ((ze = zin.getNextEntry()) != null) {
						if (ze.isDirectory()) {
							continue;
						}
						if (ze.getName().contains("patchBackInfo.xml")) {
							InputStream ffin = zf.getInputStream(ze);
							int len = ffin.available();
							result = (T) new byte[ffin.available()];
							ffin.readNBytes((byte[]) result, 0, len);
							FileUtils.closeInputStream(ffin);
							break;
						}
					}
					return result;
				} catch (Exception e) {
					throw e;
				}
			}
		});
		return results;
	}

	/*
	 * 公用读取补丁备份文件内容方法
	 */
	public <T> T operatorZipFile(Class<T> clazz, String zipFile, IZipOperatorCallback back) throws Exception {
		InputStream fin = null;
		InputStream in = null;
		ZipInputStream zin = null;
		ZipFile zf = null;
		T result = null;
		try {
			fin = new FileInputStream(zipFile);
			in = new BufferedInputStream(fin);
			// 按操作系统设置编码解决压缩的中文问题
			if (OsTypeCheck.isWindows()) {
				zf = new ZipFile(zipFile, Charset.forName("GBK"));
				zin = new ZipInputStream(in, Charset.forName("GBK"));
			} else {
				zf = new ZipFile(zipFile, Charset.forName("UTF-8"));
				zin = new ZipInputStream(in, Charset.forName("UTF-8"));
			}
			result = back.backOperator(clazz, zin, zf);
		} catch (Exception e) {
			Logger.debug(getClass(), "读取备份描述文件【" + zipFile + "】失败" + e.getMessage(), e);
			throw new Exception("读取备份描述文件【" + zipFile + "】失败", e);
		} finally {
			FileUtils.closeInputStream(zin);
			FileUtils.closeInputStream(in);
			FileUtils.closeInputStream(fin);
			FileUtils.closeZipFile(zf);
		}
		return result;
	}

}
