/*
 * Spring service that passes patch-record, patch-action, renation and inspect-table operations on
 * to DAOs and managers. Each method derives umphome by appending ConstantVO.UMPOLD to nchome and
 * passes both paths down. Each call builds a new DAO or manager, so the service keeps no state
 * between calls. Every method that takes a DTO first requires nchome to be an existing directory;
 * the methods taking plain strings do no such check. insertPatchActionRecord also copies the
 * database file to a backup path after inserting.
 */
package nc.cloudinspect.server.service.ump;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.server.dto.PatchActionRecordDto;
import nc.cloudinspect.server.dto.PatchRecordDto;
import nc.cloudinspect.server.dto.RenationDto;
import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.patchmng.backinfo.PatchVO;
import nc.cloudinspect.server.ump.patchmng.backinfo.RenationManager;
import nc.cloudinspect.server.ump.patchmng.backinfo.RenationVO;
import nc.cloudinspect.server.ump.patchmng.server.PatchActionRecordDAO;
import nc.cloudinspect.server.ump.patchmng.server.PatchRecordDAO;
import nc.cloudinspect.server.ump.patchmng.server.PatchRecordMngImpl;
import nc.cloudinspect.server.ump.patchmng.util.FileUtil;
import nc.cloudinspect.server.ump.vo.FileMd5;
import nc.cloudinspect.server.ump.vo.PatchActionRecordVO;
import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.Md5ToolUtils;
import nc.cloudinspect.server.utils.StringUtils;
import nc.cloudinspect.server.vo.ConstantVO;

import org.springframework.stereotype.Service;

@Service
public class PatchService {
	public void insertPatchActionRecord(PatchActionRecordDto dto) throws Exception {
		String nchome = dto.getNchome();
		File file = FileUtils.createFile(nchome);
		//判断是否存在NCHOME目录
		if(!file.exists()||!file.isDirectory()){
			throw new Exception("传入的参数值不正确，产品安装目录【"+nchome+"】不存在！");
		}
		// umphome is plain string concatenation, so nchome must already end the way
		// ConstantVO.UMPOLD expects; no separator is added.
		String umphome = nchome + ConstantVO.UMPOLD;
		PatchActionRecordVO vo = dto.getPatchActionRecordVO();
        PatchActionRecordDAO dao = new PatchActionRecordDAO();
        dao.insert(vo, nchome, umphome);
        Logger.debug(FileUtils.getConfigFilePath(nchome), getClass(), "新增补丁操作记录【" + vo.getPatchpk()+" "+vo.getActiontype() + "】");
        // The backup copy runs after the insert, so the copy already holds the new record; a copy
        // failure is only logged and the insert still counts as done.
        try{
            String dbpath = umphome+ ConstantVO.DBFILE;
            String dbbakpath = umphome+ConstantVO.DBBACKUP_PATH;
            FileUtil.copyFiletoDesdir(new File(dbpath),new File(dbbakpath));
        }
        catch (Exception e){
            Logger.error(FileUtils.getConfigFilePath(nchome), getClass(), "备份数据库发生异常："+e.getMessage(), e);
        }
	}

	public void upgrade(String nchome, String servicenum, String projectpk, String version) throws Exception {
		String umphome = nchome + ConstantVO.UMPOLD;
		PatchRecordDAO dao=new PatchRecordDAO();
		// The DAO takes projectpk, servicenum and version in a different order than this method's
		// parameters.
		dao.upgrage(projectpk,servicenum,version,nchome,umphome);
		Logger.debug(FileUtils.getConfigFilePath(nchome), getClass(), "升级成功！");
	}

	public List<String> getPatchRecordpks(String where, String limit, String nchome) throws Exception {
		String umphome = nchome + ConstantVO.UMPOLD;
		PatchRecordDAO dao=new PatchRecordDAO ();
		// where and limit are passed to the DAO as text, unchanged.
		return dao.queryPatchReocordpks(where,limit,nchome,umphome);
	}

	public PatchRecordVO getPatchRecordByPatchPK(String patchpk, String servicenum, String nchome) throws Exception {
		String umphome = nchome + ConstantVO.UMPOLD;
		PatchRecordDAO dao=new PatchRecordDAO ();
		// The placeholders are bound in order: servicenum first, then patchpk.
		String where=" servicenum=? and patchpk=?";
		PatchRecordVO[] records=dao.queryPatchReocords (where,nchome,umphome,servicenum,patchpk);
		// Null when the DAO returns null; otherwise only the first matching record is returned.
		return records==null?null:records[0];
	}

	public int getPatchRecordnums(String where, String nchome) throws Exception {
		String umphome = nchome + ConstantVO.UMPOLD;
		PatchRecordDAO dao=new PatchRecordDAO ();
		return dao.queryRecordnums (where,nchome,umphome);
	}


	public void updatePatchRecord(PatchRecordDto dto) throws Exception {
		String nchome = dto.getNchome();
		File file = FileUtils.createFile(nchome);
		//判断是否存在NCHOME目录
		if(!file.exists()||!file.isDirectory()){
			throw new Exception("传入的参数值不正确，产品安装目录【"+nchome+"】不存在！");
		}
		String umphomedir = nchome + ConstantVO.UMPOLD;
		PatchRecordVO patchrecord = dto.getPatchRecordVO();

		PatchRecordMngImpl patchMng = new PatchRecordMngImpl();
		// Updates go through PatchRecordMngImpl rather than straight to PatchRecordDAO.
		patchMng.updatePatchRecord(patchrecord, nchome, umphomedir);
	}

