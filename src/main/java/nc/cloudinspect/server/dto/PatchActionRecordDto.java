/*
 * Pairs clientPubKey and nchome with one PatchActionRecordVO; Lombok generates accessors, equals,
 * hashCode, toString and both constructors.
 */
package nc.cloudinspect.server.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import nc.cloudinspect.server.ump.vo.PatchActionRecordVO;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PatchActionRecordDto {
    private String clientPubKey;
    private String nchome;
    private PatchActionRecordVO patchActionRecordVO;
}
