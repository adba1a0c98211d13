/*
 * Serializable holder of a list of Md5VO entries, with Lombok-generated accessors and
 * constructors. The list is null after the no-argument constructor.
 */
package nc.cloudinspect.server.ump.patchmng.backinfo;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 备份快照校验码管理：每个补丁备份描述文件的md5
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Md5Manager implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Md5VO> md5VOs;
}
