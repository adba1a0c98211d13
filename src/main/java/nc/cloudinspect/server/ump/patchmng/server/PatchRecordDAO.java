package nc.cloudinspect.server.ump.patchmng.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import nc.cloudinspect.server.inspect.vo.InspectResultPatchVO;
import nc.cloudinspect.server.inspect.vo.InspectResultVO;
import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.server.utils.DBUtils;
import nc.cloudinspect.server.utils.DateUtils;
import nc.cloudinspect.server.utils.FileUtils;

/**
 * 补丁记录DAO：表PATCHRECORD每个PatchRecordVO属性一列，不存在时建表、缺列时补列；
 * 以及巡检结果表（inspect_result、inspect_result_patch）
 */
public class PatchRecordDAO {

	private static final String TABLE = "PATCHRECORD";

	// 未绑定服务号或项目的记录（旧版本留下的）
	private static final String UNBOUND = " (servicenum is null or servicenum='') and (projectpk is null or projectpk='' or projectpk=?)";

	/**
	 * Columns follow the order getDeclaredFields returns. names(), values(PatchRecordVO) and toVO
	 * all walk this same list, so positional row arrays line up with the column names.
	 */
	private static final List<Field> FIELDS = new ArrayList<Field>();

	static {
		for (Field f : PatchRecordVO.class.getDeclaredFields()) {
			// Static fields are constants, not columns.
			if (!Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				FIELDS.add(f);
			}
		}
	}

	private interface Row<T> {
		T map(ResultSet rs) throws Exception;
	}

	private interface Tx {
		void run(Connection con) throws Exception;
	}

	/**
	 * 是否存在属于该项目（或未归属项目）但没有服务号的旧记录
	 */
	public boolean isNeedUpgrade(String projectpk, String nchome, String umphome) throws Exception {
		// UNBOUND has a single placeholder, which is bound to projectpk.
		return !query("select 1 from " + TABLE + " where" + UNBOUND, nchome, umphome, rs -> 1, projectpk).isEmpty();
	}

	/**
	 * 旧记录归入当前服务号与项目
	 */
	public void upgrage(String projectpk, String servicenum, String version, String nchome, String umphome) throws Exception {
		// The first two values are the new servicenum and projectpk. The third binds the
		// projectpk=? inside UNBOUND.
		Object[] row = { servicenum, projectpk, projectpk };
		inTransaction(nchome, umphome, con -> execute(con, "update " + TABLE + " set servicenum=?, projectpk=? where" + UNBOUND, row));
		Logger.debug(FileUtils.getConfigFilePath(nchome), getClass(), "补丁记录升级到版本" + version + "，服务号" + servicenum);
	}

	/**
	 * 补丁主键，最新安装的在前
	 */
	public List<String> queryPatchReocordpks(String where, String limit, String nchome, String umphome) throws Exception {
		// The where text comes after "1=1 ", so it must start with "and". rowid breaks ties
		// between equal install times. A null or blank limit means no limit.
		String sql = "select patchpk from " + TABLE + " where 1=1 " + (where == null ? "" : where)
				+ " order by installtime desc, rowid desc" + (limit == null || limit.isBlank() ? "" : " limit " + limit);
		return query(sql, nchome, umphome, rs -> rs.getString(1));
	}

	/**
	 * 按条件查询补丁记录（条件中的?依次绑定params），没有时返回null
	 */
	public PatchRecordVO[] queryPatchReocords(String where, String nchome, String umphome, Object... params) throws Exception {
		// Here where is the whole condition, with no 1=1 in front. No matching rows gives null,
		// not an empty array.
		List<PatchRecordVO> list = query("select * from " + TABLE + " where " + where, nchome, umphome, this::toVO, params);
		return list.isEmpty() ? null : list.toArray(new PatchRecordVO[0]);
	}

	public int queryRecordnums(String where, String nchome, String umphome) throws Exception {
		String sql = "select count(*) from " + TABLE + " where 1=1 " + (where == null ? "" : where);
		// count(*) always returns exactly one row, so get(0) exists.
		return query(sql, nchome, umphome, rs -> rs.getInt(1)).get(0);
	}

	public List<String> queryAllProjectPks(String nchome, String umphome) throws Exception {
		String sql = "select distinct projectpk from " + TABLE + " where projectpk is not null and projectpk<>''";
		return query(sql, nchome, umphome, rs -> rs.getString(1));
	}

