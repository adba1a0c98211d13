/*
 * Wraps one RenationVO with clientPubKey and nchome; the all-args constructor takes them in field
 * order.
 */
package nc.cloudinspect.server.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import nc.cloudinspect.server.ump.patchmng.backinfo.RenationVO;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RenationDto {
    private String clientPubKey;
    private String nchome;
    private RenationVO renationVO;
}
