/*
 * Manages the safe-patch library: it reads the library version from one of two property files,
 * installs an update archive and runs the scan through an external jar. spUpdate unpacks the given
 * zip bytes into UPDATE_SP_PATH. It then copies each of sp.properties, MD5hash.zip,
 * scanning_tool.jar, spult.properties and the safepatch script folder that appears under the
 * archive's CloudInspectServer subtree over the live copy, collecting error text per file.
 * excuteScan loads SafePatchScanImpl from the jar at SC_JAR_PATH in a new class loader on each
 * call and closes that loader afterwards, which releases the open jar file. excuteScanUlt passes
 * the work to UltimateSystemCheckService instead.
 */
package nc.cloudinspect.server.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;

import nc.cloudinspect.server.itf.ISafePatchScan;
import nc.cloudinspect.server.logger.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.PropertiesUtils;
import nc.cloudinspect.server.utils.StringUtils;
import nc.cloudinspect.server.vo.ConstantVO;

/**
 * 安全补丁服务类
 */
public class SPService {
	
	/**
	 * 获取当前安全补丁版本号
	 * 
	 * @return 安全补丁版本
	 */
	public String getSPVerison(boolean isUlt) {
		// Both files are read for the same "version" key, and spUpdate replaces each file only
		// when the archive contains it.
		if (isUlt) {
			return PropertiesUtils.getValueByKey(ConstantVO.SCULT_VERSION_PATH, "version");
		} else {
			return PropertiesUtils.getValueByKey(ConstantVO.SC_VERSION_PATH, "version");
		}
	}
	
	/**
	 * 安全补丁更新
	 * 
	 * @param data 安全补丁库更新文件
	 * 
	 * @return 安全补丁更新错误信息
	 */
	public String spUpdate(byte[] data) {
		// Returns an empty string when extraction and every copy succeed. If unpacking fails, it
		// returns a single extraction error message. Otherwise it returns one newline-terminated
		// message for each file that failed to copy.
		ZipInputStream zipFile = null;
		ByteArrayOutputStream bos = null;
		ByteArrayInputStream bis = null;
		OutputStream out = null;
		byte[] b = new byte[1024];
		int bufferSize = 1024;
		int size = 0;

		try {
			//清理历史文件
			FileUtils.rebuildDir(ConstantVO.UPDATE_SP_PATH);
			//解压缩
			bis = new ByteArrayInputStream(data);
			zipFile = new ZipInputStream(bis);
			ZipEntry entry = null;
			while ((entry = zipFile.getNextEntry()) != null) {
				//创建文件或目录
				String entryPath = ConstantVO.UPDATE_SP_PATH + entry.getName();
				File entryFile = FileUtils.createFile(entryPath);
				//条目不得超出解压目录
				if(!entryFile.getCanonicalPath().startsWith(FileUtils.createFile(ConstantVO.UPDATE_SP_PATH).getCanonicalPath() + File.separator)) {
					throw new Exception("压缩包条目【" + entry.getName() + "】超出解压目录！");
				}
				if(entry.isDirectory()) {
					entryFile.mkdirs();
				} else {
					if(!entryFile.getParentFile().exists()){
						entryFile.getParentFile().mkdirs();
					}
					entryFile.createNewFile();
					out = new FileOutputStream(entryFile);
					bos = new ByteArrayOutputStream();
					// Each entry is read to its end into memory in chunks of up to 1024 bytes,
					// then written to the file in a single call.
					while (true) {
						b = new byte[bufferSize];
						size = zipFile.read(b, 0, bufferSize);
						if (size == -1) {
							break;
						}
						bos.write(b, 0, size);
					}
					b = bos.toByteArray();
					FileUtils.closeOutputStream(bos);
					out.write(b);
					FileUtils.closeOutputStream(out);
				}
			}
		} catch(Exception e) {
			Logger.error(this.getClass(), e.getMessage(), e);
			return "安全补丁库升级文件解压异常：" + e.getMessage();
		} finally {
			FileUtils.closeOutputStream(bos);
			FileUtils.closeOutputStream(out);
			FileUtils.closeInputStream(zipFile);
			FileUtils.closeInputStream(bis);
		}

		// The five copy steps are independent. Each runs only when its source exists in the
		// unpacked archive, and a failure in one is recorded while the next step still runs.
		StringBuffer sb = new StringBuffer();
		//覆盖sp.properties
		File srcVersionFile = FileUtils.createFile(ConstantVO.UPDATE_SP_PATH + "CloudInspectServer" + File.separator + "config" + File.separator + "sp.properties");
		if(srcVersionFile.exists()) {
			File tarVersionFile = FileUtils.createFile(ConstantVO.SC_VERSION_PATH);
			try {
				FileUtils.deleteFile(tarVersionFile);
				FileUtils.copyFile(srcVersionFile, tarVersionFile);
			} catch(Exception e) {
				Logger.error(this.getClass(), e.getMessage(), e);
				sb.append("sp.properties文件更新异常：" + e.getMessage() + "\n");
			}
		}
		//覆盖MD5hash.zip
		File srcMD5File = FileUtils.createFile(ConstantVO.UPDATE_SP_PATH + "CloudInspectServer" + File.separator + "MD5hash.zip");
		if(srcMD5File.exists()) {
			File tarMD5File = FileUtils.createFile("MD5hash.zip");
			try {
				FileUtils.deleteFile(tarMD5File);
				FileUtils.copyFile(srcMD5File, tarMD5File);
			} catch(Exception e) {
				Logger.error(this.getClass(), e.getMessage(), e);
				sb.append("MD5hash.zip文件更新异常：" + e.getMessage() + "\n");
			}
		}
		//覆盖scanning_tool.jar
		File srcJarFile = FileUtils.createFile(ConstantVO.UPDATE_SP_PATH + "CloudInspectServer" + File.separator + "lib" + File.separator + "scanning_tool.jar");
		if(srcJarFile.exists()) {
			File tarJarFile = FileUtils.createFile(ConstantVO.SC_JAR_PATH);
			try {
				FileUtils.deleteFile(tarJarFile);
				FileUtils.copyFile(srcJarFile, tarJarFile);
			} catch(Exception e) {
				Logger.error(this.getClass(), e.getMessage(), e);
				sb.append("scanning_tool.jar文件更新异常：" + e.getMessage() + "\n");
			}
		}
		//覆盖spult.properties
		File srcUltVersionFile = FileUtils.createFile(ConstantVO.UPDATE_SP_PATH + "CloudInspectServer" + File.separator + "config" + File.separator + "spult.properties");
		if (srcUltVersionFile.exists()) {
			File tarUltVersionFile = FileUtils.createFile(ConstantVO.SCULT_VERSION_PATH);
			try {
				FileUtils.deleteFile(tarUltVersionFile);
				FileUtils.copyFile(srcUltVersionFile, tarUltVersionFile);
			} catch (Exception e) {
				Logger.error(this.getClass(), e.getMessage(), e);
				sb.append("spult.properties文件更新异常：" + e.getMessage() + "\n");
			}
		}
		//覆盖safepatch
		String safePatchPath = "resources" + File.separator + "script" + File.separator + "safepatch";
		File srcSafePatchFile = FileUtils.createFile(ConstantVO.UPDATE_SP_PATH + "CloudInspectServer" + File.separator + safePatchPath);
		if (srcSafePatchFile.exists()) {
			try {
				FileUtils.deleteFile(safePatchPath);
				FileUtils.copyFolder(srcSafePatchFile.getAbsolutePath(), safePatchPath);
			} catch (Exception e) {
				Logger.error(this.getClass(), e.getMessage(), e);
				sb.append("safepatch文件更新异常：" + e.getMessage() + "\n");
			}
		}
		String result = sb.toString();
		//更新文件全都没有问题就清除临时文件
		if(StringUtils.isEmpty(result)){
			try {
				FileUtils.rebuildDir(ConstantVO.UPDATE_SP_PATH);
			} catch(Exception e) {
				Logger.error(this.getClass(), e.getMessage(), e);
			}
		}
		return result;
	}
	
