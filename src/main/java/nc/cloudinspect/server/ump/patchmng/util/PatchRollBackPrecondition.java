/*
 * Checks that a patch rollback can proceed and loads the records it needs. A caller can validate
 * the inputs with checkRollBack and confirm with checkBackupPath that the backup zip exists and
 * carries backup info. checkBackPathFileIsComplete compares the zip contents with the recorded
 * file list. getIndex finds the patch in the index, and its result feeds getBackInfo. removeIndex
 * and removeMd5 clear the entries. Failed checks throw an exception with a message instead of
 * returning false, so a true result only marks success. The index and md5 files sit under umphome
 * joined with ConstantVO.LIB_PATH.
 */
package nc.cloudinspect.server.ump.patchmng.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.patchmng.backinfo.BackInfoOperator;
import nc.cloudinspect.server.ump.patchmng.backinfo.FileVO;
import nc.cloudinspect.server.ump.patchmng.backinfo.IndexUtil;
import nc.cloudinspect.server.ump.patchmng.backinfo.IndexVO;
import nc.cloudinspect.server.ump.patchmng.backinfo.Md5Manager;
import nc.cloudinspect.server.ump.patchmng.backinfo.Md5Util;
import nc.cloudinspect.server.ump.patchmng.backinfo.Md5VO;
import nc.cloudinspect.server.ump.patchmng.backinfo.PatchVO;
import nc.cloudinspect.server.ump.vo.BackUpVO;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.StringUtils;
import nc.cloudinspect.server.vo.ConstantVO;

/**
 * 回滚判断前置条件
 */

public class PatchRollBackPrecondition {
	
	/**
	 * 回滚前置条件的检查
	 * 
	 * @return true 回滚前置条件满足，不满足时抛出异常
	 */
	public static boolean checkRollBack(String historyPatchPk,String umphome) throws Exception{		
		
        //检查补丁历史唯一标识是否为空
		if("".equals(historyPatchPk)){
			// Only the exact empty string is rejected here; a value made only of spaces passes
			// this check.
			Logger.error(PatchRollBackPrecondition.class, "回滚失败，补丁历史唯一标识不能为空！");
			throw new Exception("回滚失败，补丁历史唯一标识不能为空！");
		}
		//检查umphomedir这个路径是否为空
		if("".equals(umphome)){
			Logger.error(PatchRollBackPrecondition.class, "回滚失败，umphomedir路径不能为空！");
			throw  new Exception("回滚失败，umphomedir路径不能为空！");
		}
				
		//判断umphomedir路径是否存在
		File file = new File(umphome);
		// isDirectory is false both when the path is missing and when it names a regular file.
		if(!file.isDirectory()){
			Logger.error(PatchRollBackPrecondition.class, "回滚失败，umphomedir路径不存在！");
			throw  new Exception("回滚失败，umphomedir路径不存在！");
		}	
	
		return true;
	}
	
	/**
	 * 检查这个备份文件是否存在
	 * 
	 * @param zipFile 备份压缩文件的全路径名
	 */
	public boolean checkBackupPath(String zipFile) throws Exception{
		
		//判断压缩文件是否存在	    
	    File backupfile = new File(zipFile);
	    if(!backupfile.exists()){
			Logger.error(getClass(), "补丁对应的备份文件："+backupfile.getName() + "路径不存在！不能回滚");
	    	throw new Exception("补丁对应的备份文件："+backupfile.getName() + "路径不存在！不能回滚");
	    }
	    
	    SnapshotFileReader reader = new SnapshotFileReader();
	    //判断是否是完整的备份文件
	    String md5 = reader.generatorMd5ForBackinfo(zipFile);
	    if(md5 == null || "".equals(md5.trim())){
	    	Logger.error(getClass(), "补丁对应的备份文件：patchBackInfo.xml文件不存在！不能回滚");
	    	throw new Exception("补丁对应的备份文件：patchBackInfo.xml文件不存在！不能回滚，请检查备份文件信息");
	    }
		
		return true;
	}
	
	/**
	 * 读取补丁备份xml信息			
	 */
	public BackUpVO getPatchBackInfo(String xmlPath) throws Exception{
		BackInfoOperator operator = new BackInfoOperator(xmlPath);
		return operator.loadBackInfo();
	}
	
