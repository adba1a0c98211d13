/*
 * Keeps a Java-serialized Md5Manager file at the constructor's path, mapping each patch key to the
 * checksum of its backup zip. addMd5 and deleteMd5 read the whole file, change the list in memory
 * and write it all back through serialize. rebuildMd5 recomputes every entry from the backup zips.
 * checkMd5 compares freshly computed checksums against the stored ones and throws on the first
 * mismatch. Each call opens and closes its own streams, so the path is the only state kept between
 * calls.
 */
package nc.cloudinspect.server.ump.patchmng.backinfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.patchmng.util.PatchFileInfo;
import nc.cloudinspect.server.ump.patchmng.util.SnapshotFileReader;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.Md5ToolUtils;
import nc.cloudinspect.server.utils.StringUtils;
import nc.cloudinspect.server.vo.ConstantVO;

import org.springframework.util.CollectionUtils;

public class Md5Util {
	/**
	 * serialize, deserialize, addMd5, deleteMd5 and rebuildMd5 work on this path; checkMd5 builds
	 * its own instance for the path under umphome instead.
	 */
	private String PathName;
	public Md5Util(String PathName){
		this.PathName = PathName;
		// Creates any missing parent directories so that the FileOutputStream in serialize can
		// open the path; an empty path skips this step.
		if(StringUtils.isNotEmpty(PathName)){
			 File md5File = FileUtils.createFile(PathName);
			 File pFile = md5File.getParentFile();
			 if(!pFile.exists()){
				 pFile.mkdirs();
			 }
		}
	}
	
