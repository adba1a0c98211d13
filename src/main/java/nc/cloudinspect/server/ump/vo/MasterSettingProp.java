/*
 * Serializable bean with Lombok accessors holding two string settings; needConflictDetect is kept
 * as text rather than a boolean.
 */
package nc.cloudinspect.server.ump.vo;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class MasterSettingProp implements Serializable {
	private static final long serialVersionUID = 1L;

	private String propSource;

	private String needConflictDetect;
}
