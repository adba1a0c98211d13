/*
 * Carries the backup sequence number that a patch received in the backup index.
 */
package nc.cloudinspect.server.ump.patchmng.backinfo;

import lombok.Getter;
import lombok.Setter;

/**
 * 备份结果：补丁在索引中的备份序号
 */
@Getter
@Setter
public class BackInfoVO {

	private int indexNum;
}
