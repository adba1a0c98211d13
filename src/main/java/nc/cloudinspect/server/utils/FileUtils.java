/*
 * Static helpers for the file system and for streams: path normalising, deletion, copying, saving
 * bytes or text, Java serialisation to and from byte arrays, and quiet closing of streams,
 * readers, zip files and processes. Most methods that take a path string pass it through
 * createFile, which trims whitespace and resolves "." and ".." segments before use. The close
 * helpers accept null and log instead of throwing, so finally blocks can call them without hiding
 * an earlier exception. Recursive deletion in deleteFile(File) backs cleanDir, rebuildDir and
 * replaceFile, and replaceFile also reuses copyFile. getConfigFilePath keeps its results in a
 * static map shared by all callers.
 */
package nc.cloudinspect.server.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import nc.cloudinspect.server.logger.Logger;

public class FileUtils {
	
	/**
	 * Caches the hex string computed by getConfigFilePath, keyed by the nchome string exactly as
	 * passed in, so different spellings of the same directory get separate entries holding the
	 * same value.
	 */
	private static Map<String,String> configPathMap=new HashMap<String,String>();
	
	/**
	 * 创建独立的文件实例,并返回
	 *
	 * @param path
	 * @return
	 */

	public static File createFile(String path) {
		// Trimming comes first so that spaces around a configured path do not become part of the
		// file name.
		path=StringUtils.trim(path);
		
		// normalize works only on the text of the path, e.g. "/a/b/../c/./d" becomes "/a/c/d"; it
		// neither makes the path absolute nor checks the disk.
		Path filePath = Paths.get(path).normalize();
		
		return new File(filePath.toString());
	}

	/**
	 * 删除文件
	 *
	 * @param pathname
	 * @throws Exception
	 */
	public static boolean deleteFile(String pathname) throws Exception {
		boolean result=false;
		File file = createFile(pathname);
		// A missing file counts as success, so the result is false only when delete reports a
		// failure.
		if (file.exists()) {
			result=file.delete();
			Logger.debug(FileUtils.class,  "文件[" + pathname + "]已经被成功删除!");
		} else {
			result=true;
			Logger.debug(FileUtils.class,  "文件[" + pathname + "]不存在!");
		}
		
		return result;
	}
	
	/**
	 * 删除文件
	 *
	 * @param pathname
	 * @throws Exception
	 */
	public static void deleteFileVoid(String pathname) throws Exception {

		// Unlike deleteFile(String), the result of delete is dropped here, so the caller cannot
		// tell a failed delete from a successful one.
		File file = createFile(pathname);
		if (file.exists()) {
			file.delete();
			Logger.debug(FileUtils.class,  "文件[" + pathname + "]已经被成功删除!");
			
		} else {
			
			Logger.debug(FileUtils.class,  "文件[" + pathname + "]不存在!");
		}
	}
	/**
	 * 删除文件
	 *
	 * @param file
	 * @throws Exception
	 */
	public static void deleteFile(File file) throws Exception {
		// Directories are emptied depth first before delete is called on them, because File.delete
		// removes a directory only when it is empty.
		if(file.exists()){
			if(file.isDirectory()){
				File[] files = file.listFiles();
				for(File f:files){
					deleteFile(f);
				}
			}
			file.delete();
		}
	}

