/*
 * Writes one row per patch action into the patchactionrecord table through a parameterized insert.
 * Before inserting, insert calls isTableExist, which looks the table up in the connection metadata
 * and creates it with fifteen text columns when it is absent. The insert goes ahead whenever that
 * check returns true. Each method opens its own connection from DBUtils, closes it in finally, and
 * logs and then rethrows any failure.
 */
package nc.cloudinspect.server.ump.patchmng.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.vo.PatchActionRecordVO;
import nc.cloudinspect.server.utils.DBUtils;
import nc.cloudinspect.server.utils.FileUtils;

/**
 * 安装、卸载、回滚动作操作DAO
 *
 *
 */

public class PatchActionRecordDAO {

	public PatchActionRecordDAO(){

	}

	/**
	 * 语句拼接类和执行类，插入数据
	 */
	public void insert(PatchActionRecordVO vo,String nchome,String umphome) throws Exception {
		//判断表是否存在，如果不存在建立一张新表
		if(!isTableExist("PATCHACTIONRECORD",nchome,umphome)){
			// Reached only when isTableExist returns false, which happens only for a blank table
			// name; nothing is written and no error is raised.
			return;
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("insert into patchactionrecord(");
		// 补丁包pk
		buffer.append("patchpk").append(",");
		// 服务号
		buffer.append("servicenum").append(",");
		// mac码
		buffer.append("mac").append(",");
		// 动作类型
		buffer.append("actiontype").append(",");
		// 动作时间
		buffer.append("actiontime").append(",");
		buffer.append("dummy1").append(",");
		buffer.append("dummy2").append(",");
		buffer.append("dummy3").append(",");
		buffer.append("dummy4").append(",");
		buffer.append("dummy5").append(",");
		buffer.append("dummy6").append(",");
		buffer.append("dummy7").append(",");
		buffer.append("dummy8").append(",");
		buffer.append("dummy9").append(",");
		buffer.append("dummy10 ");
		buffer.append(")values(");
		buffer.append("?,");
		buffer.append("?,");
		buffer.append("?,");
		buffer.append("?,");
		buffer.append("?,");
		buffer.append("?,");
		buffer.append("?,");
		buffer.append("?,");
		buffer.append("?,");
		buffer.append("?,");
		buffer.append("?,");
		buffer.append("?,");
		buffer.append("?,");
		buffer.append("?,");
		// There are fifteen placeholders, one per column listed above, and the parameter indexes
		// set below follow the same order. A new column therefore needs its name, a placeholder
		// and a setter index added together.
		buffer.append("?");
		buffer.append(")");
		String insertsql = buffer.toString();

		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = DBUtils.getConnection(nchome,umphome);
			stmt = con.prepareStatement(insertsql);

			stmt.setString(1, vo.getPatchpk());
			stmt.setString(2, vo.getServicenum());
			stmt.setString(3, vo.getMac());
			stmt.setString(4, vo.getActiontype());
			// The action time is written as text in yyyy-MM-dd HH:mm:ss form, which is 19
			// characters and fits the VARCHAR(20) column. A null time is bound as a null string.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			stmt.setString(5, vo.getActiontime()==null?null:df.format(vo.getActiontime()));

			// The ten dummy columns are optional: a null value is bound with setNull as CHAR
			// instead of setString.
			if (vo.getDummy1() != null) {
				stmt.setString(6, vo.getDummy1());
			} else {
				stmt.setNull(6, java.sql.Types.CHAR);
			}

			if (vo.getDummy2() != null) {
				stmt.setString(7, vo.getDummy2());
			} else {
				stmt.setNull(7, java.sql.Types.CHAR);
			}

			if (vo.getDummy3() != null) {
				stmt.setString(8, vo.getDummy3());
			} else {
				stmt.setNull(8, java.sql.Types.CHAR);
			}

			if (vo.getDummy4() != null) {
				stmt.setString(9, vo.getDummy4());
			} else {
				stmt.setNull(9, java.sql.Types.CHAR);
			}

			if (vo.getDummy5() != null) {
				stmt.setString(10, vo.getDummy5());
			} else {
				stmt.setNull(10, java.sql.Types.CHAR);
			}

			if (vo.getDummy6() != null) {
				stmt.setString(11, vo.getDummy6());
			} else {
				stmt.setNull(11, java.sql.Types.CHAR);
			}

			if (vo.getDummy7() != null) {
				stmt.setString(12, vo.getDummy7());
			} else {
				stmt.setNull(12, java.sql.Types.CHAR);
			}

			if (vo.getDummy8() != null) {
				stmt.setString(13, vo.getDummy8());
			} else {
				stmt.setNull(13, java.sql.Types.CHAR);
			}

			if (vo.getDummy9() != null) {
				stmt.setString(14, vo.getDummy9());
			} else {
				stmt.setNull(14, java.sql.Types.CHAR);
			}

			if (vo.getDummy10() != null) {
				stmt.setString(15, vo.getDummy10());
			} else {
				stmt.setNull(15, java.sql.Types.CHAR);
			}

			stmt.executeUpdate();
		} catch (Exception e) {
            Logger.error(FileUtils.getConfigFilePath(nchome),this.getClass(),e.getMessage(),e);
			throw e;
		} finally {
			DBUtils.closeConnAndStmt(nchome,con, stmt);
		}
	}

