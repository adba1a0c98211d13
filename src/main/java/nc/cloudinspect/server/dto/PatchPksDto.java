/*
 * Carries clientPubKey, nchome, serverip and a list of patchpks strings, with Lombok accessors and
 * constructors.
 */
package nc.cloudinspect.server.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PatchPksDto {
    private String clientPubKey;
    private String nchome;
    private String serverip;
    private List<String> patchpks;
}
