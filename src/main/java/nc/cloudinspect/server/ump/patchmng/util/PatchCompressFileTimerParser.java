/*
 * Reads a patch archive held in memory and turns its fileTime.xml entry into a map from file path
 * to modification time in epoch milliseconds. parserTime walks the zip entries and buffers that
 * one entry. It hands the text to parserPatchFileTime, which loads it into a TimeDescVO, and
 * adapterMap then converts each date string to a long. Failures are logged at debug level and give
 * null rather than an exception, so callers must handle a null map.
 */
package nc.cloudinspect.server.ump.patchmng.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.server.config.ConfigureParserUtils;
import nc.cloudinspect.server.ump.vo.FileTimeVO;
import nc.cloudinspect.server.ump.vo.TimeDescVO;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import nc.cloudinspect.server.utils.DateUtils;
import nc.cloudinspect.server.utils.FileUtils;

/**
 * 对补丁的压缩文件解析其中记录的文件的修改时间
 */

public class PatchCompressFileTimerParser {
	

	
	/**
	 * 解析这个压缩文件中记录的文件的修改时间
	 * @param data 压缩文件内容
	 * @return key-文件路径名,value-文件修改时间
	 */
	public Map<String, Long>  parserTime(byte[] data){
        // Chunk size for copying the entry; the loop reads until read returns -1, so any entry
        // length works.
        int bufferSize  = 1024;// 输出缓冲区大小
        int size = 0;
		
		byte []buff = null;
		Map<String, Long> result = null;
		ZipInputStream zipFile = null;				
		ByteArrayOutputStream bos = null;
		ByteArrayInputStream bis = null;
		
		try{	    	
			bis = new ByteArrayInputStream(data);
			zipFile = new ZipInputStream(bis);
			ZipEntry zipEntry = null;
			
		    // getNextEntry positions the stream at the next entry, so the reads below return only
		    // that entry's bytes; if fileTime.xml appears more than once, the map from the last
		    // one is kept.
		    while ((zipEntry=zipFile.getNextEntry()) != null) {	
		    	String filename =zipEntry.getName();
		      if(!zipEntry.isDirectory()){
		        // Compared with the full entry name, so only a fileTime.xml at the archive root
		        // matches.
		        if("fileTime.xml".equals(filename)) {	        	
		        	bos = new ByteArrayOutputStream();
		            while (true) {
		                buff = new byte[bufferSize];
		                size = zipFile.read(buff, 0, bufferSize);
		                if (size == -1) {
		                    break;
		                }
		                bos.write(buff, 0, size);
		            }
		            buff = bos.toByteArray();
		            FileUtils.closeOutputStream(bos);
		            // Decoded with the platform default charset.
		            String xml = new String(buff);
		            
		            TimeDescVO vo = parserPatchFileTime(xml);
		         
		            
		            result = adapterMap(vo);
		        }
		      }		      
		    }
		}catch(Exception ex){
			// The exception is not rethrown; result stays null, or keeps a map already built from
			// an earlier entry.
			Logger.debug(getClass(), "解压压缩文件失败"+ex.getMessage(), ex);
		}finally{		   
		   FileUtils.closeInputStream(zipFile);
		   FileUtils.closeInputStream(bis);
		   FileUtils.closeOutputStream(bos);  
		}
		return result;
	}
	
	/**
	 * Loads the XML text into a TimeDescVO through ConfigureParserUtils; returns null when loading
	 * throws.
	 */
	private TimeDescVO parserPatchFileTime(String xml){
		ConfigureParserUtils util = new ConfigureParserUtils("");
		TimeDescVO result = null;
		try {
			result = util.LoadBeanFromXml(TimeDescVO.class,null, xml);
		} catch (Exception e) {
			Logger.debug(getClass(), "解析补丁文件时间失败", e);
		}
		return result;
	}
	
	/**
	 * 将TimeDescVO转成Map<String, Long>
	 */
	private Map<String, Long> adapterMap(TimeDescVO vo){
		Map<String, Long> result = null;
		
		// Null, not an empty map, is returned when there is no VO or the VO lists no files.
		if(vo!=null && vo.getFileTime()!=null && vo.getFileTime().size()>0){
			result = new HashMap<String, Long>();
			
			List<FileTimeVO> times = vo.getFileTime();
			Date date = null;
			for(FileTimeVO fileTime : times){
				date = null;
				// A fresh formatter per entry, since the fallback below replaces the variable.
				SimpleDateFormat format = new SimpleDateFormat(DateUtils.DATEFORMAT);
				String modifyTime = fileTime.getModifyTime();
				try {
		        	date = format.parse(modifyTime);
		        } catch (Exception e) {
		        	// Fallback parse with the DATEFORMAT_CST pattern under Locale.US, so any month
		        	// or day names in that pattern are matched in English.
		        	format = new SimpleDateFormat(DateUtils.DATEFORMAT_CST,Locale.US);
		        	try {
			        	date = format.parse(modifyTime);
			        } catch (Exception e1) {
			        	Logger.debug(getClass(), "字符串:"+modifyTime +"，不能按照标准日期格式:"+DateUtils.DATEFORMAT+" 或 "+DateUtils.DATEFORMAT_CST+" 转换");
			        }
		        }
		        
		        // Entries whose time fits neither pattern are left out; a repeated filename keeps
		        // the time of the later entry.
		        if(date != null){
					result.put(fileTime.getFilename(), date.getTime());
				}
			}
	        
		}
		return result;
	}
}
