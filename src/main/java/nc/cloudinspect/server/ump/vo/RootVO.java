/*
 * Holds the settings read from or written to a "root" XML element through XStream, with Lombok
 * generating accessors, equals, hashCode and toString. Repeated child elements fill the three
 * annotated lists, and each other field maps to a child element of the same name.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

@XStreamAlias("root")
@Data
public class RootVO {
	private boolean enableHotDeploy;
	private DomainVO domain;
	private boolean isEncode;
	/**
	 * The implicit mapping collects each repeated "internalServiceArray" child straight into this
	 * list, with no wrapping element; "dataSource" and "webServer" below work the same way.
	 */
	@XStreamImplicit(itemFieldName = "internalServiceArray")
	private List<InternalServiceArrayVO> internalServiceArrays;
	/**
	 * These capitalised field names are the XML element names, so renaming them changes which
	 * elements get matched.
	 */
	private String TransactionManagerProxyClass;
	private String UserTransactionClass;
	private String TransactionManagerClass;
	private String SqlDebugSetClass;
	private String XADataSourceClass;
	@XStreamImplicit(itemFieldName = "dataSource")
	private List<DataSourceVO> dataSources;
	@XStreamImplicit(itemFieldName = "webServer")
	private List<WebServerVO> webServer;
	private String fdbPath;
	private String tokenSeed;
	private String priviledgedToken;
	/**
	 * Flags, counts and times from here down are kept as raw text, and nothing in this class
	 * parses them.
	 */
	private String isTraditionalDeploy;
	private String isTokenBindIP;
	private String securityDataSource;
	private String maxConcurrentTimes;
	private String overTime;
	private String usefulTime;
	private String isTokenValidateOn;
	private String filesConfigDataSource;

	public RootVO() {
	}

	/**
	 * Leaves webServer and every field from isTraditionalDeploy onward null, and stores the given
	 * lists as passed.
	 */
	public RootVO(boolean enableHotDeploy, DomainVO domain, boolean isEncode,
			List<InternalServiceArrayVO> internalServiceArrays,
			String transactionManagerProxyClass, String userTransactionClass,
			String transactionManagerClass, String sqlDebugSetClass,
			String xADataSourceClass, List<DataSourceVO> dataSources,
			String fdbPath, String tokenSeed, String priviledgedToken) {
		this.enableHotDeploy = enableHotDeploy;
		this.domain = domain;
		this.isEncode = isEncode;
		this.internalServiceArrays = internalServiceArrays;
		TransactionManagerProxyClass = transactionManagerProxyClass;
		UserTransactionClass = userTransactionClass;
		TransactionManagerClass = transactionManagerClass;
		SqlDebugSetClass = sqlDebugSetClass;
		XADataSourceClass = xADataSourceClass;
		this.dataSources = dataSources;
		this.fdbPath = fdbPath;
		this.tokenSeed = tokenSeed;
		this.priviledgedToken = priviledgedToken;
	}

}
