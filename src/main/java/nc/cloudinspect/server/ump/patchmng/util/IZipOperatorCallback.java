package nc.cloudinspect.server.ump.patchmng.util;

import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Implementations get both the open stream and the ZipFile, and return a result of type clazz.
 */
public interface IZipOperatorCallback {
  
  /**
   * 对ZipFile 和 ZipInputStream 使用回调接口来处理相应的业务
   * @param clazz
   * @param zipInput
   * @return
   * @throws Exception
   */
  public <T> T backOperator(Class<T> clazz,ZipInputStream zipInput,ZipFile patchPackage) throws Exception;

}
