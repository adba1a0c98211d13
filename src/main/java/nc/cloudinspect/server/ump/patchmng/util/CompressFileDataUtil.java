/*
 * Rewrites zip archives held in memory as byte arrays and returns the bytes of the new archive.
 * One overload copies each source entry except the one at a given path, then appends the supplied
 * data under that path. The other keeps or drops entries by name suffix and restamps entries under
 * "replacement" with times parsed from the same bytes. Both stream each entry through a 512-byte
 * buffer from a ZipInputStream into a ZipOutputStream over a ByteArrayOutputStream.
 */
package nc.cloudinspect.server.ump.patchmng.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import nc.cloudinspect.server.utils.FileUtils;

public class CompressFileDataUtil
{
  /**
   * 压缩给定的byte[] 字节数组
   * @param srcZip
   * @param path
   * @return
   * @throws Exception
   */
  public byte[] zipPatchFile(byte[] srcZip ,byte[] fileData,String path) throws Exception
   {
     ByteArrayInputStream srcArrayInput = null ;
     ZipInputStream srczipinput = null ;
     ByteArrayOutputStream byteArrayOutput = null;
     ZipOutputStream zipstreamoutput = null ;
     ZipEntry entry = null ;
     int len = 0 ;
     byte[] buf= new byte[512];
     
     try
     {
         srcArrayInput= new ByteArrayInputStream(srcZip);
         srczipinput=new ZipInputStream(srcArrayInput);
         byteArrayOutput=new ByteArrayOutputStream();
         zipstreamoutput=new ZipOutputStream(byteArrayOutput);
         
         //取原来的文件信息
         while((entry=srczipinput.getNextEntry())!=null)
         {
            String name=entry.getName();
            //同一路径的文件由传入的补丁替换
            if(name.equals(path)) continue;
            ZipEntry zpen=new ZipEntry(name);
            zipstreamoutput.putNextEntry(zpen);
            
            while ((len=srczipinput.read(buf))>0)
            {
              zipstreamoutput.write(buf,0,len);
            }
            zipstreamoutput.closeEntry();
         }
         
         //使用传入的补丁
         ZipEntry zpsummary=new ZipEntry(path);
         zipstreamoutput.putNextEntry(zpsummary);
         // Null or empty fileData still leaves an empty entry at path.
         if(null!=fileData&&fileData.length>0)
         {
           zipstreamoutput.write(fileData);
         }
         zipstreamoutput.closeEntry();
         srczipinput.closeEntry();
     }
     catch(Exception e)
     {
        throw e;
     }
     finally
     {
       FileUtils.closeOutputStream(zipstreamoutput);
       FileUtils.closeOutputStream(byteArrayOutput);
       FileUtils.closeInputStream(srczipinput);
       FileUtils.closeInputStream(srcArrayInput);
     }
     // The bytes are read only after finally has closed the ZipOutputStream, which writes the
     // central directory that completes the archive.
     byte[] newfiledata=byteArrayOutput.toByteArray();
     return newfiledata;
  }
  
  /**
   * 压缩给定的器截取 字节数组
   * @param srcZip
   * @param postfixFilter
   * @param isContaint
   * @return
   * @throws Exception
   */
  public byte[] zipPatchFile(byte[] srcZip,String postfixFilter,boolean isContaint) throws Exception
  {
     PatchCompressFileTimerParser timeParser =new PatchCompressFileTimerParser();
     Map<String,Long> map = null;
     map=timeParser.parserTime(srcZip);
     
     ByteArrayInputStream srcArrayInput = null ;
     ZipInputStream srczipinput = null ;
     ByteArrayOutputStream byteArrayOutput = null;
     ZipOutputStream zipstreamoutput = null ;
     ZipEntry entry = null ;
     int len = 0 ; 
     byte[] buf= new byte[512];
     try
     {
            srcArrayInput= new ByteArrayInputStream(srcZip);
            srczipinput=new ZipInputStream(srcArrayInput);
            byteArrayOutput=new ByteArrayOutputStream();
            zipstreamoutput=new ZipOutputStream(byteArrayOutput);
            while((entry=srczipinput.getNextEntry())!=null)
            {
              String name=entry.getName();
              String timeFileName = null;
              if(name.startsWith("replacement"))
              {
                // substring(12) drops "replacement" (11 characters) and the separator after it, so
                // "replacement/modules/a.jar" becomes "modules/a.jar", the key used in the time
                // map.
                timeFileName =name.substring(12);
              }
              // isContaint true keeps only names ending in postfixFilter, and false drops them. An
              // empty postfixFilter matches every name, so all entries or none are kept.
              if(isContaint)
              {
                 if(!name.endsWith(postfixFilter)) continue;
              }
              else
              {
                 if(name.endsWith(postfixFilter)) continue;
              }
              ZipEntry zpen = new ZipEntry(name);
              Long time=null;
              // Names outside "replacement", or with no time in the map, keep the source entry's
              // own time.
              if(null!=map&&map.size()>0&&null!=timeFileName)
              {
                time=map.get(timeFileName);
                if(null==time)
                   time=entry.getTime();
              }
              else
                 time=entry.getTime();
              zpen.setTime(time);
              zipstreamoutput.putNextEntry(zpen);
             
              while ((len=srczipinput.read(buf))>0)
                 zipstreamoutput.write(buf,0,len);
              
              zipstreamoutput.closeEntry();
              
           }
     }
     catch(Exception e)
     {
         throw e;
     }
     finally
     {
       FileUtils.closeOutputStream(zipstreamoutput);
       FileUtils.closeOutputStream(byteArrayOutput);
       FileUtils.closeInputStream(srczipinput);
       FileUtils.closeInputStream(srcArrayInput);
     }
     byte[] newfiledata=byteArrayOutput.toByteArray();
     return newfiledata;
  }
}