	/***
	 *序列化补丁信息文件，将序列化的信息存入MD5管理文件中
	 * @param MD5vo 存放补丁MD5信息的VO类
	 * @throws Exception 
	 */
	public void serialize(String nchome,Md5Manager	 MD5vo) throws Exception {
		ObjectOutputStream out = null;
		try{
			// Overwrites the whole file with the single object. Failures are logged and rethrown
			// with the cause attached, and the stream is closed in finally either way.
			out = new ObjectOutputStream(new FileOutputStream(this.PathName));
			out.writeObject(MD5vo);
		}catch(Exception x) {
			Logger.debug(FileUtils.getConfigFilePath(nchome), getClass(),"序列化MD5管理文件失败！！！", x);
			throw new Exception("序列化MD5管理文件失败:"+x.getMessage(), x);
		}finally{
			FileUtils.closeOutputStream(out);
		}
	} 
	
	
	/****
	 * 反序列化文件，得到MD5管理信息 Md5Manager
	 * 
	 * @return
	 */
	public Md5Manager deserialize(String nchome) throws Exception{
		Md5Manager MD5 = null;
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(this.PathName));
			// ObjectInputStream.read() returns -1 when the next item is an object rather than
			// block data, so readObject runs only in that case; otherwise the method returns null.
			if(in.read()==-1){
				MD5=(Md5Manager)in.readObject();
			}
		}catch(Exception x) {
			Logger.error(FileUtils.getConfigFilePath(nchome), getClass(),"反序列化MD5管理文件失败："+x.getMessage(), x);
			throw new Exception("反序列化MD5管理文件"+this.PathName+"失败："+x.getMessage(),x);
		}finally{
			FileUtils.closeInputStream(in);
		}
		return MD5;
	}
	
	/***
	 *增加补丁信息
	 * @param info
	 */
	public void addMd5(String nchome,PatchFileInfo info) throws Exception{
		File file=FileUtils.createFile(PathName);
		Md5Manager md5=null;
		// With no file yet, starts a new manager that holds just this entry.
		if(!file.exists()){
			List<Md5VO> Md5VOs=new ArrayList<Md5VO>();
			Md5VO patch=new Md5VO(info.getPatchpk(),info.getMd5());
			Md5VOs.add(patch);
			md5=new Md5Manager(Md5VOs);
		}else{
			md5=deserialize(nchome);
			List<Md5VO> patchs=md5.getMd5VOs();
			boolean exist=false;
			if(patchs!=null&&patchs.size()>0){
				
				// Every entry whose patch key matches gets the new checksum instead of a duplicate
				// being added; exist then skips the append below.
				for(Md5VO vo:patchs){
					if(vo.getPatchId().equals(info.getPatchpk())){
						exist=true;
						vo.setMd5(info.getMd5());
					}
				}
			}
			if(!exist){
				Md5VO patch=new Md5VO(info.getPatchpk(),info.getMd5());
				md5.getMd5VOs().add(patch);
			}
		}
		// The full list is written back, replacing the previous file contents.
		serialize(nchome,md5);
	}
	
	
	/**
	 * 删除回滚补丁的相关信息
	 * @param patchpk 补丁主键
	 * @throws Exception
	 */
	public void deleteMd5(String nchome,String patchpk) throws Exception{
		Md5Manager md5=deserialize(nchome);
		List<Md5VO> patchs=md5.getMd5VOs();
		if(patchs!=null&&patchs.size()>0){
			for(Md5VO vo:patchs){
				if(StringUtils.equals(patchpk,vo.getPatchId())){
					// The break right after remove is needed, because going on with the for-each
					// after changing the list would throw ConcurrentModificationException. Only
					// the first matching entry is removed.
					patchs.remove(vo);
					break;
				}
				
			}
		}
		md5.setMd5VOs(patchs);
		// Written back even when nothing matched, which leaves the stored list unchanged in that
		// case.
		serialize(nchome,md5);
		
		
	}
	
	/**
	 * 检验补丁回滚包是否正常
	 * @param patchpks
	 * @param nchome
	 * @param umphome
	 * @throws Exception
	 */
	public void checkMd5(List<String> patchpks,String nchome,String umphome) throws Exception{
		// Reads the checksum file under umphome rather than this instance's path.
		String md5Name=umphome+ConstantVO.LIB_PATH+ConstantVO.MD5_XML;
		Md5Util MD5util=new Md5Util(md5Name);
		Md5Manager md5Manager=MD5util.deserialize(nchome);
		List<Md5VO> md5List=md5Manager.getMd5VOs();
			Md5VO[] md5s=md5List.toArray(new Md5VO[0]);
			// binarySearch below needs the array sorted in the same order, and Md5VO.compareTo
			// takes that order from patchId alone.
			Arrays.sort(md5s);
			md5List=null;
			Md5VO fine=null;
			for(String patchpk:patchpks){
				String compressDestFileName =umphome
						+ ConstantVO.PATCHBACKUPDIR + patchpk
						+ ".zip";
				SnapshotFileReader reader=new SnapshotFileReader();
				String md5=reader.generatorMd5ForBackinfo(compressDestFileName);
				
				// A probe with only patchId set is enough, because ordering ignores md5.
				fine=new Md5VO();
				fine.setPatchId(patchpk);
				int position=Arrays.binarySearch(md5s,fine);
				// Stops at the first patch that has no stored checksum or a differing one; patches
				// earlier in the list have already passed.
				if(position<0){
					throw new Exception("补丁pk："+patchpk+"对应的备份文件【"+compressDestFileName+"】校验码没有找到");
				}
				Md5VO vo=md5s[position];
				if(!vo.getMd5().equals(md5)){
					throw new Exception("补丁pk："+patchpk+"对应的备份文件【"+compressDestFileName+"】有损坏，如果该文件是从其它服务器同步过来的，请删除当前服务器对应产品目录下的ump\\lib\\md5文件后重试。");
				}
			}
	}
	
	/**
	 * 重新构建补丁的md5管理文件
	 * @param patchpks
	 * @param nchome
	 * @param umphome
	 * @throws Exception
	 */
	public void rebuildMd5(List<String> patchpks,String nchome,String umphome) throws Exception{
		// Starts from an empty manager, so entries for patches not in patchpks are dropped.
		Md5Manager md5m=new Md5Manager();
		List<Md5VO> md5s=new ArrayList<Md5VO>();
		md5m.setMd5VOs(md5s);
		List<String> errList=new ArrayList<String>(); 
		for(String pk:patchpks){
			String zipFile=umphome+ConstantVO.PATCHBACKUPDIR+pk+".zip";
			SnapshotFileReader reader=new SnapshotFileReader();
			byte[] desc=null;
			try {
				desc=reader.getBackinfoByte(zipFile);
			} catch (Exception e) {
				// Failures are collected rather than thrown so that all bad zips are named
				// together. For example, if keys a and b fail, the message lists a.zip，b.zip.
				errList.add(pk+".zip");
				continue;				
			}
			Md5ToolUtils tool=new Md5ToolUtils();
			String md5code=tool.hexString(desc);
			Md5VO md5=new Md5VO(pk,md5code);
			md5s.add(md5);
		}
		// If any zip failed, nothing is written and the existing file stays as it was.
		if(!CollectionUtils.isEmpty(errList)){
			throw new Exception("读取备份描述文件【"+umphome+ConstantVO.PATCHBACKUPDIR+StringUtils.join(errList, "，")+"】失败");
		}
		serialize(nchome,md5m);
	}
}
