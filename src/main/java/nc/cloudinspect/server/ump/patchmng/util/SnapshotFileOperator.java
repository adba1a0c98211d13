package nc.cloudinspect.server.ump.patchmng.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.patchmng.backinfo.BackInfoOperator;
import nc.cloudinspect.server.ump.patchmng.backinfo.FileVO;
import nc.cloudinspect.server.ump.vo.BackUpVO;
import nc.cloudinspect.server.ump.vo.FileSet;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.Md5ToolUtils;
import nc.cloudinspect.server.utils.OsTypeCheck;
import nc.cloudinspect.server.utils.StringUtils;
import nc.cloudinspect.server.vo.ConstantVO;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.springframework.util.CollectionUtils;

public class SnapshotFileOperator {

	final static int buffer = 1024;

	private File zipFile;

	String pathName = null;

	public SnapshotFileOperator(String zipFile) {
		this.pathName = zipFile;
		this.zipFile = new File(zipFile);
	}

	/**
	 * Builds the backup archive and returns one FileVO per recorded path. Paths that do not exist
	 * yet are recorded as "ADD" and are not archived. Existing ones are archived as "M". Existing
	 * delete targets are archived as "D". The descriptor entry is written last, from the collected
	 * list.
	 */
	public List<FileVO> backExcute(List<String> paths, List<String> delfiles, PatchFileInfo info, String nchomedir,
			String umphomedir) throws Exception {
		List<FileVO> list = new ArrayList<FileVO>();
		FileOutputStream fileOutputStream = null;
		CheckedOutputStream cos = null;
		ZipOutputStream out = null;
		try {
			if (!zipFile.exists()) {
				zipFile.createNewFile();
			}

			fileOutputStream = new FileOutputStream(zipFile);

			cos = new CheckedOutputStream(fileOutputStream, new CRC32());

			out = new ZipOutputStream(cos);

			// 按操作系统设置编码解决压缩的中文问题
			String encode = "";
			// Entry names and the descriptor bytes use this charset. The restore and reader code
			// pick the same charset by the same OS test, so an archive is only read back correctly
			// on the same OS family.
			if (OsTypeCheck.isWindows()) {
				encode = "GBK";
			} else {
				encode = "UTF-8";
			}
			out.setEncoding(encode);

			File ncfile = null;
			// 处理新增或者修改文件
			for (String relativePath : paths) {
				String srcPathName = nchomedir + File.separator + relativePath;
				ncfile = FileUtils.createFile(srcPathName);
				if (!ncfile.exists()) {
					// ADD entries get no backPath or md5, because there is no prior content to
					// restore.
					dealResultAdd(srcPathName, list, relativePath, ncfile);
					continue;
				}
				compressFile(ncfile, out, relativePath);

				dealResultM(ncfile, list, relativePath, srcPathName);
			}
			// 处理删除文件
			if (!CollectionUtils.isEmpty(delfiles)) {
				for (String relativePath : delfiles) {
					String srcPathName = nchomedir + File.separator + relativePath;
					ncfile = FileUtils.createFile(srcPathName);
					if (!ncfile.exists()) {
						continue;
					}
					if (ncfile.isFile()) {
						compressFile(ncfile, out, relativePath);
						dealResultD(ncfile, list, relativePath, srcPathName);
					}
					// 文件夹
					if (ncfile.isDirectory()) {
						// A deleted directory is backed up file by file; an empty directory adds
						// nothing to the archive or the list.
						List<File> fileList = FileUtils.getAllFiles(ncfile);
						if (CollectionUtils.isEmpty(fileList)) {
							continue;
						}
						for (File file : fileList) {
							String filePath = file.getAbsolutePath();
							// Strips the home prefix to get the entry name, for example
							// "/opt/nc/modules/a.jar" becomes "modules/a.jar". This relies on
							// nchomedir having the same absolute form that getAbsolutePath
							// returns.
							String subPath = StringUtils.replace(filePath, nchomedir + File.separator, "");
							compressFile(file, out, subPath);
							dealResultD(file, list, subPath, filePath);
						}
					}
				}
			}

			// 生成备份信息xml文件
			String xml = generatorXml(list, info, nchomedir, umphomedir);
			// Every entry whose name contains "patchBackInfo.xml" is skipped on restore, so no
			// backed-up file may carry that name.
			compressFile(xml.getBytes(encode), out, "patchBackInfo.xml");
		} catch (Exception e) {
			throw e;
		} finally {
			// The zip stream is closed first so its trailing data is flushed through the checksum
			// stream into the file before the file stream closes.
			FileUtils.closeOutputStream(out);
			FileUtils.closeOutputStream(cos);
			FileUtils.closeOutputStream(fileOutputStream);
		}
		return list;
	}

