/*
 * A static facade over Log4j 2. For each level, three shorter overloads fill in an empty log home,
 * a null throwable or both, and hand off to a four-argument form. That form first calls
 * reConfigure, which writes the process-wide system property log.home and reloads the shared
 * LoggerContext, then logs through LogManager.getLogger for the given class. Because the property
 * is global, each call overwrites it, so a call without a log home sets it back to empty before
 * its message is written.
 */
package nc.cloudinspect.server.logger;

import java.io.File;

import nc.cloudinspect.server.utils.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * 系统日志记录器
 */
public class Logger {
	
	public static void debug(Class<?> clz, String message){
		debug("", clz, message, null);
	}
	
	public static void debug(String loghome, Class<?> clz, String message){
		debug(loghome, clz, message, null);
	}
	
	public static void debug(Class<?> clz, String message, Throwable e){
		debug("", clz, message, e);
	}
	
	public static void debug(String loghome, Class<?> clz, String message, Throwable e){
		reConfigure(loghome);
		// A null throwable makes Log4j write the message with no stack trace.
		LogManager.getLogger(clz).debug(message, e);
	}

	public static void info(Class<?> clz, String message){
		info("", clz, message, null);
	}
	
	public static void info(String loghome, Class<?> clz, String message){
		info(loghome, clz, message, null);
	}

	public static void info(Class<?> clz, String message, Throwable e){
		info("", clz, message, e);
	}
	
	public static void info(String loghome, Class<?> clz, String message, Throwable e){
		reConfigure(loghome);
		LogManager.getLogger(clz).info(message, e);
	}
	
	public static void warn(Class<?> clz, String message){
		warn("", clz, message, null);
	}
	
	public static void warn(String loghome, Class<?> clz, String message){
		warn(loghome, clz, message, null);
	}
	
	public static void warn(Class<?> clz, String message, Throwable e){
		warn("", clz, message, e);
	}
	
	public static void warn(String loghome, Class<?> clz, String message, Throwable e){
		reConfigure(loghome);
		LogManager.getLogger(clz).warn(message, e);
	}

	public static void error(Class<?> clz, String message){
		error("", clz, message, null);
	}
	
	public static void error(String loghome, Class<?> clz, String message){
		error(loghome, clz, message, null);
	}
	
	public static void error(Class<?> clz, String message, Throwable e){
		error("", clz, message, e);
	}
	
	public static void error(String loghome, Class<?> clz, String message, Throwable e){
		reConfigure(loghome);
		LogManager.getLogger(clz).error(message, e);
	}
	
	/**
	 * An empty loghome, as passed by the shorter overloads, becomes ""; any other value gets the
	 * separator prepended, so "abc" becomes "/abc" on Unix or "\abc" on Windows. The context is
	 * reloaded on every call so that the new value of log.home takes effect before the message is
	 * written.
	 */
	private static void reConfigure(String loghome){
		if(StringUtils.isEmpty(loghome)){
			loghome = "";
		}else{
			loghome = File.separator + loghome;
		}
		System.setProperty("log.home", loghome);
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        ctx.reconfigure();
	}
}