	/**
	 * Removes each subdirectory of reportBaseDir whose name is not in reportdirList and keeps
	 * plain files directly under it; if reportBaseDir is a file, that file is deleted. Names are
	 * compared exactly, e.g. with a list of ["r1"], r1 is kept and r2 is deleted.
	 */
	public static void cleanDir(String reportBaseDir,List<String> reportdirList) throws Exception {
		File baseFile=createFile(reportBaseDir);
		if(baseFile.exists()){
			if(baseFile.isDirectory()){
				File[] files = baseFile.listFiles();
				for(File f:files){
					if(f.isDirectory()){
						String name=f.getName();
						if(!reportdirList.contains(name)){
							deleteFile(f);
						}
					}
				}
			}else{
				deleteFile(baseFile);
			}
		}
	}
	
	
	/**
	 * 重新构建文件目录
	 *
	 * @param dir
	 * @throws Exception
	 */
	public static void rebuildDir(String dir) throws Exception {
		// Deleting first and then recreating leaves dir as an empty directory, whether it was
		// absent, a file or a full directory.
		File file = createFile(dir);
		deleteFile(file);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * Each close helper skips null and logs any failure instead of throwing, so it can run in a
	 * finally block even when the stream was never opened.
	 */
	public static void closeOutputStream(FileOutputStream fos) {
		try {
			if (fos != null) {
				fos.close();
			}
		} catch (Exception e) {
			Logger.error(FileUtils.class, e.getMessage(), e);
		}
	}

	public static void closeOutputStream(BufferedOutputStream fos) {
		try {
			if (fos != null) {
				fos.close();
			}
		} catch (Exception e) {
			Logger.error(FileUtils.class, e.getMessage(), e);
		}
	}

	public static void closeInputStream(InputStream fis) {
		try {
			if (fis != null) {
				fis.close();
			}
		} catch (Exception e) {
			Logger.error(FileUtils.class, e.getMessage(), e);
		}
	}

	public static void closeReader(Reader r) {
		try {
			if (r != null) {
				r.close();
			}
		} catch (Exception e) {
			Logger.error(FileUtils.class, e.getMessage(), e);
		}
	}
	
	public static void closeBufferedReader(BufferedReader br) {
		try {
			if (br != null) {
				br.close();
			}
		} catch (Exception e) {
			Logger.error(FileUtils.class, e.getMessage(), e);
		}
	}

	/**
	 * As with the close helpers, a null process is skipped and errors are only logged.
	 */
	public static void destroyProcess(Process p) {
		try {
			if (p != null) {
				p.destroy();
			}
		} catch (Exception e) {
			Logger.error(FileUtils.class, e.getMessage(), e);
		}
	}

	public static void closeOutputStream(OutputStream fos) {
		try {
			if (fos != null) {
				fos.close();
			}
		} catch (Exception e) {
			Logger.error(FileUtils.class, e.getMessage(), e);
		}
	}

	public static void closeOutputStreamWriter(OutputStreamWriter osw) {
		try {
			if (osw != null) {
				osw.close();
			}
		} catch (Exception e) {
			Logger.error(FileUtils.class, e.getMessage(), e);
		}
	}
	
	public static void closeZipFile(ZipFile zf) {
		try {
			if (zf != null) {
				zf.close();
			}
		} catch (Exception e) {
			Logger.error(FileUtils.class, e.getMessage(), e);
		}
	}
	

	/**
	 * 保存文件
	 *
	 * @param bytedata
	 *            文件数据
	 * @param path
	 *            文件路径
	 * @throws IOException 保存失败
	 */
	public static void saveFile(byte[] bytedata, String path) throws IOException {

		// Unlike most helpers here, the path is used as given, without trimming or normalising.
		File file = new File(path);

		FileOutputStream fos = null;
		try {

			// Missing parent directories are created so that writing to a new nested path does not
			// fail with FileNotFoundException.
			File dirFile = file.getParentFile();
			if (dirFile != null && !dirFile.exists()) {
				dirFile.mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			}

			if (file.exists()) {
				if (!file.canWrite()) {
					file.delete();
				}
			}
			// FileOutputStream truncates any existing content, so the file ends up holding exactly
			// bytedata.
			fos = new FileOutputStream(file);
			fos.write(bytedata);
			fos.flush();
		} catch (Exception e) {
			// Failures are logged and then rethrown unchanged, so callers still receive the
			// IOException.
			Logger.error(FileUtils.class, e.getMessage(), e);
			throw e;
		} finally {
			closeOutputStream(fos);
		}
	}

	/**
	 * 替换分割符
	 *
	 * @param path
	 *            文件路径
	 * @return
	 */
	public static String replaceSeparator(String path) {
		// Backslashes become forward slashes and runs of two or three slashes collapse to one;
		// e.g. C:\dir\\f.txt becomes C:/dir/f.txt, and a///b becomes a/b. Null or empty input is
		// returned unchanged.
		if(StringUtils.isNotEmpty(path)){
			if(StringUtils.contains(path,"\\\\")){
				path = StringUtils.replace(path, "\\\\", "/");
			}
			if(path.contains("\\")){
				path = StringUtils.replace(path, "\\", "/");
			}
			if(path.contains("///")){
				path = StringUtils.replace(path, "///", "/");
			}
			if(path.contains("//")){
				path = StringUtils.replace(path, "//", "/");
			}
		}
        return path;
	}

	/**
	 * 保存文件
	 *
	 * @param content
	 *            文件的内容
	 * @param path
	 *            文件路径
	 * @throws IOException 保存失败
	 */
	public static void saveFile(String content, String path) throws IOException {

		if (content == null) {
			throw new IllegalArgumentException("保存文件的内容content不能为null！");
		}

		// getBytes with no argument encodes the text in the platform default charset.
		saveFile(content.getBytes(), path);

	}
	
	/*
	 * ObjectInputStream的安全反序列化
	 * 若不安全 InvalidClassException
	 */
	public static Object byteArr2Obj(byte[] bArr, final List<String> safeList) throws Exception {
		ByteArrayInputStream bis = null;
		ObjectInputStream ois = null;
		try {
			bis = new ByteArrayInputStream(bArr);
			// resolveClass is called for each class descriptor read from the stream, including
			// superclasses and the classes of nested fields, so each of them must be in safeList
			// under its exact binary name; any other class stops reading with
			// InvalidClassException before it is loaded.
			ois = new ObjectInputStream(bis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (safeList.contains(desc.getName())) {
						return super.resolveClass(desc);
					} else {
						throw new InvalidClassException("Unsafe deserialization", desc.getName());
					}
				}
			};
			return ois.readObject();
		} finally {
			closeInputStream(ois);
			closeInputStream(bis);
		}
	}