	/**
	 * 执行客户端给出的查询语句（只读），每行一个列名到值的JSON对象
	 */
	public JSONArray queryPatchReocordInfos(String nchome, String umphome, String sql) throws Exception {
		// Keys are column labels, so when two columns share a label only the last value is kept.
		return new JSONArray(query(sql, nchome, umphome, rs -> {
			JSONObject json = new JSONObject();
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				json.put(md.getColumnLabel(i), rs.getObject(i));
			}
			return json;
		}));
	}

	public boolean isTableExist(String tablename, String nchome, String umphome) throws Exception {
		// collate nocase lets the name match in any letter case.
		return !query("select 1 from sqlite_master where type='table' and name=? collate nocase", nchome, umphome, rs -> 1, tablename).isEmpty();
	}

	public boolean isColumnExist(String tablename, String columnname, String nchome, String umphome) throws Exception {
		return !query("select 1 from pragma_table_info(?) where name=? collate nocase", nchome, umphome, rs -> 1, tablename, columnname).isEmpty();
	}

	public void createInspectTables(String nchome, String umphome) throws Exception {
		inTransaction(nchome, umphome, con -> {
			// getFiledNames is comma-separated. Each comma becomes " TEXT," and the last name gets
			// " TEXT", e.g. "a,b" gives "(a TEXT,b TEXT)". Both tables are created in one
			// transaction.
			execute(con, "create table " + InspectResultVO.TABLENAME + " (" + InspectResultVO.getFiledNames().replace(",", " TEXT,") + " TEXT)");
			execute(con, "create table " + InspectResultPatchVO.TABLENAME + " (" + InspectResultPatchVO.getFiledNames().replace(",", " TEXT,") + " TEXT)");
		});
	}

	public void dropInspectTables(String nchome, String umphome) throws Exception {
		inTransaction(nchome, umphome, con -> {
			execute(con, "drop table if exists " + InspectResultVO.TABLENAME);
			execute(con, "drop table if exists " + InspectResultPatchVO.TABLENAME);
		});
	}

	/**
	 * 保存巡检结果及其补丁信息
	 */
	public void saveInspectDatas(String servicenum, String nchome, String umphome, JSONArray datas) throws Exception {
		List<Object[]> results = new ArrayList<Object[]>();
		List<Object[]> patchs = new ArrayList<Object[]>();
		// A null datas adds no rows. The transaction then runs nothing, because both inserts have
		// parameters.
		for (int i = 0; datas != null && i < datas.size(); i++) {
			InspectResultVO vo = new InspectResultVO(servicenum, datas.getJSONObject(i));
			results.add(values(vo, InspectResultVO.getFiledNames()));
			for (InspectResultPatchVO patch : vo.getPatchlist()) {
				patchs.add(values(patch, InspectResultPatchVO.getFiledNames()));
			}
		}
		inTransaction(nchome, umphome, con -> {
			execute(con, insertSql(InspectResultVO.TABLENAME, InspectResultVO.getFiledNames()), results.toArray(new Object[0][]));
			execute(con, insertSql(InspectResultPatchVO.TABLENAME, InspectResultPatchVO.getFiledNames()), patchs.toArray(new Object[0][]));
		});
	}

	public void insertPatchRecords(PatchRecordVO[] vos, String nchome, String umphome) throws Exception {
		Object[][] rows = new Object[vos.length][];
		for (int i = 0; i < vos.length; i++) {
			rows[i] = values(vos[i]);
		}
		inTransaction(nchome, umphome, con -> execute(con, insertSql(TABLE, String.join(",", names())), rows));
	}

	/**
	 * 按服务号和补丁主键更新整条记录
	 */
	public void updatePatchRecord(PatchRecordVO vo, String nchome, String umphome) throws Exception {
		// Two extra slots after the FIELDS.size() set values hold the where parameters.
		Object[] row = Arrays.copyOf(values(vo), FIELDS.size() + 2);
		row[FIELDS.size()] = vo.getServicenum();
		row[FIELDS.size() + 1] = vo.getPatchpk();
		// "servicenum is ?" also matches when both the stored and the given servicenum are null,
		// which "=" would not. With fields a,b the set clause is "a=?,b=?".
		String sql = "update " + TABLE + " set " + String.join("=?,", names()) + "=? where servicenum is ? and patchpk=?";
		inTransaction(nchome, umphome, con -> execute(con, sql, row));
	}

	private <T> List<T> query(String sql, String nchome, String umphome, Row<T> row, Object... params) throws Exception {
		List<T> result = new ArrayList<T>();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = open(nchome, umphome);
			// 查询只读，客户端给出的语句也不能改库；在事务中执行，日志模式也改不成WAL
			execute(con, "PRAGMA query_only=1");
			con.setAutoCommit(false);
			stmt = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(row.map(rs));
			}
		} catch (Exception e) {
			Logger.error(FileUtils.getConfigFilePath(nchome), getClass(), "查询失败：" + sql, e);
			throw e;
		} finally {
			DBUtils.closeConnAndStmtAndRs(nchome, con, stmt, rs);
		}
		return result;
	}

	private void inTransaction(String nchome, String umphome, Tx tx) throws Exception {
		Connection con = null;
		try {
			con = open(nchome, umphome);
			con.setAutoCommit(false);
			tx.run(con);
			con.commit();
		} catch (Exception e) {
			if (con != null) {
				// The rollback covers every statement tx ran, so a failed batch leaves nothing
				// behind.
				con.rollback();
			}
			Logger.error(FileUtils.getConfigFilePath(nchome), getClass(), e.getMessage(), e);
			throw e;
		} finally {
			DBUtils.closeConnAndStmt(nchome, con, null);
		}
	}

	/**
	 * Each row array binds positionally, starting at parameter 1.
	 */
	private static void execute(Connection con, String sql, Object[]... rows) throws Exception {
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			// 没有参数的语句（建表等）执行一次；有参数的语句每行执行一次，没有行时不执行
			for (Object[] row : rows.length == 0 && stmt.getParameterMetaData().getParameterCount() == 0 ? new Object[][] { {} } : rows) {
				for (int i = 0; i < row.length; i++) {
					stmt.setObject(i + 1, row[i]);
				}
				stmt.executeUpdate();
			}
		}
	}

	/**
	 * 打开连接，补丁记录表不存在时建表，缺少的列补上
	 */
	private Connection open(String nchome, String umphome) throws Exception {
		Connection con = DBUtils.getConnection(nchome, umphome);
		try {
			List<String> existing = new ArrayList<String>();
			try (PreparedStatement stmt = con.prepareStatement("select lower(name) from pragma_table_info(?)")) {
				stmt.setString(1, TABLE);
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					existing.add(rs.getString(1));
				}
			}
			List<String> missing = new ArrayList<String>();
			for (Field f : FIELDS) {
				if (!existing.contains(f.getName().toLowerCase())) {
					missing.add(f.getName() + " " + columnType(f.getType()));
				}
			}
			// No columns means the table does not exist. Every field is then missing, and the
			// missing list becomes the create-table column list.
			if (existing.isEmpty()) {
				execute(con, "create table " + TABLE + " (" + String.join(",", missing) + ")");
			} else {
				for (String col : missing) {
					// Each alter table statement adds one column, so missing columns are added one
					// at a time.
					execute(con, "alter table " + TABLE + " add column " + col);
				}
			}
		} catch (Exception e) {
			// The connection is closed here only on failure. On success the caller owns it and
			// must close it.
			DBUtils.closeConnAndStmt(nchome, con, null);
			throw e;
		}
		return con;
	}

	/**
	 * Date is stored as formatted text. Every type other than String, Date and byte[] is declared
	 * INTEGER.
	 */
	private static String columnType(Class<?> type) {
		if (type == Date.class) {
			return "VARCHAR(20)";
		}
		if (type == byte[].class) {
			return "BLOB";
		}
		return type == String.class ? "VARCHAR(200)" : "INTEGER";
	}

	private static List<String> names() {
		List<String> names = new ArrayList<String>();
		for (Field f : FIELDS) {
			names.add(f.getName());
		}
		return names;
	}

	private static String insertSql(String table, String names) {
		// One placeholder per comma-separated name, e.g. "a,b,c" gives "values (?,?,?)".
		return "insert into " + table + " (" + names + ") values (" + String.join(",", Collections.nCopies(names.split(",").length, "?")) + ")";
	}

	private static Object[] values(Object vo, String names) {
		// Values are read by property name from the fastjson form of the VO. A name with no
		// matching property gives null.
		JSONObject json = (JSONObject) JSON.toJSON(vo);
		return Arrays.stream(names.split(",")).map(json::get).toArray();
	}

	private static Object[] values(PatchRecordVO vo) throws Exception {
		Object[] row = new Object[FIELDS.size()];
		for (int i = 0; i < row.length; i++) {
			Object v = FIELDS.get(i).get(vo);
			if (v instanceof Date) {
				// Dates are written as text in DateUtils.DATEFORMAT, and toVO parses them back
				// with the same pattern.
				v = new SimpleDateFormat(DateUtils.DATEFORMAT).format((Date) v);
			} else if (v instanceof Boolean) {
				// Booleans are stored as 1 or 0, and toVO reads any non-zero value as true.
				v = (Boolean) v ? 1 : 0;
			}
			row[i] = v;
		}
		return row;
	}

	private PatchRecordVO toVO(ResultSet rs) throws Exception {
		PatchRecordVO vo = new PatchRecordVO();
		for (Field f : FIELDS) {
			String name = f.getName();
			// NULL columns are skipped, so the field keeps the default set by the constructor.
			if (rs.getObject(name) == null) {
				continue;
			}
			Class<?> type = f.getType();
			if (type == Date.class) {
				f.set(vo, new SimpleDateFormat(DateUtils.DATEFORMAT).parse(rs.getString(name)));
			} else if (type == boolean.class) {
				f.set(vo, rs.getInt(name) != 0);
			} else if (type == int.class || type == Integer.class) {
				f.set(vo, rs.getInt(name));
			} else {
				// byte[] is read as bytes. Every remaining type is read as a string.
				f.set(vo, type == byte[].class ? rs.getBytes(name) : rs.getString(name));
			}
		}
		return vo;
	}
}
