/*
 * Holds the plaintext bytes that CryptHelper.decryptByte recovers from a patch file.
 */
package nc.cloudinspect.server.ump.encrypt;

import lombok.Getter;
import lombok.Setter;

/**
 * 解开的补丁文件
 */
@Getter
@Setter
public class CryptVO {

	private byte[] filebyte;
}