	/**
	 * 把对象序列化成为一个字节数组
	 * 
	 *
	 * @param obj
	 * @return
	 */
	public static byte[] toByteArray(Object obj) {
		byte[] bytes = null;
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		try {
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			// The flush pushes buffered block data into bos before its bytes are taken; without it
			// the array could come out incomplete.
			oos.flush();
			bytes = bos.toByteArray();
		} catch (Exception e) {
			// Any serialisation failure, such as a non-Serializable object in the graph, is logged
			// and rethrown as the unchecked IllegalStateException.
			Logger.error(FileUtils.class, e.getMessage(), e);
			throw new IllegalStateException("对象序列化异常：" + e.getMessage(), e);
		} finally {
			closeOutputStream(oos);
			closeOutputStream(bos);
		}
		return bytes;
	}
	
	public static String getConfigFilePath(String nchome){
		// A missing or empty cached value triggers the computation: the path is normalised, made
		// absolute against the working directory, and its bytes in the default charset go to
		// Md5ToolUtils.hexString, whose result is stored under the original nchome key.
		String md5code=configPathMap.get(nchome);
		if(StringUtils.isEmpty(md5code)){
			Path path = Paths.get(nchome).normalize();
			String absPath=path.toAbsolutePath().toString();
			md5code=new Md5ToolUtils().hexString(absPath.getBytes());
			configPathMap.put(nchome, md5code);
		}
		return md5code;
	}
	
	public static void copyFile(File sourceFile, File targetFile) throws Exception {

		BufferedInputStream inBuff = null;
		BufferedOutputStream outBuff = null;
		try {
			File pFile = targetFile.getParentFile();

			// Parent directories of the target are created when needed; an existing target file is
			// overwritten.
			if (pFile != null && !pFile.exists()) {
				pFile.mkdirs();
			}

			inBuff = new BufferedInputStream(new FileInputStream(sourceFile));
			outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));

			// Copies in 5120-byte chunks and writes only len bytes of each read, so the last
			// partial chunk carries no stale bytes.
			byte[] b = new byte[1024 * 5]; 
			int len;

			while ((len = inBuff.read(b)) != -1) { 
				outBuff.write(b, 0, len);
			}
			outBuff.flush();
		} finally {
			closeInputStream(inBuff);
			closeOutputStream(outBuff);
		}

	}

	public static void copyFolder(String oldPath, String newPath)
			throws Exception {
		// Creates newPath, then copies each regular file in oldPath and recurses into each
		// subdirectory; the target goes through createFile, while the source path is used as
		// given.
		File newFile = createFile(newPath);
		if (!newFile.exists()) {
			newFile.mkdirs();
		}

		File fromFile = new File(oldPath);
		String[] names = fromFile.list();
		File child = null;
		for (int i = 0; i < names.length; i++) {

			if (oldPath.endsWith(File.separator)) {
				child = new File(oldPath + names[i]);
			} else {
				child = new File(oldPath + File.separator + names[i]);
			}

			if (child.isFile()) {
				FileInputStream input = null;
				FileOutputStream output = null;
				try {
					input = new FileInputStream(child);
					output = new FileOutputStream(newPath
							+ File.separator + child.getName());
					byte[] b = new byte[1024 * 5]; 
					int len;
					while ((len = input.read(b)) != -1) {
						output.write(b, 0, len);
					}
					output.flush();
				} finally {
					closeOutputStream(output);
					closeInputStream(input);
				}
			}
			if (child.isDirectory()) {
				copyFolder(oldPath + File.separator + names[i], newPath + File.separator + names[i]);
			}
		}

	}
	
	/**
	 * 以新文件替换旧文件
	 *
	 * @return 替换失败时为false
	 */
	public static boolean replaceFile(String oldFilePath,String newFilePath){
		
		// Acts only when the new file exists; otherwise nothing changes and true is still
		// returned. The old file is deleted, the new one is copied to its path and then removed,
		// so only oldFilePath remains, and any exception in these steps is logged and gives false.
		File oldFile = createFile(oldFilePath);
		File newFile = createFile(newFilePath);
		if(newFile.exists()){	
			try {
				deleteFile(oldFile);
				copyFile(newFile, oldFile);
				deleteFile(newFile);
			} catch (Exception e) {
				Logger.error(FileUtils.class, e.getMessage(), e);
				return false;
			}
		}
		return true;
	}
	
	/*
	 * 获取全路径下的所有文件
	 */
	public static List<File> getAllFiles(File baseDir){
		// Collects regular files under baseDir recursively. When listFiles returns null or an
		// empty array, baseDir itself is added, so an empty directory or a plain file passed in
		// appears in the result.
		List<File> fileList=new ArrayList<File>();
		File[] fileArr=baseDir.listFiles();
		if(null != fileArr && fileArr.length>0){
			for (File file : fileArr) {
				if(file.isFile()){
					fileList.add(file);
				}
				if(file.isDirectory()){
					fileList.addAll(getAllFiles(file));
				}
			}
		}else{
			fileList.add(baseDir);
		}

		return fileList;
	}
}