	public List<String> queryAllProjectPks(String nchome) throws Exception {
		String umphome = nchome + ConstantVO.UMPOLD;
		PatchRecordDAO dao=new PatchRecordDAO ();
		return dao.queryAllProjectPks (nchome,umphome);
	}

	public void deleteRenation(String patchpk, String nchome) throws Exception{
		String umphome = nchome + ConstantVO.UMPOLD;
        // The manager gets both paths when it is built, and nchome is passed again on each call.
        RenationManager manager = new RenationManager(nchome, umphome);
        manager.delete(nchome, patchpk);
	}

	public void addRenation(RenationDto dto) throws Exception {
		String nchome = dto.getNchome();
		File file = FileUtils.createFile(nchome);
		//判断是否存在NCHOME目录
		if(!file.exists()||!file.isDirectory()){
			throw new Exception("传入的参数值不正确，产品安装目录【"+nchome+"】不存在！");
		}
		String umphome = nchome + ConstantVO.UMPOLD;
		RenationVO renationVO = dto.getRenationVO();
        RenationManager manager = new RenationManager(nchome, umphome);
        manager.add(nchome, renationVO);
	}

	public PatchVO findHadBackPatch(RenationDto dto) throws Exception{
		String nchome = dto.getNchome();
		File file = FileUtils.createFile(nchome);
		//判断是否存在NCHOME目录
		if(!file.exists()||!file.isDirectory()){
			throw new Exception("传入的参数值不正确，产品安装目录【"+nchome+"】不存在！");
		}
		String umphome = nchome + ConstantVO.UMPOLD;
		RenationVO renationVO = dto.getRenationVO();
		RenationManager manager = new RenationManager(nchome, umphome);
		return manager.findHadBackPatch(renationVO, nchome, umphome);
	}

	/**
	 * No directory check is made here, and the method declares no checked exception; the map comes
	 * straight from the manager.
	 */
	public Map<String, FileMd5> generatorRenationxmlMd5(String nchome){
		String umphome = nchome + ConstantVO.UMPOLD;
        RenationManager manager = new RenationManager(nchome, umphome);
        return manager.generatorMd5(nchome);
	}

	public RenationVO checkIsExistRenation(String patchpk, String nchome) throws Exception{
		String umphome = nchome + ConstantVO.UMPOLD;
		RenationManager manager = new RenationManager(nchome, umphome);
		return manager.checkIsExistRenation(nchome, patchpk);
	}

	//按补丁编码查询，优先返回主键与编码MD5前20位一致的记录
	public PatchRecordVO getPatchRecordByPatchCode(String serviceNum, String nchome,String patchCode) throws Exception{
		String umphome = nchome + ConstantVO.UMPOLD;
		PatchRecordDAO dao=new PatchRecordDAO ();
		String where=" servicenum=? and patchcode=?";
		PatchRecordVO[] records=dao.queryPatchReocords (where,nchome,umphome,serviceNum,patchCode);
		if(records==null){
			return null;
		}else{
			// The hash input is patchCode's bytes in the platform default charset, so the same
			// code hashed under a different default charset can give a different key.
			String zipFileMD5 = new Md5ToolUtils().hexString(patchCode.getBytes());
			// Hyphens are removed and the first 20 characters are kept; this string is compared
			// with each record's patchpk.
			String sid = zipFileMD5.replace("-", "").substring(0, 20);
			for(PatchRecordVO record : records){
				if(StringUtils.equals(sid, record.getPatchpk())){
					return record;
				}
			}
		}
		// Reached only when no record's patchpk matches the hash prefix; the first record returned
		// by the DAO is used instead.
		return records[0];
	}

	public JSONArray getPatchRecordBySQL(String servicenum, String nchome ,String sql) throws Exception{
		String umphome = nchome + ConstantVO.UMPOLD;
		PatchRecordDAO dao=new PatchRecordDAO ();
		// The SQL text is run by the DAO as given, and the rows come back as a JSONArray.
		return dao.queryPatchReocordInfos(nchome,umphome,sql);
	}

	public boolean checkTableExists(String nchome,String tablename) throws Exception {
		String umphome = nchome + ConstantVO.UMPOLD;
		PatchRecordDAO dao=new PatchRecordDAO ();
		// The DAO expects the table name first and the paths after it.
		return dao.isTableExist(tablename, nchome, umphome);
	}
	
	public boolean checkColumnExist(String nchome,String tablename,String columnname) throws Exception {
		String umphome = nchome + ConstantVO.UMPOLD;
		PatchRecordDAO dao=new PatchRecordDAO ();
		return dao.isColumnExist(tablename,columnname, nchome, umphome);
	}
		
	public void createInspectTables(String nchome) throws Exception{
		String umphome = nchome + ConstantVO.UMPOLD;
		PatchRecordDAO dao=new PatchRecordDAO ();
		// Creates and drops the inspect tables only through the DAO; this service adds no checks
		// of its own.
		dao.createInspectTables(nchome,umphome);
	}
	
	public void dropInspectTables(String nchome) throws Exception{
		String umphome = nchome + ConstantVO.UMPOLD;
		PatchRecordDAO dao=new PatchRecordDAO ();
		dao.dropInspectTables(nchome,umphome);
	}
	
	public void saveInspectDatas(String servicenum,String nchome,JSONArray datas) throws Exception{
		String umphome = nchome + ConstantVO.UMPOLD;
		PatchRecordDAO dao=new PatchRecordDAO ();
		// servicenum and the JSON rows go to the DAO together, with the same two paths.
		dao.saveInspectDatas (servicenum,nchome,umphome,datas);
	}
}
