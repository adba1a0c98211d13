package nc.cloudinspect.server.utils;

/**
 * 数组工具类，即commons-lang3的ArrayUtils
 */
public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {
}
