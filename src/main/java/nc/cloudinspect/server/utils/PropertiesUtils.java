/*
 * Reads and updates properties files, decoding them as UTF-8. Each method opens the file itself
 * and logs failures such as a missing file instead of throwing them, so getValueByKey gives null,
 * getAllProperties gives an empty map and writeProperties returns normally.
 */
package nc.cloudinspect.server.utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import nc.cloudinspect.server.logger.Logger;

public class PropertiesUtils {
	
	/**
	 * 通过键读取properties文件的值
	 * 
	 *
	 * @param filePath
	 * @param key
	 * @return
	 */
	public static String getValueByKey(String filePath,String key){
		
		 Properties pps = new Properties();
		 
         InputStream in =null;
         String value=null;
		try {
			in = new BufferedInputStream(new FileInputStream(filePath));
			pps.load(new InputStreamReader(in, "UTF-8"));
			// A key that is absent also gives null, so callers cannot tell it apart from a read
			// failure.
			value = pps.getProperty(key);

		} catch (Exception e) {
			
			Logger.error(PropertiesUtils.class, e.getMessage(), e);
			
		} finally {
			
			FileUtils.closeInputStream(in);
		}
		
		return value;
		
	}
	
	public static HashMap<String, String> getAllProperties(String filePath) {
        HashMap<String, String> propertiesMap=new HashMap<String,String>();
        
        Properties pps = new Properties();
        
        InputStream in =null;
        
		try {
			in = new BufferedInputStream(new FileInputStream(filePath));
			pps.load(new InputStreamReader(in, "UTF-8"));

			Enumeration<?> en = pps.propertyNames();

			while (en.hasMoreElements()) {
				String strKey = (String) en.nextElement();
				String strValue = pps.getProperty(strKey);
				propertiesMap.put(strKey, strValue);
			}
		} catch (Exception e) {

			Logger.error(PropertiesUtils.class, e.getMessage(), e);

		} finally {

			FileUtils.closeInputStream(in);
		}
		

        return propertiesMap;
    }
	
	/**
	 * 写properties文件
	 * 
	 *
	 * @param filePath
	 * @param pKey
	 * @param pValue
	 */
	public static void writeProperties(String filePath,String pKey,String pValue){
		
		Properties pps = new Properties();
		
        InputStream in = null;
        OutputStream out = null;
        
		// The file is loaded in full before the output stream is opened, because opening a
		// FileOutputStream truncates it; all other existing entries are then written back together
		// with the new value.
		try {
			in = new FileInputStream(filePath);
			// 从输入流中读取属性列表（键和元素对）
			pps.load(new InputStreamReader(in, "UTF-8"));
			// 调用 Hashtable 的方法 put，使用 getProperty 方法提供并行性。
			// 强制要求为属性的键和值使用字符串。返回值是 Hashtable 调用 put 的结果。
			out = new FileOutputStream(filePath);
			pps.setProperty(pKey, pValue);
			// 以适合使用 load 方法加载到 Properties 表中的格式，
			// 将此 Properties 表中的属性列表（键和元素对）写入输出流
			pps.store(out, "Update " + pKey + " name");
		} catch (Exception e) {

			Logger.error(PropertiesUtils.class, e.getMessage(), e);

		} finally {

			FileUtils.closeInputStream(in);
			
			FileUtils.closeOutputStream(out);
		}

	}
}
