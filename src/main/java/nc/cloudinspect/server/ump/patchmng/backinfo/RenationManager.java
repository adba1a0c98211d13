/*
 * Keeps the XML file under umphome that links merge patches to the patches they absorbed, and
 * creates it with an empty root when it is missing. add, delete and checkIsExistRenation each load
 * the whole file through load and work on the list in memory; add and delete then save the whole
 * file back. generatorMd5 fingerprints the file's bytes. findHadBackPatch maps a relation to its
 * entry in the separate index file.
 */
package nc.cloudinspect.server.ump.patchmng.backinfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.patchmng.util.SearchHadBackPatch;
import nc.cloudinspect.server.ump.server.config.ConfigureParserUtils;
import nc.cloudinspect.server.ump.vo.FileMd5;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.Md5ToolUtils;
import nc.cloudinspect.server.vo.ConstantVO;

/**
 * 负责管理合并补丁与被合并补丁的关联关系
 *
 */
public class RenationManager {

	private String renationPath = null;

	/**
	 * Construction fixes renationPath, which every method reuses, and creates the file if it does
	 * not exist yet.
	 */
	public RenationManager(String nchome, String umphome) {

		renationPath = umphome + ConstantVO.LIB_PATH
				+ ConstantVO.RENATION_XML;
		renationPath = FileUtils.replaceSeparator(renationPath);
		File file = new File(renationPath);
		if (!file.exists()) {
			createFile(nchome, file);
		}

	}

