/*
 * Classifies the running operating system by lowercase substring tests on the os.name system
 * property, e.g. "Windows 10" becomes "windows 10" and matches "window". Each check reads the
 * property again, and a name that contains none of the markers makes all three checks false.
 */
package nc.cloudinspect.server.utils;

import java.util.Properties;

public class OsTypeCheck {
	private static String OS_WIN = "window";
	private static String OS_LINUX = "linux";
	private static String OS_UNIX = "unix";
	
	/**
	 * 获取系统类型
	 * 
	 *
	 * @return
	 */
	public static String gainOsName(){
		Properties prop = System.getProperties();          
		return prop.getProperty("os.name").toLowerCase(); 
	}

	/**
	 * 判断是否为linux系统
	 * 
	 *
	 * @return
	 */
    public static boolean isLinux() {        
    	String OS=gainOsName();
        return OS.indexOf(OS_LINUX)>=0;          
    }      

    /**
     * 判断是否为windows系统
     * 
     *
     * @return
     */
    public static boolean isWindows() {        
        String OS=gainOsName();
        return OS.indexOf(OS_WIN)>=0;          
    }              
    
    /**
     * 判断是否为Unix系统
     * 
     *
     * @return
     */     
    public static boolean isUnix() {        
        String OS=gainOsName();
        return OS.indexOf(OS_UNIX)>=0;          
    }   
}
