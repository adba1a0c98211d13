/*
 * Carries one data source's connection settings as an XStream dataSource element, and Lombok
 * generates accessors, equals, hashCode and toString over every field.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

/**
 * 数据源实体类
 */
@Data
@XStreamAlias("dataSource")
public class DataSourceVO {

	public DataSourceVO() {
	}
	
	/**
	 * Sets every field except checkConn, desAllConn, checkTime, preSql and preStateNum, which stay
	 * false or null until their setters are called.
	 */
	public DataSourceVO(String dataSourceName, String oidMark,
			String databaseUrl, String user, String password,
			String driverClassName, String databaseType, String maxCon,
			String minCon, String dataSourceClassName,
			String xaDataSourceClassName, String conIncrement,
			String conInUse, String conIdle, boolean dualFlag,String isBase) {
		super();
		this.dataSourceName = dataSourceName;
		this.oidMark = oidMark;
		this.databaseUrl = databaseUrl;
		this.user = user;
		this.password = password;
		this.driverClassName = driverClassName;
		this.databaseType = databaseType;
		this.maxCon = maxCon;
		this.minCon = minCon;
		this.dataSourceClassName = dataSourceClassName;
		this.xaDataSourceClassName = xaDataSourceClassName;
		this.conIncrement = conIncrement;
		this.conInUse = conInUse;
		this.conIdle = conIdle;
		this.dualFlag = dualFlag;
		this.isBase = isBase;
	}

	private String dataSourceName;

	private String oidMark;

	private String databaseUrl;

	private String user;

	private String password;

	private String driverClassName;

	private String databaseType;

	/**
	 * This and the other pool counts below are held as text, and this class does no numeric
	 * parsing or range checking.
	 */
	private String maxCon;

	private String minCon;

	private String dataSourceClassName;

	private String xaDataSourceClassName;

	private String conIncrement;

	private String conInUse;

	private String conIdle;
	
	private String isBase;

	private boolean dualFlag;
	
	/**
	 * Only setters fill this and the four fields below it, because neither constructor assigns
	 * them.
	 */
	private boolean checkConn;
	
	private boolean desAllConn;
	
	private String checkTime;
	
	private String preSql;
	
	private String preStateNum;
	
}
