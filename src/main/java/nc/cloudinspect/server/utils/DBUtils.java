/*
 * Opens SQLite connections to the database file under umphome. It closes JDBC resources in result
 * set, statement, connection order, and logs each close failure so the later resources still get
 * closed.
 */
package nc.cloudinspect.server.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.vo.ConstantVO;

/**
 * 补丁记录库（nchome/ump/umcserver.db，SQLite）的连接管理
 */
public class DBUtils {

	public static Connection getConnection(String nchome, String umphome) throws Exception {
		// nchome does not affect the URL; only umphome and ConstantVO.DBFILE form it.
		return DriverManager.getConnection("jdbc:sqlite:" + umphome + ConstantVO.DBFILE);
	}

	public static void closeConnAndStmt(String nchome, Connection conn, Statement stmt) {
		closeConnAndStmtAndRs(nchome, conn, stmt, null);
	}

	public static void closeConnAndStmtAndRs(String nchome, Connection conn, Statement stmt, ResultSet rs) {
		for (AutoCloseable c : new AutoCloseable[] { rs, stmt, conn }) {
			try {
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
				Logger.error(FileUtils.getConfigFilePath(nchome), DBUtils.class, e.getMessage(), e);
			}
		}
	}
}
