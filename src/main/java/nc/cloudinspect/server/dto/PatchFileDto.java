/*
 * Bundles clientPubKey, nchome, patchpk, a PatchFileVO, a PatchRecordVO and delfiles strings in
 * one Lombok data object.
 */
package nc.cloudinspect.server.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import nc.cloudinspect.server.ump.vo.PatchFileVO;
import nc.cloudinspect.server.ump.vo.PatchRecordVO;

/**
 * The all-args constructor takes its six arguments in field order, so reordering fields changes
 * its signature.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PatchFileDto {
    private String clientPubKey;
    private String nchome;
    private String patchpk;
    private PatchFileVO patchFileVO;
    private PatchRecordVO record;
    private List<String> delfiles;

}
