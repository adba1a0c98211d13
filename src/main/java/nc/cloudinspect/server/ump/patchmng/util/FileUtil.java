/*
 * File-system helpers for installing and rolling back patches. backup hands the files a patch will
 * change to SnapshotFileOperator, which writes them into a per-patch zip. copyDirectory saves the
 * current state of each described file into a per-patch rollback directory. rollback and
 * rollbackWhenFail delete files the patch added, then restore the rest from the zip. recovery
 * copies the saved state back when a rollback fails. copyDirectory must run before recovery, or
 * recovery finds nothing saved.
 */
package nc.cloudinspect.server.ump.patchmng.util;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.patchmng.backinfo.FileVO;
import nc.cloudinspect.server.ump.vo.BackUpVO;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.vo.ConstantVO;

/**
 * 补丁备份、回滚的文件操作。
 * 备份快照：ump/patchmng/backup/&lt;补丁主键&gt;.zip；回滚前现场：ump/patchmng/rollback/&lt;补丁主键&gt;/
 */
public class FileUtil {

	public static void createDir(String dir) {
		FileUtils.createFile(dir).mkdirs();
	}

	public static void writeContentByFile(String path, byte[] data) throws Exception {
		File file = FileUtils.createFile(path);
		// Parent directories are created first so Files.write does not fail on a new path. An
		// existing file is overwritten.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	public static void deleteFile(String path) {
		File file = FileUtils.createFile(path);
		// Directories and missing paths are ignored; only a failed delete of an existing file is
		// logged.
		if (file.isFile() && !file.delete()) {
			Logger.error(FileUtil.class, "文件【" + path + "】删除失败");
		}
	}

	public static void deleteDirectory(String path) {
		try {
			FileUtils.deleteFile(FileUtils.createFile(path));
		} catch (Exception e) {
			Logger.error(FileUtil.class, "目录【" + path + "】删除失败", e);
		}
	}

	/**
	 * 删除目录下所有的空目录（目录本身保留）
	 */
	public static void deleteEmptyPatchDirectory(String dir) {
		File[] children = FileUtils.createFile(dir).listFiles(File::isDirectory);
		// listFiles returns null when dir is not a readable directory, and that case is treated as
		// having no children.
		for (File child : children == null ? new File[0] : children) {
			// Children are emptied first, so a chain of nested empty directories is removed
			// bottom-up in one call.
			deleteEmptyPatchDirectory(child.getPath());
			// 非空目录删除不掉，保留
			child.delete();
		}
	}

	public static void copyFiletoDesdir(File src, File dest) throws Exception {
		FileUtils.copyFile(src, dest);
	}

	public static void copyFiletoDesdir(InputStream in, File dest) throws Exception {
		// Creates dest's parent directories and replaces an existing dest. The stream is not
		// closed here.
		dest.getParentFile().mkdirs();
		Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * 备份补丁将改动的文件到备份快照
	 */
	public static void backup(PatchFileInfo info, List<String> delfiles, String nchome, String umphome) throws Exception {
		createDir(umphome + ConstantVO.PATCHBACKUPDIR);
		String zipFile = umphome + ConstantVO.PATCHBACKUPDIR + info.getPatchpk() + ".zip";
		new SnapshotFileOperator(zipFile).backExcute(info.getNeedBackFiles(), delfiles, info, nchome, umphome);
	}

	/**
	 * 回滚前把补丁涉及的文件的现状复制到回滚临时目录，回滚失败时由recovery还原
	 */
	public static void copyDirectory(BackUpVO backup, String umphome) throws Exception {
		String tempDir = umphome + ConstantVO.PATCHROLLBACKDIR + backup.getPatchId() + File.separator;
		for (FileVO file : files(backup)) {
			File src = FileUtils.createFile(backup.getNcHome() + File.separator + file.getRelativePath());
			// Files absent at this point are not saved, and recovery treats that absence as a file
			// to delete.
			if (src.isFile()) {
				copyFiletoDesdir(src, FileUtils.createFile(tempDir + file.getRelativePath()));
			}
		}
	}

	/**
	 * 回滚：删除补丁新增的文件，再用备份快照还原被修改、删除的文件
	 */
	public static void rollback(BackUpVO backup, String zipFile, String nchome, String loghome) throws Exception {
		// Added files are handled first. Strict mode stops at the first one that cannot be
		// deleted, before the snapshot is touched.
		deleteAdded(backup, nchome, loghome, true);
		new SnapshotFileOperator(zipFile).rollbackExcute(nchome, loghome);
	}

	/**
	 * 安装失败时回滚：能还原的尽量还原，不中断
	 */
	public static void rollbackWhenFail(BackUpVO backup, String zipFile, String nchome, String loghome) throws Exception {
		deleteAdded(backup, nchome, loghome, false);
		new SnapshotFileOperator(zipFile).rollbackExcuteWhenFail(nchome, loghome);
	}

	/**
	 * 回滚失败后，用回滚临时目录把nchome还原到回滚前的样子
	 */
	public static boolean recovery(BackUpVO backup, String nchome, String umphome) throws Exception {
		if (backup == null) {
			return false;
		}
		String tempDir = umphome + ConstantVO.PATCHROLLBACKDIR + backup.getPatchId() + File.separator;
		for (FileVO file : files(backup)) {
			File saved = FileUtils.createFile(tempDir + file.getRelativePath());
			File dest = FileUtils.createFile(nchome + File.separator + file.getRelativePath());
			// Every path in the description is forced back to its saved state: copied if it was
			// saved, deleted otherwise.
			if (saved.isFile()) {
				copyFiletoDesdir(saved, dest);
			} else {
				// 回滚前不存在的文件
				dest.delete();
			}
		}
		return true;
	}

	private static void deleteAdded(BackUpVO backup, String nchome, String loghome, boolean strict) throws Exception {
		for (FileVO file : files(backup)) {
			File added = FileUtils.createFile(nchome + File.separator + file.getRelativePath());
			// Only entries marked ConstantVO.ADD that exist as regular files are deleted. Modified
			// and deleted entries are left for the snapshot restore.
			if (!ConstantVO.ADD.equals(file.getOperator()) || !added.isFile()) {
				continue;
			}
			if (!added.delete()) {
				Logger.error(loghome, FileUtil.class, "补丁新增的文件【" + added.getPath() + "】删除失败");
				if (strict) {
					throw new Exception("补丁新增的文件【" + added.getPath() + "】删除失败");
				}
			}
		}
	}

	private static List<FileVO> files(BackUpVO backup) {
		// A null description or a missing file set yields an empty list, so the loops that call
		// this do nothing.
		if (backup == null || backup.getFileSet() == null || backup.getFileSet().getFileSet() == null) {
			return Collections.emptyList();
		}
		return backup.getFileSet().getFileSet();
	}
}
