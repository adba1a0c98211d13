/*
 * Wraps one RPatchVO with clientPubKey and nchome, using Lombok for accessors and both
 * constructors.
 */
package nc.cloudinspect.server.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import nc.cloudinspect.server.ump.vo.RPatchVO;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RPatchDto {
    private String clientPubKey;
    private String nchome;
    private RPatchVO rpatchVO;
}
