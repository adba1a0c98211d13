/*
 * Carries a patch file's whole content as a byte array so it can be serialized, and writes that
 * content back to disk on demand. The File and path constructors read the file through getContent;
 * a read error is logged and swallowed, leaving fileBuff null. The byte-array constructor leaves
 * uploadFile null, so getPath and getFileName then return null. getFile needs uploadFile set: it
 * writes fileBuff into a same-named file under the TempData directory.
 */
package nc.cloudinspect.server.ump.vo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;

import lombok.Data;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.utils.FileUtils;

@Data
public class PatchFileVO implements Serializable {
    private static final long serialVersionUID = 1L;
    //上传的补丁文件
    private File uploadFile;
    // 文件的二进制
    private byte[] fileBuff;
    // 上次更新的时间
    private long lastModifiedTime;
    // 文件路径
    private String filepath;
    // 对应补丁pk
    private String patchpk;


    public PatchFileVO() {
    }

    public PatchFileVO(File file) {
        uploadFile = file;
        try {
            fileBuff = getContent(file.getAbsolutePath());
        } catch(Exception e) {
            Logger.error(this.getClass(), e.getMessage(), e);
        }
    }

    public PatchFileVO(String inFilePath) {
        uploadFile = new File(inFilePath);

        try {
            fileBuff = getContent(inFilePath);
        } catch(Exception e) {
            Logger.error(this.getClass(), e.getMessage(), e);
        }
    }
    public PatchFileVO(byte[] fileBuff) {
        this.fileBuff = fileBuff;
    }

    /**
     * 获取文件内容
     *
     * @param filePath
     *          文件路径
     * @return 文件内容字节数组
     */
    private byte[] getContent(String filePath) throws Exception {
        FileInputStream fi = null;
        byte[] buffer = null;
        try {
            File file = new File(filePath);
            long fileSize = file.length();
            // A byte array cannot hold more than Integer.MAX_VALUE bytes, so an oversized file
            // returns null without throwing, and the constructor ends up with a null buffer.
            if(fileSize > Integer.MAX_VALUE) {
                Logger.error(this.getClass(), "文件【" + file.getName() + "】过大！");
                return null;
            }
            fi = new FileInputStream(file);
            buffer = new byte[(int) fileSize];
            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than asked, so the loop repeats until the buffer is full
            // or read returns -1; a 10-byte file read as 6 then 4 moves offset 0 to 6 to 10 and
            // stops.
            while((offset < buffer.length)
                    && ((numRead = fi.read(buffer, offset, buffer.length - offset)) >= 0)) {
                offset += numRead;
            }
            // Offset falls short when end of stream comes early, for example because the file
            // shrank after its length was taken.
            if(offset != buffer.length) {
                throw new Exception("文件【" + file.getName() + "】读取不全！");
            }
        } catch(Exception e) {
            Logger.error(this.getClass(), e.getMessage(), e);
            throw e;
        } finally {
            FileUtils.closeInputStream(fi);
        }
        return buffer;
    }

    public String getPath() {
        if(uploadFile != null)
            return uploadFile.getPath();
        return null;
    }

    public String getFileName() {
        if(uploadFile != null)
            return uploadFile.getName();

        return null;
    }
    public File getFile() throws Exception {
        // Relative path, so the directory is resolved against the process working directory.
        String tempfilePath = "TempData";
        File tempfileDir = new File(tempfilePath);
        if (!tempfileDir.exists()) {
            tempfileDir.mkdirs();
        }
        // Only the file name is used, so two patches whose files share a name write to the same
        // temp file.
        String filePath = tempfilePath + File.separator + uploadFile.getName();

        File locationFile = new File(filePath);
        if (!locationFile.exists()) {
            try {
                locationFile.createNewFile();
            } catch (Exception e) {
                Logger.error(this.getClass(), "文件" + filePath + "创建异常：" + e.getMessage(), e);
                throw e;
            }
        }

        // FileOutputStream opens without append, so an existing file is truncated and ends up
        // holding exactly fileBuff.
        createFile(locationFile, fileBuff);
        return locationFile;
    }

    /**
     * 创建文件
     *
     * @param path
     *            生成文件路径
     * @param content
     *            生成内容
     */
    private void createFile(File path, byte[] content) throws Exception {
        FileOutputStream fos = new FileOutputStream(path);
        try {
            fos.write(content);
        } finally {
            // Runs even when write throws, so the stream is closed on every path.
            FileUtils.closeOutputStream(fos);
        }
    }
}