	private void createFile(String nchome, File file) {

		FileOutputStream out = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
				StringBuffer xml = new StringBuffer();
				// Writes just an empty root element so XStream can load an object that has no
				// relations.
				xml = xml.append("<?xml version=\"1.0\" encoding='GBK'?>")
						.append("\r\n")
						.append("<renation>")
						.append("\r\n")
						.append("</renation>")
						.append("\r\n");
				out = new FileOutputStream(file);
				out.write(xml.toString().getBytes());
			}
		} catch (IOException e) {
			Logger.debug(FileUtils.getConfigFilePath(nchome), getClass(),"创建合并补丁关联关系失败", e);
			return;
		} finally {
			FileUtils.closeOutputStream(out);
		}

	}

	/**
	 * 加载合并补丁关联信息
	 * @param nchome
	 * @return
	 * @throws Exception
	 */
	public MergePatchRenationVO load(String nchome) throws Exception {
		ConfigureParserUtils xml = new ConfigureParserUtils(renationPath);
		MergePatchRenationVO vo = null;
		try {
			vo = xml.LoadBeanFromXml(MergePatchRenationVO.class, null);
		} catch (Exception e) {
			Logger.debug(FileUtils.getConfigFilePath(nchome), getClass(),"加载合并补丁关联信息出错", e);
			throw new Exception("加载合并补丁关联信息出错", e);
		}
		return vo;
	}

	/**
	 * 增加一个合并补丁与被并补丁的关联关系
	 * @param nchome  NCHOME路径
	 * @param renation 合并补丁与被合并补丁的关联VO
	 * @throws Exception
	 */
	public void add(String nchome, RenationVO renation) throws Exception {
		MergePatchRenationVO patchRenation = this.load(nchome);
		List<RenationVO> renationss = patchRenation.getPatch();
		// An empty root yields a null list, so a new list is created here.
		if (renationss == null) {
			renationss = new ArrayList<RenationVO>();
		}
		// Indexes come from maxNum, not from the list size. With maxNum 3, the new relation gets
		// index 4 and maxNum becomes 4, even if earlier relations were deleted.
		int max = patchRenation.getMaxNum();

		renation.setIndex(max + 1);

		patchRenation.setMaxNum(max + 1);

		renationss.add(renation);
		// Set back because the list may be new; the whole object is then saved.
		patchRenation.setPatch(renationss);
		ConfigureParserUtils xml = new ConfigureParserUtils(renationPath);
		xml.saveBeanToXml(patchRenation);
	}
	
	/**
	 * 
	 * @param nchome
	 * @param patchpk 补丁主键可以是合并补丁的主键也可以是被合并补丁的主键
	 * @throws Exception
	 */
	public void delete(String nchome, String patchpk) throws Exception {
		if (patchpk == null || "".equals(patchpk.trim()))
			throw new Exception("删除合并补丁与被合并补丁的关联关系时转入的值是为空值,回滚补丁已经成功，但是删除合并补丁关联关系失败！");

		MergePatchRenationVO patchRenation = this.load(nchome);
		List<RenationVO> renationss = patchRenation.getPatch();
		if (renationss != null && renationss.size() > 0) {
			ConfigureParserUtils xml = new ConfigureParserUtils(renationPath);
			// Removes only the first relation that has the key on either side; the break right
			// after remove avoids ConcurrentModificationException.
			for (RenationVO vo : renationss) {
				if (patchpk.equals(vo.getSelfpk())
						|| patchpk.equals(vo.getOtherpk())) {
					renationss.remove(vo);
					break;
				}
			}
			// Saved even when nothing matched. With an empty or null list, nothing is written.
			xml.saveBeanToXml(patchRenation);
		}

	}

	/**
	 * 检查一个合并补丁与被并补丁的关联关系是否存在
	 * @param nchome  NCHOME路径
	 * @param patchpk 补丁主键可以是合并补丁或者是被合并补丁的
	 * @throws Exception
	 */
	public RenationVO checkIsExistRenation(String nchome, String patchpk)
			throws Exception {
		if (patchpk == null || "".equals(patchpk.trim()))
			throw new Exception("检查合并补丁与被合并补丁的关联关系时转入的值不能为空");
		RenationVO result = null;
		MergePatchRenationVO patchRenation = this.load(nchome);
		List<RenationVO> renationss = patchRenation.getPatch();
		if (renationss != null && renationss.size() > 0) {
			// Returns the first relation that has the key on either side, or null if there is
			// none.
			for (RenationVO vo : renationss) {
				if (patchpk.equals(vo.getSelfpk())
						|| patchpk.equals(vo.getOtherpk())) {
					result = vo;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * @param nchome
	 * @return
	 */
	public Map<String, FileMd5> generatorMd5(String nchome) {
		Md5ToolUtils md5util = new Md5ToolUtils();
		File file = new File(renationPath);
		InputStream in = null;
		HashMap<String, FileMd5> md5 = null;
		try {
			// The map is created before the file is opened, so a missing file gives an empty map
			// rather than null.
			md5 = new HashMap<String, FileMd5>();
			in = new FileInputStream(file);
			byte[] data = md5util.readInput(in);
			String md5code = md5util.hexString(data);
			FileMd5 fileMd5 = new FileMd5();
			fileMd5.setMd5(md5code);
			fileMd5.setFilename(file.getName());
			// Keyed by a fixed name, while filename holds the file's actual name.
			md5.put("renation.xml", fileMd5);
		} catch (FileNotFoundException e) {
			Logger.error(FileUtils.getConfigFilePath(nchome), getClass(), "文件未找到",
					e);
		} finally {
			FileUtils.closeInputStream(in);
		}
		return md5;
	}

	/**
	 * 查找已经备份的补丁
	 * 
	 * @param renation
	 * @param nchome
	 * @param umphome
	 * @return
	 */
	public  PatchVO findHadBackPatch(RenationVO renation,
			String nchome,String umphome) throws Exception{
		PatchVO selfBack = null;
		try {
			String PathName = umphome + ConstantVO.LIB_PATH
					+ ConstantVO.INDEX_XML;
			File indexFile = new File(PathName);
			// This exception, like any other failure here, is rewrapped by the catch below.
			if (!indexFile.exists()) {
				throw new Exception("索引文件丢失，找不到补丁对应关系！！");
			}
			IndexUtil util=new IndexUtil(PathName);
			IndexVO index = util.deserialize(nchome);
			List<PatchVO> patchs = index.getPatchVOs();
			if (patchs != null && patchs.size() > 0) {
				PatchVO key = new PatchVO();
				// Copies the number of the index entry for selfpk into the probe. If no entry
				// matches, the probe keeps a null patchId and number.
				for(PatchVO _patch:patchs){
					if(renation.getSelfpk().equals(_patch.getPatchId())){
						key.setPatchId(renation.getSelfpk());
						key.setNumber(_patch.getNumber());
						break;
					}
				}
				PatchVO[] temps = patchs.toArray(new PatchVO[1]);
				patchs = null;
				// binarySearch needs the array sorted with the same comparator.
				Arrays.sort(temps, new SearchHadBackPatch());
				int position =Arrays.binarySearch(temps,key,new SearchHadBackPatch());
				if(position<0){
					// Falls back to the index entry for otherpk when selfpk's entry is not found.
					// If otherpk has no entry either, the unchanged probe is searched again and
					// the exception follows.
					key = Arrays.stream(temps).filter(p -> renation.getOtherpk().equals(p.getPatchId())).findFirst().orElse(key);
					position =Arrays.binarySearch(temps,key,new SearchHadBackPatch());
					if(position<0){
						 throw new Exception("补丁pk：" + renation.getSelfpk() +"与"+renation.getOtherpk()+ "  在索引文件中没有对应项");
					}
				}
				
				selfBack =temps[position] ;
			} else {
				throw new Exception(" 在索引文件中没有索引信息");
			}

		} catch (Exception e) {
			// Every failure, including those thrown above, is logged and rethrown under one
			// message with the cause kept.
			Logger.debug(FileUtils.getConfigFilePath(nchome), getClass(),"加载索引文件过程异常"+e.getMessage(),e);
			throw new Exception("加载索引文件过程异常", e);

		}
		return selfBack;
	}

}
