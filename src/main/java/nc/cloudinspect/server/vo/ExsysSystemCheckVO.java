/*
 * Lombok data holder for environment check results, with no logic of its own. Fields cover the
 * JVM, system, concurrency, hardware, network and NC information. Underscored names give accessors
 * such as getJdk_vendor.
 */
package nc.cloudinspect.server.vo;

import java.util.Map;

import lombok.Data;

@Data
public class ExsysSystemCheckVO {
    private String vendorName;
    private String versions;
    private String arch;
    // Java虚拟机供应商
    private String jdk_vendor;
    // Java虚拟机版本
    private String jdk_version;
    // Java编号版本
    private String jdk_number;

    // 系统信息
    // cpu主频、cpu型号
    private String cpu_combineds;
    // 内存大小、内存读写速度
    private String mem_combineds;
    // 磁盘容量、文件系统的类型、I/O读写速度
    private String file_combineds;

    // 并发检测
    private int cpuNumber;
    /**
     * Memory size is text, unlike cpuNumber, so any unit travels inside the string.
     */
    private String mem_size;
    private String fileTotal;

    // 硬件信息
    private String system_product;
    private String system_marking;

    // 网络检测
    private String bandwidth_requirement;
    private String response_time;
    private String packet_lose_rate;

    // NC信息
    private String nc_version;
    private String homedir;

    // NC产品相关参数
    private Map<String, Object> parameter_NC;
}
