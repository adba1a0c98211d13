/*
 * Keeps one patch record per patch key and service number in step with incoming data through
 * PatchRecordDAO. updatePatchRecord looks the record up, inserts it when absent and updates it
 * otherwise. Middleware time is stamped on insert and whenever the stored patch status differs
 * from the incoming one. The lookup builds its where clause with single quotes doubled.
 */
package nc.cloudinspect.server.ump.patchmng.server;

import java.text.SimpleDateFormat;
import java.util.Date;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.server.utils.FileUtils;

/**
 * 补丁记录管理  实现类
 *
 *
 */

public class PatchRecordMngImpl {

	/**
	 * Created once per instance and reused by every call.
	 */
	private PatchRecordDAO dao = null;

	public PatchRecordMngImpl() {
		dao = new PatchRecordDAO();
	}

	public void updatePatchRecord(PatchRecordVO patchrecord,String nchome,String umphome) throws Exception {
		//判断补丁记录是否存在，不存在则新增一笔补丁记录
		PatchRecordVO existing = getPatchRecordByPatchPK(patchrecord.getPatchpk(),patchrecord.getServicenum(),nchome,umphome);
		if (existing == null) {
			//保存补丁记录时，会将中间件处理时间保存，记录的保存时间为哪刻被中间件接到处理
			SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			patchrecord.setMiddlewaretime(format.format(new Date()));
			dao.insertPatchRecords(new PatchRecordVO[]{patchrecord},nchome,umphome);
            Logger.debug(FileUtils.getConfigFilePath(nchome),this.getClass(),"数据库中不存在对应的补丁记录，新增一笔记录【" + patchrecord.getPatchpk()
                    + " " + patchrecord.getPatchcode() + " "
                    + patchrecord.getPatchname() + "】。");
		}else{
			//如果前后两次状态不一样，表示该补丁在中间件有进行操作，获取该补丁最新状态，记录中间件处理时间
			if(existing.getPatchstatus().intValue()!=patchrecord.getPatchstatus().intValue()){
				// Times change only when the status changes, for example stored 0 and incoming 1.
				// With equal statuses, the update keeps whatever times the incoming record
				// carries.
				SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				patchrecord.setMiddlewaretime(format.format(new Date()));
				patchrecord.setHandletime(new Date());
			}
			dao.updatePatchRecord(patchrecord,nchome,umphome);
            Logger.debug(FileUtils.getConfigFilePath(nchome),this.getClass(),"更新补丁记录【" + patchrecord.getPatchpk()
                    + " " + patchrecord.getPatchcode() + " "
                    + patchrecord.getPatchname() + "】。");
		}
	}

	/**
	 * 根据补丁包单据主键查询对应的补丁记录表
	 */

	public PatchRecordVO getPatchRecordByPatchPK(String patchpk,String servicenum,String nchome,String umphome) throws Exception {
		String where=" servicenum='" + escapeSql(servicenum) + "' and patchpk='" + escapeSql(patchpk) + "'";
		PatchRecordVO[] records =dao.queryPatchReocords(where,nchome,umphome);
		// A null array from the DAO means no record; otherwise the first element is returned.
		return records == null ? null : records[0];
	}

	// 转义单引号，防止拼接到where条件中的值破坏SQL语句
	private static String escapeSql(String value) {
		// Each quote is doubled, so a'b becomes a''b, which SQL reads back as a'b inside the
		// quoted literal; null stays null.
		return value == null ? null : value.replace("'", "''");
	}
}