	/**
	 * 解析回滚补丁的备份文件的备份情况是否完整
	 * 
	 * @param zipFile 备份文件的全路径名
	 * @return 完整时返回true，不完整时抛出异常
	 */
	public boolean checkBackPathFileIsComplete(String zipFile) throws Exception{
		
		
		List<String> deletionFile = new ArrayList<String>();
		
		//补丁信息
		Map<String,FileVO> md5MapToFile = new HashMap<String,FileVO>();
		
		SnapshotFileReader reader = new SnapshotFileReader();
		// The reader supplies both sides of the comparison: the recorded file list from the backup
		// info here, and the md5 of each file actually in the archive below.
		BackUpVO backupvo = reader.readPatchBackInfo(zipFile);
		List<FileVO> fileset = backupvo.getFileSet().getFileSet();
		if(fileset != null && fileset.size()>0){
			for(FileVO filevo : fileset){
				//新增，少备份东西没关系
				if(StringUtils.equalsAny(filevo.getOperator(), new CharSequence[]{"M", "D"})){
					//将md5+文件相对路径作为key,对应的FileVO为value，放进map里
					String relativePath = filevo.getRelativePath();
					relativePath = FileUtils.replaceSeparator(relativePath);
					// The key is the md5 followed by the normalised path, e.g. md5 "abc" and path
					// "lib/a.jar" give "abclib/a.jar", so a match needs the same content at the
					// same place.
					md5MapToFile.put(filevo.getMd5()+relativePath, filevo);
				}
			}
			
			//备份文件信息
			//key 文件路径，value md5
			Map<String,String> fileMapmd5 = reader.generatorFileMapMd5(zipFile);
			
			if(fileMapmd5 != null && fileMapmd5.size() > 0){
				for(Map.Entry<String ,String> entry : fileMapmd5.entrySet()){
					// Built in the same md5-then-path order as above so the keys line up; each
					// match is removed, so whatever remains afterwards was recorded but not found
					// in the archive.
					String key = FileUtils.replaceSeparator(entry.getValue() + entry.getKey());
					
					if(md5MapToFile.containsKey(key)){
						md5MapToFile.remove(key);
					}else{
						// An archive file with no matching record, because it is unlisted or its
						// md5 differs, is reported as damaged.
						deletionFile.add(entry.getKey());
					}
				}
			}
			
			// Leftover records are expected backups that the archive does not contain.
			if(md5MapToFile != null && md5MapToFile.size() > 0){
				for(Map.Entry<String,FileVO> entry : md5MapToFile.entrySet()){
					deletionFile.add(entry.getValue().getRelativePath());
				}
			}
		}
		
		// When the backup info lists no files, nothing is compared and the method returns true.
		if(deletionFile != null && deletionFile.size() > 0){
			StringBuffer message = new StringBuffer("备份快照文件有损坏：");
			
			for(String file : deletionFile){
				message.append(file + "------");
			}
			
			Logger.debug(getClass(), message.toString());
			throw new Exception(message.toString());
		}
		
			
		return true;
	}
	
	/**
	 * 加载索引文件
	 */
	public PatchVO getIndex(String patchpk,String nchome,String umphome) throws Exception{
		PatchVO selfBack = null;
		try {
			// The parts are joined with no separator inserted between them.
			String pathName = umphome + ConstantVO.LIB_PATH + ConstantVO.INDEX_XML;
			if(!new File(pathName).exists()){
				throw new Exception("索引文件"+pathName+"丢失");
			}
			IndexUtil util = new IndexUtil(pathName);
			IndexVO index = util.deserialize(nchome);
			
			List<PatchVO> patchs = index.getPatchVOs();
			PatchVO[] patchss = patchs.toArray(new PatchVO[0]);
			// binarySearch below needs the array sorted with this same comparator; the list itself
			// keeps its order.
			Arrays.sort(patchss, new SearchHadBackPatch()); 
			
			// The probe gets the id and number of the first list entry with this pk; if none
			// matches, it stays an empty PatchVO.
			PatchVO find = new PatchVO();
			for(PatchVO _patch : patchs){
				
				if(patchpk.equals(_patch.getPatchId())){
					find.setPatchId(patchpk);
					find.setNumber(_patch.getNumber());
					break;
				}
			}
			
			int position = Arrays.binarySearch( patchss, find,  new SearchHadBackPatch()); 
			if(position < 0){
				throw new Exception("补丁pk："+patchpk+"  在索引文件中没有对应项");
			}
			
			selfBack = patchss[position];
			
			// binarySearch returns some element the comparator treats as equal, which need not be
			// this patch, so the id is compared again.
			if(!selfBack.getPatchId().equals(patchpk)){
				throw new Exception("补丁对应的索引丢失");
			}
		} catch (Exception e) {
			Logger.debug(FileUtils.getConfigFilePath(nchome),getClass(), "加载索引文件过程异常"+e.getMessage(),e);
			// Every failure in this method, including the checks above, reaches the caller under
			// this one message with the original exception as cause.
			throw new Exception("加载索引文件过程异常", e);
		}
		return selfBack;
	}
	
