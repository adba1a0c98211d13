/*
 * Wraps one PatchRecordVO with clientPubKey and nchome; Lombok builds accessors, equals, hashCode,
 * toString and both constructors.
 */
package nc.cloudinspect.server.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PatchRecordDto {
    private String clientPubKey;
    private String nchome;
    private PatchRecordVO patchRecordVO;
}
