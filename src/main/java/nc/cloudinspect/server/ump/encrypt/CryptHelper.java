/*
 * Packs a patch zip into the patch-library format and unpacks it again. encryptFile writes the
 * 8-byte ASCII marker, then a fresh random 12-byte IV, then the AES/GCM ciphertext with its
 * 128-bit tag. decryptByte checks the marker, splits off the IV and decrypts the rest. Both go
 * through cipher, which derives the same 256-bit key from ConstantVO.SEED by SHA-256 on every
 * call, so a file written by encryptFile reads back through decryptByte as long as the seed is
 * unchanged.
 */
package nc.cloudinspect.server.ump.encrypt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nc.cloudinspect.server.ump.patchmng.util.FileUtil;
import nc.cloudinspect.server.vo.ConstantVO;

/**
 * 补丁库存放补丁的格式 ump_&lt;补丁主键&gt;.patch：标识头 + IV + AES/GCM(补丁zip)。
 * 密钥由固定种子导出，可逆；作用是让补丁库里的补丁不能被直接解压改动（GCM校验），不是保密手段。
 */
public class CryptHelper {

	private static final byte[] MAGIC = "UMPPATCH".getBytes(StandardCharsets.US_ASCII);

	private static final int IV_LEN = 12;

	public void encryptFile(String srcZip, String destDir) throws Exception {
		File src = new File(srcZip);
		// Only a trailing .zip is stripped, so abc.zip becomes ump_abc.patch in destDir.
		String patchpk = src.getName().replaceFirst("\\.zip$", "");
		byte[] iv = new byte[IV_LEN];
		new SecureRandom().nextBytes(iv);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(MAGIC);
		out.write(iv);
		out.write(cipher(Cipher.ENCRYPT_MODE, iv).doFinal(Files.readAllBytes(src.toPath())));
		FileUtil.writeContentByFile(destDir + File.separator + "ump_" + patchpk + ".patch", out.toByteArray());
	}

	public CryptVO decryptByte(byte[] data) throws Exception {
		int head = MAGIC.length + IV_LEN;
		if (data == null || data.length < head || !Arrays.equals(MAGIC, Arrays.copyOf(data, MAGIC.length))) {
			throw new Exception("不是补丁库格式的补丁文件");
		}
		CryptVO vo = new CryptVO();
		// The IV is bytes 8 to 19 and the ciphertext follows. doFinal throws if the GCM tag does
		// not match, so an altered file fails here instead of yielding bytes.
		vo.setFilebyte(cipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(data, MAGIC.length, head)).doFinal(data, head, data.length - head));
		return vo;
	}

	private static Cipher cipher(int mode, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(ConstantVO.SEED.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
