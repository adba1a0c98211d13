package nc.cloudinspect.server.itf;

/**
 * SPService loads the implementation from the scanning tool jar and casts it to this interface, so
 * these signatures must stay in step with that jar.
 */
public interface ISafePatchScan {

	/**
	 * 执行安全补丁检测
	 * 
	 * @param serviceNum
	 *            任务号
	 * @param productVersion
	 *            产品版本
	 * @return 检测结果
	 * @throws Exception
	 */
	public Object[] excuteScan(String serviceNum, String productVersion)
			throws Exception;

	/**
	 * 执行安全补丁检测
	 * 
	 * @param serviceNum
	 *            任务号
	 * @param productVersion
	 *            产品版本
	 * @param nchome
	 *            服务器NC_HOME
	 * @param ncVersion
	 *            nc版本
	 * @return 检测结果
	 * @throws Exception
	 */
	public Object[] excuteScan(String serviceNum, String productVersion,
			String nchome, String ncVersion) throws Exception;

	/**
	 * 
	 * 包含参数是否为尊享版的重载方法
	 * 
	 * @param serviceNum
	 *            任务号
	 * @param productVersion
	 *            产品版本
	 * @param nchome
	 *            服务器NC_HOME
	 * @param ncVersion
	 *            nc版本
	 * @param isUlt
	 *            是否是尊享版
	 * @throws Exception
	 */
	public Object[] excuteScan(String serviceNum, String productVersion,
			String nchome, String ncVersion, boolean isUlt) throws Exception;
}
