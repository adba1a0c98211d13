/*
 * Maintains the backup side of patch installation under umphome. index.xml and md5.xml in the lib
 * folder track each installed patch's backup, per-patch zips and folders hold the backed-up files,
 * and encrypted patch jars sit under the patch folder. generatorBackupInfo adds an entry to both
 * XML files once the backup zip exists, and rollBackBackup removes one patch's folders, zip and
 * XML entries. checkAndRebuildIndexOrMD5 regenerates either XML file from the installed-patch
 * records when that file is missing or fails to load. checkBackup validates inputs before a
 * backup, and encode encrypts a patch file and then deletes the plain copy.
 */
package nc.cloudinspect.server.ump.patchmng.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.server.ump.encrypt.CryptHelper;
import nc.cloudinspect.server.ump.patchmng.backinfo.BackInfoVO;
import nc.cloudinspect.server.ump.patchmng.backinfo.IndexUtil;
import nc.cloudinspect.server.ump.patchmng.backinfo.Md5Util;
import nc.cloudinspect.server.ump.patchmng.util.FileUtil;
import nc.cloudinspect.server.ump.patchmng.util.PatchFileInfo;
import nc.cloudinspect.server.ump.patchmng.util.SnapshotFileReader;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.Md5ToolUtils;
import nc.cloudinspect.server.utils.StringUtils;
import nc.cloudinspect.server.vo.ConstantVO;

/**
 *
 * 备份过程实现
 *
 */

public class ImpPatchBackup {



    public ImpPatchBackup() {

    }

    /**
     * 检查程序运行目录 lib下的index和md5xml是否完整
     */
    public void checkAndRebuildIndexOrMD5(String nchome,String umphome) throws Exception {
        List<String> patchpks=new ArrayList<String>();
        boolean rebuildIndex=false;//是否需要重建indexxml
        boolean rebuildMD5=false;//是否需要重建md5xml

        String PathName = umphome + ConstantVO.LIB_PATH + ConstantVO.INDEX_XML;
        IndexUtil util = new IndexUtil(PathName);
        // 检查index文件是否正确存在
        File indexFile = new File(PathName);
        // A file that exists but fails to deserialize counts as damaged and is rebuilt, just like
        // a missing one.
        if (indexFile.exists()) {
            try {
                util.deserialize(nchome);
            } catch (Exception e) {
                rebuildIndex=true;
            }
        }else{
            rebuildIndex=true;
        }

        String MD5Name = umphome + ConstantVO.LIB_PATH + ConstantVO.MD5_XML;
        Md5Util md5 = new Md5Util(MD5Name);
        // 检查md5文件是否正确存在
        File md5File = new File(MD5Name);
        if (md5File.exists()) {
            try {
                md5.deserialize(nchome);
            } catch (Exception e) {
                rebuildMD5=true;
            }
        }else{
            rebuildMD5=true;
        }

        // Each XML file is rebuilt on its own, so a healthy file is left untouched even when the
        // other is regenerated. Both rebuilds use the same ordered patch list.
        if(rebuildIndex || rebuildMD5){
            //获取已安装的补丁，并按照安装顺序排序
            patchpks=getInstalledPatchpks(nchome,umphome);
            if(rebuildIndex)
                util.rebuildIndex(patchpks,nchome);//重新生成index.xml
            if(rebuildMD5)
                md5.rebuildMd5(patchpks,nchome,umphome);//重新生成md5.xml
        }
    }

    /**
     * 回滚备份
     */
    public void rollBackBackup(String patchpk,String nchome,String umphome)throws Exception{
        //1.删除备份文件夹
        deleteBackupPath( patchpk,umphome);

        //2. 删除备份zip文件
        String zipFile = umphome + ConstantVO.PATCHBACKUPDIR + patchpk + ".zip";
        FileUtil.deleteFile(zipFile);

        //3.删除加密后的jar包文件夹
        String patchfilepath = umphome + ConstantVO.PATCHDIR + patchpk;
        FileUtil.deleteDirectory(patchfilepath);

        // Errors from the two XML updates are collected instead of thrown at once, so a failure in
        // md5.xml still lets the index entry be removed. The combined message is thrown at the
        // end, after the file deletions above have already run.
        StringBuffer errSB=new StringBuffer();
        //4.删除md5xml相关内容
        try{
            removeMd5(patchpk,nchome,umphome);
        }catch(Exception e){
            errSB.append("回滚备份过程删除md5发成异常："+e.getMessage()+"\n");

        }

        //5.删除indexxml相关内容
        try{
            removeIndex(patchpk,nchome,umphome);
        }catch(Exception e){
            errSB.append("回滚备份过程删除index发成异常："+e.getMessage()+"\n");

        }
        if(StringUtils.isNotEmpty(errSB.toString())){
            throw new Exception(errSB.toString());
        }
    }

    private void removeIndex(String patchpk,String nchome,String umphome)throws Exception {
        String PathName = umphome + ConstantVO.LIB_PATH + ConstantVO.INDEX_XML;
        // 检查文件是否正确存在
        File file = FileUtils.createFile(PathName);
        if (file.exists()) {
            IndexUtil util = new IndexUtil(PathName);
            util.deleteIndex(nchome, patchpk);
        }
    }