	/*
	 * 文件压缩
	 */
	private void compressFile(File file, ZipOutputStream out, String relativePath) {
		if (!file.exists()) {
			return;
		}

		InputStream in = null;
		BufferedInputStream bis = null;

		try {
			// 文件夹处理
			if (file.isDirectory()) {
				// Directory entries have no data, only a name ending in the separator.
				ZipEntry entry = new ZipEntry(relativePath + "" + File.separator);
				out.putNextEntry(entry);
				return;
			}

			// 指定压缩文件路径
			ZipEntry entry = new ZipEntry(relativePath);
			// 文件压缩设置时间（须在写入条目头之前）
			entry.setTime(file.lastModified());
			out.putNextEntry(entry);

			in = new FileInputStream(file);

			bis = new BufferedInputStream(in);

			if (!OsTypeCheck.isWindows()) {
				// 文件权限处理
				entry.setUnixMode(0755);
			}

			// 文件备注
			entry.setComment("" + file.lastModified());
			// The file is streamed in 1024-byte chunks, so its size is not limited by memory.
			byte[] data = new byte[buffer];
			int count = 0;

			while ((count = bis.read(data)) != -1) {
				out.write(data, 0, count);
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			FileUtils.closeInputStream(bis);
			FileUtils.closeInputStream(in);
		}
	}

	private void compressFile(byte[] data, ZipOutputStream out, String relativePath) {
		try {
			// 指定压缩文件路径
			ZipEntry entry = new ZipEntry(relativePath);

			out.putNextEntry(entry);

			out.write(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Directories are skipped here because only regular files get a checksum and a restore record.
	 */
	private void dealResultD(File backfile, List<FileVO> list, String relativePath, String sourceFile)
			throws Exception {
		if (backfile.isDirectory()) {
			return;
		}

		FileVO vo = new FileVO();
		vo.setRelativePath(relativePath);
		if (backfile != null) {
			vo.setName(backfile.getName());
			vo.setSourcePath(sourceFile);
			vo.setOperator("D");
			vo.setBackPath(pathName);
			InputStream in = new FileInputStream(backfile);
			Md5ToolUtils md5util = new Md5ToolUtils();
			try {
				byte[] data = md5util.readInput(in);
				String md5 = md5util.hexString(data);
				vo.setMd5(md5);
			} finally {
				FileUtils.closeInputStream(in);
			}
		}
		list.add(vo);
	}

	private void dealResultM(File backfile, List<FileVO> list, String relativePath, String sourceFile)
			throws Exception {
		FileVO vo = new FileVO();
		vo.setRelativePath(relativePath);
		if (backfile != null) {
			vo.setName(backfile.getName());
			vo.setSourcePath(sourceFile);
			vo.setOperator("M");
			vo.setBackPath(pathName);
			InputStream in = new FileInputStream(backfile);
			Md5ToolUtils md5util = new Md5ToolUtils();
			try {
				byte[] data = md5util.readInput(in);
				String md5 = md5util.hexString(data);
				vo.setMd5(md5);
			} finally {
				FileUtils.closeInputStream(in);
			}
		}
		list.add(vo);
	}

	private void dealResultAdd(String sourceFile, List<FileVO> list, String relativePath, File sourceFil)
			throws Exception {
		FileVO vo = new FileVO();
		vo.setRelativePath(relativePath);
		vo.setName(sourceFil.getName());
		vo.setSourcePath(sourceFile);
		vo.setOperator("ADD");
		list.add(vo);
	}

	/*
	 * 生成备份信息描述xml文件
	 */
	private String generatorXml(List<FileVO> list, PatchFileInfo info, String nchome, String umphomedir)
			throws Exception {
		String backPath = umphomedir + ConstantVO.PATCHBACKUPDIR + info.getPatchpk() + File.separator;
		// 获取系统时间
		java.util.Date date = new java.util.Date();
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String backtime = sdf.format(date);
		FileSet set = new FileSet(list);
		List<String> modulesList = info.getModules();
		StringBuffer modules = new StringBuffer();
		if (modulesList != null && modulesList.size() > 0) {
			for (String module : modulesList) {
				modules.append(module).append(":");
			}
			// Joins module names with ":", for example ["a","b"] gives "a:b".
			if (modules.lastIndexOf(":") > 0) {
				modules = modules.deleteCharAt(modules.lastIndexOf(":"));
			}
		}
		BackUpVO vo = new BackUpVO(info.getPatchpk(), backPath, nchome, backtime, modules.toString(), set,
				info.getPatchName());
		// 创建备份信息描述文件
		String xml = new BackInfoOperator(backPath + File.separator + "patchBackInfo.xml").generatorXML(vo);
		return xml;
	}

	/*
	 * 卸载还原文件覆盖原系统文件
	 */
	public void rollbackExcute(String nchome, String loghome) throws Exception {
		InputStream fin = null;
		InputStream in = null;
		ZipInputStream zin = null;
		ZipFile zf = null;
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
			// 备份文件获取
			java.util.zip.ZipEntry ze;
			// The stream is only used to list entries in order; content is read through the
			// ZipFile. Both are opened with the same charset so the names match.
			while ((ze = zin.getNextEntry()) != null) {
				String zeName = ze.getName();// 获取名字

				if (StringUtils.contains(zeName, "patchBackInfo.xml")) {// 过滤掉备份描述文件
					continue;
				}

				String destgfile = nchome + File.separator + zeName;
				// The entry name comes from the archive, so the resolved target is confined to
				// nchome before anything is created or written.
				checkInsideBase(nchome, new File(destgfile), zeName);
				File dest = FileUtils.createFile(destgfile);
				if (ze.isDirectory()) {
					dest.mkdirs();
					continue;
				}
				InputStream ffin = zf.getInputStream(ze);

				Logger.debug(loghome, this.getClass(), "补丁卸载还原文件【" + dest.getAbsolutePath() + "】");

				FileUtil.copyFiletoDesdir(ffin, dest);

				FileUtils.closeInputStream(ffin);

				// This restores the timestamp stored at backup time, so a restored file carries
				// its pre-patch modification time.
				dest.setLastModified(ze.getTime());
			}
		} catch (Exception e) {
			Logger.debug(loghome, this.getClass(),
					"补丁卸载还原备份文件【" + zipFile.getAbsolutePath() + "】异常：" + e.getMessage(), e);
			throw new Exception("补丁卸载还原备份文件【" + zipFile.getAbsolutePath() + "】异常：" + e.getMessage(), e);
		} finally {
			FileUtils.closeInputStream(zin);
			FileUtils.closeInputStream(in);
			FileUtils.closeInputStream(fin);
			FileUtils.closeZipFile(zf);
		}
	}

	/*
	 * 卸载还原文件覆盖原系统文件
	 */
	public void rollbackExcuteWhenFail(String nchome, String loghome) {
		InputStream fin = null;
		InputStream in = null;
		ZipInputStream zin = null;
		ZipFile zf = null;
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
			// 备份文件获取
			java.util.zip.ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null) {
				String zeName = ze.getName();// 获取名字

				if (StringUtils.contains(zeName, "patchBackInfo.xml")) {// 过滤掉备份描述文件
					continue;
				}

				try {
					String destgfile = nchome + File.separator + zeName;
					File dest = new File(destgfile);
					checkInsideBase(nchome, dest, zeName);
					if (ze.isDirectory()) {
						dest.mkdirs();
						continue;
					}
					InputStream ffin = zf.getInputStream(ze);

					Logger.debug(loghome, this.getClass(), "补丁卸载还原文件【" + dest.getAbsolutePath() + "】");

					FileUtil.copyFiletoDesdir(ffin, dest);

					FileUtils.closeInputStream(ffin);

					dest.setLastModified(ze.getTime());
				} catch (Exception e) {
					Logger.error(loghome, this.getClass(), "补丁卸载还原文件【" + zeName + "】异常：" + e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			Logger.debug(loghome, this.getClass(),
					"补丁卸载还原备份文件【" + zipFile.getAbsolutePath() + "】异常：" + e.getMessage(), e);
		} finally {
			FileUtils.closeInputStream(zin);
			FileUtils.closeInputStream(in);
			FileUtils.closeInputStream(fin);
			FileUtils.closeZipFile(zf);
		}
	}

	/**
	 * Both paths are canonicalized, so "..", "." and symlinks are resolved before comparing. The
	 * separator is appended to the base so that a sibling such as "/opt/nc2" does not match base
	 * "/opt/nc" by plain prefix.
	 */
	private static void checkInsideBase(String nchome, File dest, String zeName) throws IOException {
		String basePath = new File(nchome + File.separator).getCanonicalPath();
		String destPath = dest.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!destPath.equals(basePath) && !destPath.startsWith(basePrefix)) {
			throw new IOException("Zip entry is outside of the target directory: " + zeName);
		}
	}

}
