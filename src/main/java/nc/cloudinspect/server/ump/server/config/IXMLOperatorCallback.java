package nc.cloudinspect.server.ump.server.config;

/**
 * 对xml进行修改和删除等更新操作接口，用于修改和删除操作的回调方法
 *
 * @param <T>
 */
public interface IXMLOperatorCallback<T> {
	/**
	 * 
	 * @param t
	 *            被xml加载后实例化的javabean对象
	 * @throws Exception
	 */
	void xmlOperatorCallback(T t) throws Exception;

}