    private void removeMd5(String patchpk,String nchome,String umphome) throws Exception {
        String MD5Name = umphome + ConstantVO.LIB_PATH + ConstantVO.MD5_XML;
        // 检查文件是否正确存在
        File file = FileUtils.createFile(MD5Name);
        if (file.exists()) {
            Md5Util md5 = new Md5Util(MD5Name);
            md5.deleteMd5(nchome, patchpk);
        }

    }

    public void deleteBackupPath(String patchpk,String umphomedir) {
        // 清除传入的备份文件夹
        File backdirectory = new File(umphomedir + ConstantVO.PATCHBACKUPDIR + patchpk + File.separator);
        // Deletes only when the path is an existing directory, so an absent backup folder is
        // skipped quietly.
        if (backdirectory.isDirectory() && backdirectory.exists()) {
            FileUtil.deleteDirectory(backdirectory.getPath());
        }
    }

    /**
     * 加密补丁文件，加密后删除原文件
     */
    public void encode(String patchfilepath,String encodePath) throws Exception {
        //1.加密jar包文件
        CryptHelper helper = new CryptHelper();
        // The plain file is deleted only after encryptFile returns; if encryption throws, the
        // original stays.
        helper.encryptFile(patchfilepath,encodePath);
        //加密后删除文件
        FileUtil.deleteFile(patchfilepath);
    }

    // 将备份信息存入index.xml和md5.xml

    public Map<String,BackInfoVO> generatorBackupInfo(PatchFileInfo info,String nchome,String umphome) throws Exception{
        Map<String,BackInfoVO> result = null;
        try {
            String zipFile = umphome + ConstantVO.PATCHBACKUPDIR + info.getPatchpk() + ".zip";
            //1.得到备份信息
            SnapshotFileReader reader = new SnapshotFileReader();
            //2.存储备份信息到index
            String PathName = umphome + ConstantVO.LIB_PATH + ConstantVO.INDEX_XML;
            IndexUtil util = new IndexUtil(PathName);
            // The value returned by addIndex becomes the index number of the BackInfoVO returned
            // under the key backinfo.
            int num=util.addIndex(nchome,info);
            //2.存储备份信息到md5xml
            String MD5Name = umphome + ConstantVO.LIB_PATH + ConstantVO.MD5_XML;
            Md5Util md5 = new Md5Util(MD5Name);
            //2.1 获取备份zip的md5码
            byte[] desc = reader.getBackinfoByte(zipFile);
            Md5ToolUtils tool = new Md5ToolUtils();
            String md5code = tool.hexString(desc);
            info.setMd5(md5code);
            //2.2 将md5码存入md5.xml
            md5.addMd5(nchome,info);
            BackInfoVO backin=new BackInfoVO();
            backin.setIndexNum(num);
            result=new HashMap<String,BackInfoVO>();
            result.put("backinfo", backin);

        } catch (Exception e) {
            // On any failure both XML files are rechecked, so a file left unreadable by a partial
            // write gets regenerated. The original error is still rethrown, and the method never
            // returns null.
            checkAndRebuildIndexOrMD5(nchome,umphome);
            throw new Exception("存储备份信息到xml异常："+e.getMessage(),e);
        }
        return result;
    }

    private List<String> getInstalledPatchpks(String nchome,String umphome) throws Exception{
        List<String> patchpks=new ArrayList<String>();
        PatchRecordDAO dao=new PatchRecordDAO();
        // Only records with patchstatus=1 are taken. The list is reversed and then filtered to
        // patches whose backup zip still exists, so patches without a backup are left out of
        // rebuilt XML files.
        List<String> dbpks = dao.queryPatchReocordpks(" and patchstatus=1",null,nchome,umphome);
        Collections.reverse(dbpks); //反转数据库查询结果的顺序
        for(String pk:dbpks){
            //检查备份文件是否存在
            String pbPath=umphome+ConstantVO.PATCHBACKUPDIR+pk+".zip";
            File pbFile=new File(pbPath);
            if(pbFile.exists()){
                patchpks.add(pk);
            }
        }
        return patchpks;
    }

    /**
     * 备份前检查
     *
     * @param patchFile
     *            补丁文件
     * @param umphomedir
     *            ump根目录
     */
    public boolean checkBackup(String patchFile,String umphomedir) throws Exception {
        // 补丁路径不应为空
        if ("".equals(patchFile))
            throw new Exception("补丁文件 不能为空！");

        // UMP的目录不应为空
        if ("".equals(umphomedir))
            throw new Exception("nchome路径不能为空！");
        //检查nchome是否存在
        if(!new File(umphomedir).isDirectory()){
            throw new Exception("nchome路径不存在！");
        }
        // 判断补丁文件的类型
        if (patchFile.endsWith(".jar") || patchFile.endsWith(".zip")) {

        } else {
            // Only the extension is checked, and the check is case-sensitive: a.jar and b.zip
            // pass, while c.JAR is rejected.
            throw new Exception("补丁文件类型只支持.jar或.zip文件！");
        }
        // Every failed check throws, so true is the only value ever returned.
        return true;
    }





}
