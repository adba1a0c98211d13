package nc.cloudinspect.server.service.ump;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import nc.cloudinspect.server.dto.PatchFileDto;
import nc.cloudinspect.server.dto.PatchPksDto;
import nc.cloudinspect.server.dto.RPatchDto;
import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.encrypt.CryptHelper;
import nc.cloudinspect.server.ump.encrypt.CryptVO;
import nc.cloudinspect.server.ump.filter.FileTypeFilter;
import nc.cloudinspect.server.ump.patchmng.backinfo.BackInfoVO;
import nc.cloudinspect.server.ump.patchmng.backinfo.FileVO;
import nc.cloudinspect.server.ump.patchmng.backinfo.IndexUtil;
import nc.cloudinspect.server.ump.patchmng.backinfo.IndexVO;
import nc.cloudinspect.server.ump.patchmng.backinfo.Md5Util;
import nc.cloudinspect.server.ump.patchmng.backinfo.PatchVO;
import nc.cloudinspect.server.ump.patchmng.server.AnanizePatchFile;
import nc.cloudinspect.server.ump.patchmng.server.ImpPatchBackup;
import nc.cloudinspect.server.ump.patchmng.server.PatchRecordDAO;
import nc.cloudinspect.server.ump.patchmng.server.PatchRecordMngImpl;
import nc.cloudinspect.server.ump.patchmng.util.CompressFileDataUtil;
import nc.cloudinspect.server.ump.patchmng.util.FileUtil;
import nc.cloudinspect.server.ump.patchmng.util.PatchCompressFileTimerParser;
import nc.cloudinspect.server.ump.patchmng.util.PatchFileInfo;
import nc.cloudinspect.server.ump.patchmng.util.PatchRollBackPrecondition;
import nc.cloudinspect.server.ump.patchmng.util.SearchHadBackPatch;
import nc.cloudinspect.server.ump.patchmng.util.SnapshotFileReader;
import nc.cloudinspect.server.ump.vo.BackUpVO;
import nc.cloudinspect.server.ump.vo.FileMd5;
import nc.cloudinspect.server.ump.vo.FileSet;
import nc.cloudinspect.server.ump.vo.PatchFileVO;
import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.server.ump.vo.RPatchVO;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import nc.cloudinspect.server.utils.DateUtils;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.StringUtils;
import nc.cloudinspect.server.vo.ConstantVO;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PatchFileService {
	
	
	public void deleteSnapshotFile(RPatchDto dto) throws Exception{
		String nchome = dto.getNchome();
		//创建文件对象
		File file = FileUtils.createFile(nchome);
		if (!file.exists() || !file.isDirectory()) {
			throw new Exception("传入的参数值不正确，产品安装目录【" + nchome +"】不存在！");
		}
		String umphome = nchome + ConstantVO.UMPOLD;
		RPatchVO slectedRollBackPatch = dto.getRpatchVO();
		try {
			Logger.debug(FileUtils.getConfigFilePath(nchome),this.getClass(), "回滚成功后删除备份快照：" + slectedRollBackPatch.getPatchpk()+" "+slectedRollBackPatch.getPatchName());
			String zipFile = umphome + ConstantVO.PATCHBACKUPDIR+ slectedRollBackPatch.getPatchpk() + ".zip";
			PatchRollBackPrecondition check = new PatchRollBackPrecondition();
			// The index entry and backup info are read before the index entry, zip and patch
			// directory are removed, because the module list is needed afterwards.
			PatchVO patchindex = check.getIndex(slectedRollBackPatch.getPatchpk(), nchome ,umphome);
			check.removeMd5(slectedRollBackPatch.getPatchpk(),nchome ,umphome);
			BackUpVO backup = check.getBackInfo(patchindex, nchome,umphome);
			FileUtil.deleteFile(zipFile);
			String patchfilepath = umphome+ConstantVO.PATCHDIR+slectedRollBackPatch.getPatchpk();
			FileUtil.deleteDirectory(patchfilepath);
			
			//删除index
			check.removeIndex(slectedRollBackPatch.getPatchpk(), nchome ,umphome);
			
			String module = backup.getModules();
			if(module!=null&&!StringUtils.equals("", module.trim())){
				String[] moduless = null;
				// indexOf > 0 means a string starting with ":" is taken as one module name. "a:b"
				// deletes empty patch directories under modules/a/ and modules/b/.
				if(module.indexOf(":")>0){
					moduless = module.split(":");
				}else{
					moduless = new String[]{module};
				}
				for(String modulesName:moduless){
					FileUtil.deleteEmptyPatchDirectory(nchome+File.separator+"modules"+File.separator+modulesName+File.separator);
				}
			}
			// 回滚成功后，备份md5和index文件
			try {
				// The md5 and index copies are refreshed only after the snapshot was removed; a
				// copy failure is logged and not rethrown.
				String md5path = umphome + ConstantVO.LIB_PATH + ConstantVO.MD5_XML;
				String indexpath = umphome + ConstantVO.LIB_PATH + ConstantVO.INDEX_XML;
				String md5bakpath = umphome+ConstantVO.MD5BACKUP_PATH;
				String indexbakpath = umphome+ConstantVO.INDEXBACKUP_PATH;
				FileUtil.copyFiletoDesdir(new File(md5path),new File(md5bakpath));
				FileUtil.copyFiletoDesdir(new File(indexpath),new File(indexbakpath));
			} catch (Exception ee) {
				Logger.error(FileUtils.getConfigFilePath(nchome),this.getClass(), "回滚成功后，备份md5/index发生异常", ee);
			}
		} catch(Exception e){
			Logger.debug(FileUtils.getConfigFilePath(nchome), this.getClass(), "回滚成功后删除备份快照.zip文件" + e.getMessage(), e);
			throw new Exception("回滚成功后删除备份快照.zip文件", e);
		}
	
	}
	
	public void rollbackByPatchs(RPatchDto dto) throws Exception{
		String nchome = dto.getNchome();
		//创建文件对象
		File file = FileUtils.createFile(nchome);
		if (!file.exists() || !file.isDirectory()) {
			throw new Exception("传入的参数值不正确，产品安装目录【" + nchome +"】不存在！");
		}
		String umphomedir = nchome + ConstantVO.UMPOLD;
		try {
			RPatchVO rpatchVO = dto.getRpatchVO();
			rollBackByPatch(rpatchVO, nchome, umphomedir);
			// 回滚成功后，备份数据库
			try {
				String dbpath = umphomedir + ConstantVO.DBFILE;
				String dbbakpath = umphomedir+ConstantVO.DBBACKUP_PATH;
				FileUtil.copyFiletoDesdir(new File(dbpath),new File(dbbakpath));
			} catch (Exception ee) {
				Logger.error(FileUtils.getConfigFilePath(nchome),this.getClass(),"回滚成功后，备份数据库发生异常：" + ee.getMessage(), ee);
			}
		} catch (Exception e) {
			throw e;
		}
		
	}
	
	public void rollbackWhenInstallFail(RPatchDto dto) throws Exception{
		String nchome = dto.getNchome();
		//创建文件对象
		File file = FileUtils.createFile(nchome);
		if (!file.exists() || !file.isDirectory()) {
			throw new Exception("传入的参数值不正确，产品安装目录【" + nchome +"】不存在！");
		}
		String umphomedir = nchome + ConstantVO.UMPOLD;
		RPatchVO rpatchVO = dto.getRpatchVO();
		rollBackWhenFail(rpatchVO, nchome, umphomedir);
		// 回滚成功后，备份数据库
		try {
			String dbpath = umphomedir + ConstantVO.DBFILE;
			String dbbakpath = umphomedir+ConstantVO.DBBACKUP_PATH;
			FileUtil.copyFiletoDesdir(new File(dbpath),new File(dbbakpath));
		} catch (Exception ee) {
			Logger.error(FileUtils.getConfigFilePath(nchome),this.getClass(),"回滚成功后，备份数据库发生异常：" + ee.getMessage(), ee);
		}
		
	}
	

	private void rollBackByPatch(RPatchVO vo, String nchome ,String umphome) throws Exception {
		String patchpk = vo.getPatchpk();
		String loghome = FileUtils.getConfigFilePath(nchome);
		
		String rollbackBackupPath = umphome + ConstantVO.PATCHROLLBACKDIR + patchpk;
		String zipFile =  umphome + ConstantVO.PATCHBACKUPDIR+ patchpk + ".zip";
		//前置条件检查
		BackUpVO backup = null;
		// Guards deletion of the temporary rollback copy: it is removed only when the rollback
		// succeeded or recovery from it worked, otherwise it stays on disk.
		boolean recoverySuccessed = false;
		try{
			PatchRollBackPrecondition check = new PatchRollBackPrecondition();
			PatchRollBackPrecondition.checkRollBack(patchpk,umphome);
			// 校验备份物理路径是否存在
			check.checkBackupPath(zipFile);
			// 校验文件备份zip内的文件是否完整
			check.checkBackPathFileIsComplete(zipFile);
			PatchVO patchindex = check.getIndex(patchpk, nchome ,umphome);
			check.getMd5(patchpk,nchome ,umphome);
			backup = check.getBackInfo(patchindex, nchome ,umphome);
			// 复制到临时目录
			FileUtil.copyDirectory(backup,umphome);
			recoverySuccessed = true;
		}catch(Exception e){
			Logger.debug(loghome, this.getClass(), "回滚前置条件检查失败!"+e.getMessage(), e);
			// 终止回滚
			FileUtil.deleteDirectory(rollbackBackupPath);
			throw new Exception("回滚前置条件检查失败,终止回滚!", e);
		} 
		try {
			FileUtil.rollback(backup,zipFile,nchome, loghome);
		}catch(Exception e){
			recoverySuccessed = false;
			Logger.debug(loghome,this.getClass(), "回滚失败：" + e.getMessage());
			//恢复
			if(FileUtil.recovery(backup,nchome,umphome)){
				recoverySuccessed = true;
			}
			throw e;
		}finally{
			if(recoverySuccessed){
				FileUtil.deleteDirectory(rollbackBackupPath);
			}
		}
		// The record is set to status 2 with the synchronize flag reset to 0 only after the file
		// rollback succeeded.
		PatchRecordMngImpl patchMng = new PatchRecordMngImpl();
		PatchRecordVO patchrecord = patchMng.getPatchRecordByPatchPK(patchpk, vo.getServicenum(), nchome, umphome);
		if (null != patchrecord) {
			//update patchstatus=2,
			patchrecord.setPatchstatus(2);
			patchrecord.setSynchronizeflag(0);
			patchrecord.setRollbacktime(vo.getOperatetime());
			patchrecord.setHandletime(vo.getOperatetime());
			patchMng.updatePatchRecord(patchrecord, nchome, umphome);
			Logger.debug(loghome, this.getClass(), "更新补丁：pk="+patchpk+" "+patchrecord.getPatchcode()+" "+patchrecord.getPatchname()+" 对应的补丁安装记录为已回滚..");
		}
		
	}
	
	
	private void rollBackWhenFail(RPatchVO vo, String nchome ,String umphome) throws Exception {
		String patchpk = vo.getPatchpk();
		String loghome = FileUtils.getConfigFilePath(nchome);
		
		String rollbackBackupPath = umphome + ConstantVO.PATCHROLLBACKDIR + patchpk;
		String zipFile =  umphome + ConstantVO.PATCHBACKUPDIR+ patchpk + ".zip";
		//前置条件检查
		BackUpVO backup = null;
		try{
			PatchRollBackPrecondition check = new PatchRollBackPrecondition();
			PatchRollBackPrecondition.checkRollBack(patchpk,umphome);
			// 校验备份物理路径是否存在
			check.checkBackupPath(zipFile);
			// 校验文件备份zip内的文件是否完整
			check.checkBackPathFileIsComplete(zipFile);
			PatchVO patchindex = check.getIndex(patchpk, nchome ,umphome);
			check.getMd5(patchpk,nchome ,umphome);
			backup = check.getBackInfo(patchindex, nchome ,umphome);
			// 复制到临时目录
			FileUtil.copyDirectory(backup,umphome);
		}catch(Exception e){
			Logger.debug(loghome, this.getClass(), "回滚前置条件检查失败!"+e.getMessage(), e);
			// 终止回滚
			FileUtil.deleteDirectory(rollbackBackupPath);
			throw new Exception("回滚前置条件检查失败,终止回滚!", e);
		}
		// Starts true so a clean rollback still removes the temporary copy.
		boolean recoverySuccessed = true; //default
		try {
			FileUtil.rollbackWhenFail(backup,zipFile,nchome, loghome);
		}catch(Exception e){
			// Rollback and recovery failures are logged and not rethrown, so after the
			// precondition check passes this method returns normally even if recovery fails.
			recoverySuccessed = false;
			Logger.debug(loghome,this.getClass(), "回滚失败：" + e.getMessage());
			try {
				//恢复
				if(FileUtil.recovery(backup,nchome,umphome)){
					recoverySuccessed = true;
				}
			} catch (Exception e1) {
				//增加try..catch..防止recovery回滚错误
				Logger.debug(loghome,this.getClass(), "回滚还原失败：" + e1.getMessage());
			}
		}finally{
			if(recoverySuccessed){
				FileUtil.deleteDirectory(rollbackBackupPath);
			}
		}
		// The record is updated even when rollback or recovery failed; its own errors are only
		// logged.
		try {
			PatchRecordMngImpl patchMng = new PatchRecordMngImpl();
			PatchRecordVO patchrecord = patchMng.getPatchRecordByPatchPK(patchpk, vo.getServicenum(), nchome, umphome);
			if (null != patchrecord) {
				//update patchstatus=2,
				patchrecord.setPatchstatus(2);
				patchrecord.setSynchronizeflag(0);
				patchrecord.setRollbacktime(vo.getOperatetime());
				patchrecord.setHandletime(vo.getOperatetime());
				patchMng.updatePatchRecord(patchrecord, nchome, umphome);
				Logger.debug(loghome, this.getClass(), "更新补丁：pk="+patchpk+" "+patchrecord.getPatchcode()+" "+patchrecord.getPatchname()+" 对应的补丁安装记录为已回滚..");
			}
		} catch (Exception e1) {
			// 避免此处异常影响后续步骤	
			Logger.debug(loghome,this.getClass(), "补丁记录更新异常：" + e1.getMessage());
		}
		
	}
	
	
	
	public byte[] pullPatch(String nchome, boolean isSourceCode, String patchPk) throws Exception {
		boolean isDecode = false;
		byte[] fileterData = null;
		String umphomedir = nchome + ConstantVO.UMPOLD;
		if (null == patchPk || "".equals(patchPk)) {
			String msg = "导出补丁时传入的补丁主键不能为空！";
			Logger.error(FileUtils.getConfigFilePath(nchome), this.getClass(),msg);
			throw new Exception(msg);
		}
		String patchfilepath = umphomedir+ ConstantVO.PATCHDIR+ patchPk+ File.separator+ "ump_" +patchPk+".patch";
		File fileCheck = new File(patchfilepath);

		// The encrypted "ump_<pk>.patch" is preferred; the unencrypted "<pk>.zip" is the fallback.
		// isDecode records which one was found.
		if (!fileCheck.exists()) {
			//patchPk.zip 补丁不加密
			patchfilepath = umphomedir+ ConstantVO.PATCHDIR+ patchPk+ File.separator + patchPk+ ".zip";
			fileCheck = new File(patchfilepath);
			if (!fileCheck.exists()) {
				String msg = "导出补丁时根据传入的补丁主键【"+patchPk+"】没有搜索到对应补丁！";
				Logger.error(FileUtils.getConfigFilePath(nchome),this.getClass(), msg);
				throw new Exception(msg);
			}
		} else {
			isDecode = true;
		}
		SnapshotFileReader reader = new SnapshotFileReader();
		if (isSourceCode) {
			CompressFileDataUtil util = new CompressFileDataUtil();
			byte[]data = reader.getContent(fileCheck);
			CryptHelper helper = new CryptHelper();
			if(isDecode){
				CryptVO vo = helper.decryptByte(data);
				data = vo.getFilebyte();
			}
			// A source export decrypts first when needed, then filters with ".class". Without
			// isSourceCode the file bytes are returned as stored, still encrypted for a .patch
			// file.
			fileterData = util.zipPatchFile(data, ".class", false);
		} else {
			fileterData = reader.getContent(fileCheck);
		}

		return fileterData;
	}

	
	public List<RPatchVO> checkPatchReference(String patchpk,String nchome) throws Exception {
		String umphome = nchome + ConstantVO.UMPOLD;
		
		ImpPatchBackup pb = new ImpPatchBackup();
		pb.checkAndRebuildIndexOrMD5(nchome, umphome);

		List<RPatchVO> result = null;
		//定位开始查找点
		PatchVO[] selfAndAfterBack = getIndex(patchpk, nchome ,umphome);
		if(selfAndAfterBack==null||selfAndAfterBack.length<=0){
			throw new Exception("补丁pk："+patchpk+"在索引文件中没有对应项");
		}
		
		//计算补丁间引用关系
		List<BackUpVO> backups = getAfterBackInfo(selfAndAfterBack, nchome ,umphome);
		//查找依赖补丁
		result = getRefrence(nchome,backups,patchpk);
		return result;
	}

	private PatchVO[] getIndex(String patchpk, String nchome, String umphome) throws Exception {
		PatchVO[] selfAndAfterBack = null;
		try{
			String PathName = umphome+ConstantVO.LIB_PATH+ConstantVO.INDEX_XML;
			File indexFile = new File (PathName);
			if(!indexFile.exists()){
				throw new Exception("索引文件丢失，找不到补丁对应关系！！");
			}
			IndexUtil util = new IndexUtil(PathName);
			IndexVO index = util.deserialize(nchome);
			List<PatchVO> patchs = index.getPatchVOs();
			if(patchs!=null&&patchs.size()>0){
				PatchVO key = new PatchVO();
				for(PatchVO _patch : patchs){
					if(patchpk.equals(_patch.getPatchId())){
						key.setPatchId(patchpk);
						key.setNumber(_patch.getNumber());
						break;
					}
				}
				if(key.getPatchId()!=null){
					// The sort and the binary search must use the same SearchHadBackPatch
					// comparator, or binarySearch gives no defined result. The key carries only
					// the id and number, so the comparator can only rely on those fields.
					PatchVO[] temps =  patchs.toArray(new PatchVO[1]);
					//根据index排序
					Arrays.sort(temps, new SearchHadBackPatch());
					//检索补丁
					int position = Arrays.binarySearch(temps, key , new SearchHadBackPatch());
					if(position<0){
						throw new Exception("补丁pk："+patchpk+" 在索引文件中没有对应项！");
					}else{
						//copy数组
						selfAndAfterBack = Arrays.copyOfRange(temps, position, temps.length);
					}
				}else{
					throw new Exception("补丁pk："+patchpk+" 在索引文件中没有对应项！");
				}
			}else{
				throw new Exception("补丁pk："+patchpk+" 在索引文件中没有对应项！");
			}
		}catch(Exception e){
			Logger.debug(FileUtils.getConfigFilePath(nchome), this.getClass(),"加载索引文件过程异常："+e.getMessage(), e);
			// The rethrown exception keeps only the message; the cause is logged above.
			throw new Exception("加载索引文件过程异常："+e.getMessage());
		}

		return selfAndAfterBack;
	}

	private List<BackUpVO> getAfterBackInfo(PatchVO[] selfAndAfterBack,String nchome ,String umphome) throws Exception{
		List<BackUpVO> backups = new ArrayList<BackUpVO>();
		StringBuffer sb = new StringBuffer();
		if(selfAndAfterBack!=null&&selfAndAfterBack.length>0){
			SnapshotFileReader reader = new SnapshotFileReader();
			for(PatchVO patch:selfAndAfterBack){
				String zipFile =  umphome + ConstantVO.PATCHBACKUPDIR+ patch.getPatchId() + ".zip";
				try {
					BackUpVO backup = reader.readPatchBackInfo(zipFile);
					// The index number is taken from the index file, not from the backup zip.
					backup.setIndexnum(patch.getNumber());
					backups.add(backup);
				} catch (Exception e) {
					Logger.error(FileUtils.getConfigFilePath(nchome), this.getClass(),"备份文件【"+zipFile+"】读取异常："+e.getMessage(), e);
					sb.append("\n备份文件【"+zipFile+"】，异常信息："+e.getMessage());
				}
			}
			
		}
		// Read failures are collected so one exception names every unreadable backup zip instead
		// of stopping at the first.
		if(sb.length()>0){
			throw new Exception("以下补丁备份文件读取存在异常："+sb.toString());
		}
		return backups;
	}

	private List<RPatchVO> getRefrence(String nchome,List<BackUpVO> backups, String patchpk) throws Exception {
		List<RPatchVO> result = null;
		try {
			FileTypeFilter filter = new FileTypeFilter(nchome);
			List<String> fileFilter = filter.getFileFilter();
			List<String> pathFilter = filter.getPathFilter();
			// Depth-first walk over patches sharing files. stack holds patches still being
			// examined; pathrecord holds every patch ever reached, so each appears in the result
			// once.
			Stack<BackUpVO> stack = new Stack<BackUpVO>();
			Stack<BackUpVO> pathrecord = new Stack<BackUpVO>();
			BackUpVO backup = null;
			// If backups is null or empty the method returns null; if patchpk is not among them it
			// returns an empty list.
			if(backups!=null&&backups.size()>0){
				result = new ArrayList<RPatchVO>();
				for(BackUpVO backvo : backups){
					// The starting patch goes first in the result and is removed from backups so
					// it is never reported as referencing itself. The break right after remove
					// keeps the for-each from throwing ConcurrentModificationException.
					if(patchpk.equals(backvo.getPatchId())){
						RPatchVO vo = new RPatchVO();
						vo.setPatchpk(backvo.getPatchId());
						vo.setIndexNum(backvo.getIndexnum());
						vo.setPatchName(backvo.getPatchName());
						result.add(vo);
						stack.push(backvo);
						pathrecord.push(backvo);
						backups.remove(backvo);
						break;
					}
				}
			}
			FileSet fileSet = null;
			while (!stack.empty()) {
				backup = stack.peek();
				fileSet = backup.getFileSet();
				// Visit flags are set on the FileVO objects themselves, so the same backup list
				// cannot be walked again with fresh state.
				FileVO filevo = hasNoVisited(fileSet);
				if (filevo == null) {
					stack.pop();
				} else {
					String filename = filevo.getName();
					// Files named in the filter, or lying in a filtered relative path, are marked
					// visited without searching for references.
					if (fileFilter.contains(filename)) {
						filevo.setVisit(true);
					} else {
						//检查目录
						boolean inPath = false;
						for (String path : pathFilter) {
							if (path.equals(filevo.getRelativePath())) {
								inPath = true;
								break;
							}
						}
						if (inPath) {
							filevo.setVisit(true);
						} else {
							// A patch counts as referencing when its file set contains an equal
							// FileVO, so FileVO equality decides the dependency. Referenced
							// patches stay in backups; pathrecord keeps them from being added
							// twice.
							List<BackUpVO> referencePatch = findNextReferencePatch(filevo, backups);
							//如果referencePatch为null，则外部无引用
							if (referencePatch != null) {
								for (BackUpVO vo : referencePatch) {
									if (pathrecord.search(vo) == -1) {
										pathrecord.push(vo);
										stack.push(vo);
										RPatchVO rvo = new RPatchVO();
										rvo.setPatchpk(vo.getPatchId());
										rvo.setIndexNum(vo.getIndexnum());
										rvo.setPatchName(vo.getPatchName());
										result.add(rvo);
									}
								}
							}
							filevo.setVisit(true);
						}
					}
				}
			}
			return result;
		} catch (Exception e) {
			Logger.debug(FileUtils.getConfigFilePath(nchome), this.getClass(),"查找补丁间的引用关系异常"+e.getMessage(), e);
			throw new Exception("查找补丁间的引用关系异常", e);
		}
	}

	/**
	 * Returns the first unvisited file, or null when the set is null, empty or fully visited; null
	 * makes the caller pop the patch.
	 */
	private FileVO hasNoVisited(FileSet fileSet) {
		FileVO result = null;
		if (fileSet != null) {
			List<FileVO> files = fileSet.getFileSet();
			if(CollectionUtils.isEmpty(files)) {
				return null;
			}
			else{
				for (FileVO vo : files) {
					if (!vo.isVisit()) {
						result = vo;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns null only when backups is null or empty; otherwise a list, possibly empty.
	 */
	private List<BackUpVO> findNextReferencePatch(FileVO filevo,List<BackUpVO> backups) {
		List<BackUpVO> referencePatch = null;
		if(backups!=null&&backups.size()>0){
			referencePatch = new ArrayList<BackUpVO>();
			for(BackUpVO backinfo:backups){
				FileSet set = backinfo.getFileSet();
				if(set!=null){
					List<FileVO> files = set.getFileSet();
					if(files != null && files.size()>0){
						if(files.contains(filevo)){
							referencePatch.add(backinfo);
						}
					}
				}
			}
		}
		return referencePatch;
	}

	/**
	 *<pre>
	 *  对补丁进行查找备份信息的操作
	 *  解析具体补丁文件，提供备份信息Map对象，包括源代码类文件以及配置类文件
	 *  [源代码类文件:后缀为.java\.xml\.ts\.html\.js\.css\.class\.bmp\.png\.gif\.jpg\.jsp\.bat\.jar\.properties\.txt\.udb\.ssp\_cls\等]
	 *  [配置类文件:本次打补丁新增的配置类文件]
	 * </pre>
	 * @return HashMap 面得到对应源代码类文件或配置类文件的备份信息
	 * @throws Exception 
	 */
	public Map<String, BackInfoVO> patchBackupByPatchFile(PatchFileDto dto) throws Exception {
		String nchome = dto.getNchome();
		PatchFileVO file = dto.getPatchFileVO();
		List<String> delfiles = dto.getDelfiles();
		String patchpk = dto.getPatchpk();
		
		String umphome = nchome + ConstantVO.UMPOLD;
		Map<String, BackInfoVO> index = null;
		String patchfilepath = null;
		boolean needRollBackPatchBackup = true;
		
		ImpPatchBackup pb = new ImpPatchBackup();
		try {
			patchfilepath = umphome +ConstantVO.PATCHDIR + patchpk +File.separator+ patchpk+ ".zip";
			
			String encodePath = umphome+ConstantVO.PATCHDIR + patchpk+File.separator;
			
			//产品安装目录存在，但是没有待安装的补丁录留
			if(patchpk == null ||"".equals(patchpk)){
				String msg = "获得补丁历史唯一标识不能为空！";
				Logger.error(FileUtils.getConfigFilePath(nchome), this.getClass(), msg + "补丁没有备份，不需要删除备份文件。");
				needRollBackPatchBackup = false;
				throw new Exception(msg);
			}
			
			pb.checkAndRebuildIndexOrMD5(nchome, umphome);
			
			//新补丁，未打过则进行备份
			IndexUtil indexutil = new IndexUtil(null);
			boolean isexist = indexutil.checkIndexIsExist(patchpk,nchome,umphome);
			//补丁号是否已经被备份处理过
			if(isexist){
				String msg = "备份时index文件中检查到补丁：【"+ patchpk + " " + file.getFileName() +"】已经被打过，不能重复打补丁！";
				Logger.error(FileUtils.getConfigFilePath(nchome), this.getClass(),msg + "补丁没有备份，不需要删除备份文件。");
				needRollBackPatchBackup = false;
				throw new Exception(msg);
			}
			FileUtil.createDir(umphome+ConstantVO.PATCHDIR + patchpk +File.separator);
			// The zip is written and encoded before checkBackup and analysis; the temporary backup
			// path is deleted only after the backup info was generated.
			FileUtil.writeContentByFile(patchfilepath, file.getFileBuff());
			pb.encode(patchfilepath, encodePath);
			pb.checkBackup(patchfilepath, umphome);
			
			AnanizePatchFile autil = new AnanizePatchFile();
			
			PatchFileInfo info = autil.ananizePatchFile(file.getFileBuff(),nchome);
			info.setPatchpk(patchpk);
			info.setPatchName(patchpk+".zip");
			
			//执行文件备份
			FileUtil.backup(info,delfiles,nchome, umphome);
			
			//生成备份信息
			index = pb.generatorBackupInfo(info,nchome,umphome);
			
			//删除打补丁临时路径
			pb.deleteBackupPath(patchpk,umphome);
			
		}catch(Exception e){
			String errMsg = "补丁备份时发生异常："+e.getMessage();
			Logger.error(FileUtils.getConfigFilePath(nchome), this.getClass(),"备份失败：" + e.getMessage(), e);
			// Errors from rollBackBackup are appended to the message; the original exception stays
			// the cause.
			if(needRollBackPatchBackup){
				try{
					pb.rollBackBackup(patchpk, nchome, umphome);
				}catch(Exception e1){
					errMsg = errMsg + "\n" + e1.getMessage();
					Logger.error(FileUtils.getConfigFilePath(nchome), this.getClass(), e.getMessage(), e);
				}
			}
			
			throw new Exception(errMsg,e);
		}
		return index;
	}
	
	/**
	 * 对补丁进行查找的操作，并进行md5和index的校验，以便进行回滚
	 * 
	 * @return 备份快照.zip文件及索引文件的md5与文件信息
	 * @throws Exception 
	 */
	public  Map<String,FileMd5> checkRollBack(PatchPksDto dto) throws Exception {
		String ip = dto.getServerip();
		String nchome = dto.getNchome();
		//创建文件对象
		File file = FileUtils.createFile(nchome);
		if (!file.exists() || !file.isDirectory()) {
			throw new Exception("传入的参数值不正确，产品安装目录【" + nchome +"】不存在！");
		}
		String umphome = nchome + ConstantVO.UMPOLD;
		List<String> patchpks = dto.getPatchpks();
		if (null != patchpks && patchpks.size() > 0) {
			Map<String, FileMd5> result = new HashMap<String, FileMd5>();

			ImpPatchBackup pb = new ImpPatchBackup();
			pb.checkAndRebuildIndexOrMD5(nchome, umphome);
			
			/**
			 * <pre>
			 *  1.文件检查，对存存在的备份快照.zip文件以及索引文件按顺序进行校验
			 * </pre>
			 */
			String md5Name = umphome + ConstantVO.LIB_PATH + ConstantVO.MD5_XML;
			Md5Util MD5util = new Md5Util(md5Name);
			// Md5 is checked for all pks first, then every zip is verified before any md5 is
			// computed, so a bad backup fails the call with no partial result.
			MD5util.checkMd5(patchpks,nchome ,umphome);

			// 2.检查是否存在备份快照
			try{
				//检查压缩备份文件是否存在与是否完整
				PatchRollBackPrecondition check = new PatchRollBackPrecondition();
				for(String patchpk : patchpks){
					// 校验备份物理路径是否存在
					String zipFile =  umphome + ConstantVO.PATCHBACKUPDIR+ patchpk + ".zip";
					check.checkBackupPath(zipFile);
					// 校验文件备份zip内的文件是否完整
					check.checkBackPathFileIsComplete(zipFile);
				}
			}catch(Exception e1){
				throw e1;
			}
			
			/**
			 * <pre>
			 *  按补丁pk读取对应备份快照.zip文件，得到并记录md5、文件大小、时间等信息
			 * </pre>
			 */
			try{
				//通过vo对象输出
				for(String patchpk : patchpks){
					String zipFile =  umphome + ConstantVO.PATCHBACKUPDIR+ patchpk + ".zip";
					File backfile = new File(zipFile);
					SnapshotFileReader reader = new SnapshotFileReader();
					String md5Value = reader.generatorMd5Forzip(zipFile);
					FileMd5 fileMd5 = new FileMd5(md5Value);
					fileMd5.setFilename(backfile.getName());
					Date date = new Date(backfile.lastModified());
					fileMd5.setLastmodifytime(DateUtils.getDateString(date));
					fileMd5.setFilelen(backfile.length());
					fileMd5.setIp(ip);
					fileMd5.setFilePath(backfile.getCanonicalPath());
					fileMd5.setFile(backfile.isFile());
					// Keys are PATCHBACKUPDIR plus pk plus ".zip" for each backup, and "index" for
					// the index file.
					result.put(ConstantVO.PATCHBACKUPDIR+ patchpk+".zip",fileMd5);
				}
			}catch(Exception e){
				Logger.debug(FileUtils.getConfigFilePath(nchome), this.getClass(),"检查备份及索引文件过程异常"+e.getMessage(), e);
				throw new Exception("检查备份及索引文件过程异常",e);
			}
			
			//输出索引文件
			String indexPathName = umphome+ConstantVO.LIB_PATH+ConstantVO.INDEX_XML;
			try{
				File index = new File(indexPathName);
				if(!index.exists()){
					throw new Exception("索引文件丢失，找不到补丁对应关系！！");
				}
				IndexUtil indexUtil = new IndexUtil(indexPathName);
				String indexmd5 = indexUtil.getMd5FromIndex(nchome);
				FileMd5 indexfileMd5 = new FileMd5(indexmd5);
				indexfileMd5.setFilename(index.getName());
				Date date = new Date(index.lastModified());
				indexfileMd5.setLastmodifytime(DateUtils.getDateString(date));
				indexfileMd5.setFilelen(index.length());
				indexfileMd5.setIp(ip);
				indexfileMd5.setFilePath(index.getCanonicalPath());
				indexfileMd5.setFile(index.isFile());
				result.put("index",indexfileMd5);
			}catch(Exception e){
				Logger.debug(FileUtils.getConfigFilePath(nchome), this.getClass(),"检查备份及索引文件过程异常"+e.getMessage());
				throw new Exception("检查备份及索引文件过程异常"+e.getMessage());
			}
			
			return result;
		}
		// A null or empty pk list is rejected only after the home directory check.
		throw new Exception("参数不合法");
	}
	
	public void installPatch(PatchFileDto dto) throws Exception{
		String nchome = dto.getNchome();
		String umphome = nchome + ConstantVO.UMPOLD;
		PatchFileVO patchFile = dto.getPatchFileVO();
		List<String> delfiles = dto.getDelfiles();
		String patchpk = dto.getPatchpk();
		PatchRecordVO record = dto.getRecord();
		//获取配置文件路径
		String configFilePath = FileUtils.getConfigFilePath(nchome);
		try {  
			Logger.debug(configFilePath, this.getClass(), "开始安装补丁【"+patchpk+" "+record.getPatchcode()+" "+record.getPatchname()+"】");

			//删除外置文件开始 src路径名为文件相对于ROOT路径
			if (!CollectionUtils.isEmpty(delfiles)) {
				List<String> delFailList = new ArrayList<String>();
				for (String filePath : delfiles) {
					String fullPath = nchome + File.separator + filePath;
					Logger.debug(configFilePath, this.getClass(), "开始删除文件【"+fullPath+"】");
					File file = FileUtils.createFile(fullPath);
					// Each path is confined to nchome before deletion; an outside path aborts at
					// once, while files that still exist afterwards are collected and reported
					// together after every delete was tried.
					checkInNchome(nchome, file, filePath);
					FileUtils.deleteFile(file);
					if (file.exists()) {
						Logger.debug(configFilePath, this.getClass(), "文件【"+fullPath+"】未成功删除！");
						delFailList.add(filePath);
					} else {
						Logger.debug(configFilePath, this.getClass(), "结束删除文件【"+fullPath+"】");
					}
				}
				if (!CollectionUtils.isEmpty(delFailList)) {
					throw new Exception("以下文件或文件夹未能成功删除，可能存在其它进程占用文件，请尝试停机（关闭占用文件的进程）后重新打补丁：" + '\n' + String.join("\n", delFailList));
				}
			}
			//删除外置文件结束
			//安装文件开始
			installPatch(patchFile.getFileBuff(), nchome ,configFilePath);
			Logger.debug(configFilePath, this.getClass(), "结束安装补丁【"+patchpk+" "+record.getPatchcode()+" "+record.getPatchname()+"】");
			//安装文件结束
			
			try {
				PatchService service = new PatchService();
				PatchRecordVO recordOld = service.getPatchRecordByPatchPK(patchpk, record.getServicenum(), nchome);
				PatchRecordDAO dao = new PatchRecordDAO();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String mwtime =  format.format(new Date());
				
				if(recordOld == null){
					record.setMiddlewaretime(mwtime);
					dao.insertPatchRecords(new PatchRecordVO[]{record}, nchome, umphome);
					Logger.debug(configFilePath, this.getClass()
							, "数据库中不存在对应的补丁记录，新增一笔记录【"+patchpk+" "+record.getPatchcode()+" "+record.getPatchname()+"】。");
				}else{
					// Middleware and handle time are refreshed only on a status change, so a
					// repeat install with the same status keeps the earlier times; rollback time
					// is always carried over from the stored record.
					if(recordOld.getPatchstatus().intValue()!=record.getPatchstatus().intValue()){
						//防止重复
						record.setMiddlewaretime(mwtime);
						record.setHandletime(new Date());
					}
					record.setRollbacktime(recordOld.getRollbacktime());
					dao.updatePatchRecord(record, nchome, umphome);
					Logger.debug(configFilePath, this.getClass()
							, "更新补丁记录【"+patchpk+" "+record.getPatchcode()+" "+record.getPatchname()+"】。");
				}
			} catch (Exception e) { 
				String msg = "补丁【"+patchpk+" "+record.getPatchcode()+" "+record.getPatchname()+"】"+e.getMessage();
				Logger.error(configFilePath ,this.getClass(), msg, e);
				throw e;
			}
		} catch (Exception e) { 
			String msg = "补丁【"+patchpk+" "+record.getPatchcode()+" "+record.getPatchname()+"】"+e.getMessage();
			Logger.error(configFilePath, this.getClass(), msg, e);
			// The wrapped exception keeps only the message, not the cause.
			throw new Exception(msg);
		} 
		
		// The md5 and index copies are made only after installation and the record update
		// succeeded; failures are logged and do not fail the install.
		try{
			String md5path = umphome + ConstantVO.LIB_PATH + ConstantVO.MD5_XML;
			String indexpath = umphome + ConstantVO.LIB_PATH + ConstantVO.INDEX_XML;
			String md5bakpath = umphome+ConstantVO.MD5BACKUP_PATH;
			String indexbakpath = umphome+ConstantVO.INDEXBACKUP_PATH;
			FileUtil.copyFiletoDesdir(new File(md5path),new File(md5bakpath));
			FileUtil.copyFiletoDesdir(new File(indexpath),new File(indexbakpath));
		}catch(Exception e){
			//捕捉所有异常，不影响后续流程
			Logger.error(configFilePath, this.getClass(), "补丁【"+patchFile.getFileName()+"】安装成功后，备份md5/index文件发生异常："+e.getMessage(), e);
		}
	}
	

	public void installPatch(byte[] data,String nchome ,String configFilePath) throws Exception {
		// Entry names are appended directly to nchome, so it must end with a separator: "/opt/nc"
		// plus "modules/a.jar" would otherwise give "/opt/ncmodules/a.jar". Only "/" is tested
		// for.
		nchome = nchome.endsWith("/") ? nchome : nchome + "/";
		byte[] b = new byte[1024];  
		int bufferSize = 1024;
		int size = 0; 
		ZipInputStream zipFile = null; 
		OutputStream outputStream = null;
		ByteArrayOutputStream bos = null;
		ByteArrayInputStream bis = null;
		Map<String, Long> map = null;
		PatchCompressFileTimerParser timeParser = new PatchCompressFileTimerParser();
		try { 
			FileTypeFilter filter = new FileTypeFilter(nchome);
			List<String> fileFilter = filter.getFileFilter();
			
			//修正文件创建时间start
			map = timeParser.parserTime(data);
			//修正文件创建时间end
			//解析开始
			bis = new ByteArrayInputStream(data); 
			zipFile = new ZipInputStream(bis);
			ZipEntry zipEntry = null; 
			while ((zipEntry = zipFile.getNextEntry()) != null) {  
				String filename = zipEntry.getName();
				String timeFileName = null;
				if(filename.startsWith("replacement")){
					// "replacement" is 11 characters, so substring(12) also drops the separator
					// after it: "replacement/modules/a.jar" becomes "modules/a.jar". The stripped
					// name is also the key used to look up the corrected time in the time map.
					timeFileName = filename.substring(12);
					filename = filename.substring(12);
				}
				
				filename = nchome + FileUtils.replaceSeparator(filename);
				File loadFile = FileUtils.createFile(filename);

				String post = null;

				if (zipEntry.getName().indexOf(".") > 0) {
					post = zipEntry.getName().substring(zipEntry.getName().indexOf("."));
				}
				// The filter is matched against the raw entry name, prefix included, and against
				// the suffix taken from the first dot, e.g. "modules/x.tar.gz" gives ".tar.gz". A
				// name whose only dot is at index 0 has no suffix. Matching entries are skipped
				// and never written.
				if (!fileFilter.contains(zipEntry.getName()) && !(post != null && fileFilter.contains(post))) {
					// The containment check runs before any directory or file is created for the
					// entry, so an entry resolving outside nchome stops the install before
					// anything is written for it.
					checkInNchome(nchome, loadFile, zipEntry.getName());
					if (zipEntry.isDirectory() || StringUtils.endsWithAny(filename, "\\", "/")) {
						loadFile.mkdirs();
					} else {
						if (!loadFile.getParentFile().exists()) {
							loadFile.getParentFile().mkdirs();
						}
						
						Logger.debug(configFilePath,this.getClass(), "开始处理文件【"+filename+"】");
						outputStream = new FileOutputStream(loadFile);
						bos = new ByteArrayOutputStream();
						// The whole entry is buffered in memory before the file is written. read
						// returns -1 at the end of the current entry, not of the archive.
						while(true){
							b = new byte[bufferSize];  
							size = zipFile.read(b, 0, bufferSize);
							if(size==-1){
								break;
							}
							bos.write(b,0,size);
						} 
						b = bos.toByteArray();
						FileUtils.closeOutputStream(bos);
						outputStream.write(b);
						FileUtils.closeOutputStream(outputStream);
						Long time = null;
						
						//修正文件创建时间start
						if(map!=null&&map.size()>0){
							if(timeFileName!=null){
								time = map.get(timeFileName);
								if(time==null){
									time = zipEntry.getTime();
								}
							}else{
								time = zipEntry.getTime();
							}
						}else{
							time = zipEntry.getTime();
						}
						loadFile.setLastModified(time);
						Logger.debug(configFilePath,this.getClass(), "结束处理文件【"+filename+"】");
						//修正文件创建时间end
					}
				}
			}
		}catch(Exception e){ 
			String msg = "安装失败："+e.getMessage();
			// An access-denied message usually means a running server holds the file, so the user
			// is told to stop it and retry.
			if (msg.contains("拒绝访问")) {
				msg = msg + "\n" + "请停机后再尝试安装补丁！";
			}
			Logger.error(configFilePath, this.getClass(), msg, e);
			throw new Exception(msg);
		}finally{ 
			FileUtils.closeOutputStream(bos);
			FileUtils.closeOutputStream(outputStream);
			FileUtils.closeInputStream(zipFile);
			FileUtils.closeInputStream(bis);
		} 
	}
	
	public Map<String, FileMd5> beforeBackupCheck(String nchome,String serverip) throws Exception {
		Map<String,FileMd5> result = new HashMap<String,FileMd5>();
		String umphomedir = nchome+ConstantVO.UMPOLD;
		//输出索引文件
		String indexPathName = umphomedir+ConstantVO.LIB_PATH+ConstantVO.INDEX_XML;
		try{
			File index = new File(indexPathName);
			// A missing index file is not an error here; an empty map is returned instead.
			if(!index.exists()){
				return result;
			}
			IndexUtil indexUtil = new IndexUtil(indexPathName);
			String indexmd5 = indexUtil.getMd5FromIndex(nchome);
			FileMd5 indexfileMd5 = new FileMd5(indexmd5);
			indexfileMd5.setFilename(index.getName());
			java.util.Date indexdate= new java.util.Date(index.lastModified());  
			java.text.SimpleDateFormat indexdataf=new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  		  
			indexfileMd5.setLastmodifytime(indexdataf.format(indexdate));
			indexfileMd5.setFilelen(index.length());
			indexfileMd5.setIp(serverip);
			indexfileMd5.setFilePath(index.getCanonicalPath());
			indexfileMd5.setFile(index.isFile());
			result.put("index",indexfileMd5);
		}catch(Exception e){
			Logger.debug(FileUtils.getConfigFilePath(nchome), this.getClass(),"检查备份及索引文件过程异常"+e.getMessage(), e);
			throw new Exception("检查备份及索引文件过程异常", e);
		}
		return result;
	}

	/**
	 * 补丁涉及的文件须在产品安装目录之内
	 */
	private static void checkInNchome(String nchome, File file, String name) throws Exception {
		// Path.startsWith compares whole name components, not characters, so a sibling such as
		// "/opt/nc2" is not treated as inside "/opt/nc". Any entry or delete path failing this
		// check aborts the whole operation.
		if (!file.toPath().startsWith(FileUtils.createFile(nchome).toPath())) {
			throw new Exception("文件【" + name + "】不在产品安装目录内！");
		}
	}

}