	/**
	 * 移除索引文件对应项
	 */
	public void removeIndex(String patchpk,String nchome,String umphome) throws Exception{
				
		String pathName = umphome + ConstantVO.LIB_PATH + ConstantVO.INDEX_XML;
		File file =  FileUtils.createFile(pathName);
		// Entries are deleted only when the index file exists; otherwise the call does nothing.
		if(file.exists()){
			IndexUtil util = new IndexUtil(pathName);
			util.deleteIndex(nchome, patchpk);
		}
	}
	
	/**
	 * 移除Md5文件对应项
	 */
	public void removeMd5(String patchpk,String nchome,String umphome) throws Exception{
				
		String md5Name = umphome + ConstantVO.LIB_PATH + ConstantVO.MD5_XML;
		File file =  FileUtils.createFile(md5Name);
		// Same pattern as removeIndex: entries are deleted only when the md5 file exists.
		if(file.exists()){
			Md5Util util = new Md5Util(md5Name);
			util.deleteMd5(nchome, patchpk);
		}
	}
	
	/**
	 * 加载当前补丁对应的备份对象
	 */
	public BackUpVO getBackInfo(PatchVO selfBack,String nchome,String umphome) throws Exception{
		BackUpVO backups = null;	
		// A null selfBack gives a null result instead of an exception.
		if(selfBack != null){
			String patchId = selfBack.getPatchId();
			try {			
				backups = new BackUpVO();
				SnapshotFileReader reader = new SnapshotFileReader();
				// The backup archive is named after the patch id, e.g. id "p1" gives umphome +
				// PATCHBACKUPDIR + "p1.zip".
				String zipFile = umphome + ConstantVO.PATCHBACKUPDIR+patchId+".zip";
				backups = reader.readPatchBackInfo(zipFile);
				// Copies the patch's number from its index entry onto the backup VO.
				backups.setIndexnum(selfBack.getNumber());
			} catch (Exception e) {
				Logger.debug(FileUtils.getConfigFilePath(nchome),getClass(), "得到在打【"+patchId+"】补丁时备份的该补丁相关文件信息异常"+e.getMessage(),e);
				throw new Exception("得到在打【"+patchId+"】补丁时备份的该补丁相关文件信息异常", e);
			}
		}	
		return backups;
	}
	
	/**
	 * 加载md5文件
	 */
	public void getMd5(String patchpk,String nchome,String umphome) throws Exception{
		// Only checks that the md5 file has an entry for patchpk; nothing is returned, so success
		// means not throwing.
		Md5Util util = null;
		try {
			String md5Name = umphome + ConstantVO.LIB_PATH + ConstantVO.MD5_XML;
			//md5文件不存在时报错
			if(!new File(md5Name).exists()){
				throw new Exception("Md5文件"+md5Name+"丢失");
			}
			util = new Md5Util(md5Name);
			Md5Manager md5 = util.deserialize(nchome);
			
			List<Md5VO> md5VOs = md5.getMd5VOs();
			
			boolean existpk = false;
			if(md5VOs != null && md5VOs.size() > 0){
				for(Md5VO vo : md5VOs){
					if(patchpk.equals(vo.getPatchId())){
						existpk = true;
						break;
					}
				}
			}
			
			if(!existpk){
				throw new Exception("补丁pk："+patchpk+"  在Md5文件中没有对应项");
			}
			
		} catch (Exception e) {
			Logger.debug(FileUtils.getConfigFilePath(nchome),getClass(), "加载Md5文件过程异常"+e.getMessage(),e);
			// As in getIndex, every failure is rethrown under one message with the original as
			// cause.
			throw new Exception("加载Md5文件过程异常", e);
		}
	}
}