	/**
	 * 安全补丁检测
	 * 
	 * @param serviceNum 服务号
	 * 
	 * @param productVersion 产品版本
	 * 
	 * @return 检测结果
	 * @throws Exception 
	 */
	public Object[] excuteScan(String serviceNum, String productVersion, String nchome, String ncVersion) throws Exception {
		Object[] objs = null;
		// Every log call in this method passes this value as its log home, so this method's errors
		// are written under a location derived from nchome.
		String loghome = FileUtils.getConfigFilePath(nchome);
		File jarFile = FileUtils.createFile(ConstantVO.SC_JAR_PATH);
		if(!jarFile.exists()) {
			throw new Exception("安全补丁检测工具jar包（" + ConstantVO.SC_JAR_PATH + "）缺失！");
		}
		URLClassLoader loader = null;
		try {
			URL url = jarFile.toURI().toURL();
			// With the context class loader as parent, ISafePatchScan resolves through the parent
			// and the cast below matches this code's interface type; a new loader on each call
			// picks up a jar that spUpdate has replaced.
			loader = new URLClassLoader(new URL[] { url }, Thread.currentThread().getContextClassLoader());
			Class<?> ScanClass = loader.loadClass("nc.cloudinspect.server.impl.SafePatchScanImpl");
			Constructor<?> ctor = ScanClass.getDeclaredConstructor();
			ISafePatchScan spScan = (ISafePatchScan) ctor.newInstance();
			// This path always passes isUlt as false; the Ultimate check runs through
			// excuteScanUlt instead.
			objs = spScan.excuteScan(serviceNum, productVersion, nchome, ncVersion, false);
		} catch(Exception e) {
			Logger.error(loghome, this.getClass(), e.getMessage(), e);
			// Rethrown after logging, so callers receive the original exception.
			throw e;
		} finally {
			// Closing the loader releases its open jar. A failure here is only logged and does not
			// replace the result or any exception already thrown.
			try {
				if(loader != null) {
					loader.close();
				}
			} catch(Exception e){
				Logger.error(loghome, this.getClass(), "安全补丁检测工具jar包解除占用异常：" + e.getMessage(), e);
			}
		}
		return objs;
	}
	
	/**
	 * 重点关注补丁检测（尊享版）
	 * 
	 * @return 检测结果
	 */
	public String excuteScanUlt() throws Exception {
		UltimateSystemCheckService service = new UltimateSystemCheckService();
		return service.safePatchCheck();
	}
}
