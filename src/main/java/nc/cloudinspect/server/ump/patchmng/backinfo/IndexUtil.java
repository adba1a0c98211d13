/*
 * Maintains the backup index, a Java-serialized IndexVO that maps each patch key to a sequence
 * number. All reads go through read, which applies an ObjectInputFilter allowing only IndexVO,
 * PatchVO, ArrayList and java.lang classes and wraps any failure with the path. All writes go
 * through write, which creates parent directories and overwrites the whole file. Each changing
 * method reads the full index, edits it in memory and writes it back.
 */
package nc.cloudinspect.server.ump.patchmng.backinfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.List;

import nc.cloudinspect.server.ump.patchmng.util.PatchFileInfo;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.Md5ToolUtils;
import nc.cloudinspect.server.vo.ConstantVO;

/**
 * 补丁备份索引文件ump/lib/index（序列化的IndexVO）：备份序号按备份先后递增
 */
public class IndexUtil {

	private static final ObjectInputFilter FILTER = ObjectInputFilter.Config
			.createFilter(IndexVO.class.getName() + ";" + PatchVO.class.getName() + ";java.util.ArrayList;java.lang.*;!*");

	private String pathName;

	public IndexUtil(String pathName) {
		this.pathName = pathName;
	}

	public IndexVO deserialize(String nchome) throws Exception {
		return read(pathName);
	}

	public boolean checkIndexIsExist(String patchpk, String nchome, String umphome) throws Exception {
		String path = umphome + ConstantVO.LIB_PATH + ConstantVO.INDEX_XML;
		// Reads the index under umphome rather than pathName. A missing file gives false without
		// any read.
		return new File(path).exists() && find(read(path), patchpk) != null;
	}

	/**
	 * 登记补丁，返回其备份序号（已登记的返回原序号）
	 */
	public int addIndex(String nchome, PatchFileInfo info) throws Exception {
		// A missing index file starts from an empty index, so the first patch gets number 1.
		IndexVO index = new File(pathName).exists() ? read(pathName) : new IndexVO();
		PatchVO patch = find(index, info.getPatchpk());
		if (patch == null) {
			// A new number is one past the current maximum, not the list size: with numbers 1, 2
			// and 5 the next is 6. The file is written only when a patch is added.
			int max = 0;
			for (PatchVO vo : index.getPatchVOs()) {
				max = Math.max(max, vo.getNumber());
			}
			patch = new PatchVO(info.getPatchpk(), max + 1);
			index.getPatchVOs().add(patch);
			write(index);
		}
		return patch.getNumber();
	}

	public void deleteIndex(String nchome, String patchpk) throws Exception {
		IndexVO index = read(pathName);
		// List.remove matches through PatchVO.equals on a probe with number 0. A key not in the
		// index leaves the list unchanged, but the file is still rewritten.
		index.getPatchVOs().remove(new PatchVO(patchpk, 0));
		write(index);
	}

	/**
	 * 按给定顺序（安装先后）重建索引
	 */
	public void rebuildIndex(List<String> patchpks, String nchome) throws Exception {
		IndexVO index = new IndexVO();
		// Numbers follow list position: keys [a, b] get 1 and 2, replacing whatever the old file
		// held.
		for (int i = 0; i < patchpks.size(); i++) {
			index.getPatchVOs().add(new PatchVO(patchpks.get(i), i + 1));
		}
		write(index);
	}

	public String getMd5FromIndex(String nchome) throws Exception {
		// Hashes the serialized file bytes as stored, not the index contents.
		return new Md5ToolUtils().hexString(Files.readAllBytes(new File(pathName).toPath()));
	}

	private static PatchVO find(IndexVO index, String patchpk) {
		for (PatchVO vo : index.getPatchVOs()) {
			if (vo.getPatchId().equals(patchpk)) {
				return vo;
			}
		}
		return null;
	}

	private static IndexVO read(String path) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			in.setObjectInputFilter(FILTER);
			return (IndexVO) in.readObject();
		} catch (Exception e) {
			throw new Exception("反序列化索引文件" + path + "失败：" + e.getMessage(), e);
		}
	}

	private void write(IndexVO index) throws Exception {
		FileUtils.createFile(pathName).getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(pathName))) {
			out.writeObject(index);
		}
	}
}
