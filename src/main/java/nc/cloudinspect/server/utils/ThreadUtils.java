/*
 * Builds fixed-size thread pools capped at MAX_THREAD_NUM threads, with thread names taken from a
 * task name, and shuts them down.
 */
package nc.cloudinspect.server.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nc.cloudinspect.server.logger.Logger;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class ThreadUtils {
	
	private static int MAX_THREAD_NUM=5;
	
	/**
	 * 获取最大线程数量
	 * 
	 *
	 * @return
	 */
	public static int getMaxThreadNum(){
		
		return MAX_THREAD_NUM;
	}
	
	public static ExecutorService getFixedThreadPool(int taskSize,String taskName){
		int threadnum=getMaxThreadNum();
        // Pool size is the smaller of taskSize and the cap, e.g. 3 tasks get 3 threads and 12 get
        // 5; a taskSize of zero or less makes newFixedThreadPool throw IllegalArgumentException.
        // Threads are named taskName followed by a counter.
        return Executors.newFixedThreadPool(
        		(threadnum>taskSize) ? taskSize :threadnum,
                new BasicThreadFactory.Builder().namingPattern(taskName+"-%d").build());
    }
	
	public static void shutdown(ExecutorService pool){
		
		try {
			if (pool != null) {
				// shutdownNow interrupts running tasks and drops queued ones instead of waiting
				// for them.
				pool.shutdownNow();
			}
		} catch (Exception e) {
			Logger.error(ThreadUtils.class, e.getMessage(), e);
		}
	}
}
