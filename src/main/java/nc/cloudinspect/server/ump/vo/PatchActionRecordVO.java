/*
 * Serializable record of one action on a patch: the server number, patch pk, MAC value, action
 * type and time, plus ten spare string fields; Lombok @Data generates the accessors, equals,
 * hashCode and toString.
 */
package nc.cloudinspect.server.ump.vo;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class PatchActionRecordVO implements Serializable {
    private static final long serialVersionUID = 1L;
    // 服务器编号
    private String servicenum;
    // 补丁pk
    private String patchpk;
    // mac值
    private String mac;
    // 动作类型
    private String actiontype;
    // 动作时间
    private Date actiontime;

    /** 预留字段用于拓展使用*/
    private String dummy1;
    private String dummy2;
    private String dummy3;
    private String dummy4;
    private String dummy5;
    private String dummy6;
    private String dummy7;
    private String dummy8;
    private String dummy9;
    private String dummy10;
}
