/*
 * Describes one patch file record that serializes and sorts by indexNum from highest to lowest.
 */
package nc.cloudinspect.server.ump.vo;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 补丁文件信息
 */
@Data
public class RPatchVO implements Serializable, Comparable<RPatchVO> {

    private static final long serialVersionUID = 1L;

    /**
     * 补丁主键
     */
    private String patchpk;

    /**
     * 补丁名称
     */
    private String patchName;

    /**
     * 序号
     */
    private int indexNum;

    /**
     * 适用服务编码
     */
    private String servicenum;

    /**
     * 操作时间
     */
    private Date operatetime;

    @Override
    public int compareTo(RPatchVO o) {
        // Only indexNum is compared. For indexes 3 and 7, comparing 3 with 7 returns 1, so a sort
        // yields 7 then 3. Patches with the same index compare as 0.
        if (this.indexNum > o.indexNum) {
            return -1;
        }
        if (this.indexNum < o.indexNum) {
            return 1;
        }
        return 0;
    }
}