	private  boolean isTableExist(String tablename,String nchome,String umphome) throws Exception{
		if(null==tablename || "".equals(tablename.trim())) return false;

		Connection conn = null;
		Statement st=null;
		ResultSet rs = null;
		try {
			conn = DBUtils.getConnection(nchome,umphome);
			// A result row for this name pattern means the table exists; the name is passed
			// exactly as given, in upper case here.
			rs = conn.getMetaData().getTables(null,null,tablename, null);
			if (rs.next()) {//如果表存在，直接返回true
				return true;
			}else{
				//否则建立一张新表，并返回true
				StringBuffer createTableSql=new StringBuffer();
				// PATCHPK and ACTIONTIME are 20 characters wide and every other column is 100,
				// matching the values bound in insert.
				createTableSql.append("CREATE TABLE [PATCHACTIONRECORD] (")
						.append("[PATCHPK] VARCHAR(20), ")
						.append("[SERVICENUM] VARCHAR2(100), ")
						.append("[MAC] VARCHAR2(100), ")
						.append("[ACTIONTYPE] VARCHAR2(100), ")
						.append("[ACTIONTIME] VARCHAR(20), ")
						.append("[dummy1] VARCHAR2(100), ")
						.append("[dummy2] VARCHAR2(100), ")
						.append("[dummy3] VARCHAR2(100), ")
						.append("[dummy4] VARCHAR2(100), ")
						.append("[dummy5] VARCHAR2(100), ")
						.append("[dummy6] VARCHAR2(100), ")
						.append("[dummy7] VARCHAR2(100), ")
						.append("[dummy8] VARCHAR2(100), ")
						.append("[dummy9] VARCHAR2(100), ")
						.append("[dummy10] VARCHAR2(100)) ");
				st=conn.createStatement();
				 st.executeUpdate(createTableSql.toString());
                // The creation is logged at error level, and the method then returns true so
                // insert continues on the new table.
                Logger.error(FileUtils.getConfigFilePath(nchome),this.getClass(),"PATCHACTIONRECORD表不存在，建立一张新表");
				return true;
			}
		}catch (Exception e) {
            Logger.error(FileUtils.getConfigFilePath(nchome),this.getClass(),e.getMessage(),e);
			throw e;
		} finally {
			// The connection, statement and result set are closed on every path, including the
			// early return of true.
			DBUtils.closeConnAndStmtAndRs(nchome,conn,st,rs);
		}
	}


}
