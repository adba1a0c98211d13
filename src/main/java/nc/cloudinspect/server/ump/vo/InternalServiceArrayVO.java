/*
 * Holds one internal service entry that XStream maps to an internalServiceArray element. Lombok
 * generates its accessors, equals, hashCode and toString.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;
import lombok.NoArgsConstructor;

@XStreamAlias("internalServiceArray")
@Data
@NoArgsConstructor
public class InternalServiceArrayVO {

    /**
     * 服务名
     */
    private String name;

    /**
     * 服务类名
     */
    private String serviceClassName;

    /**
     * 访问权限
     */
    private String accessDemandRight;

    /**
     * 是否启动该服务
     */
    private boolean startService;

    /**
     * 是否是关键服务
     */
    private boolean keyService;

    /**
     * 服务配置项
     */
    private String serviceOptions;

    /**
     * Sets all six fields in one call. Lombok's no-argument constructor stays beside it, so an
     * instance can also be made empty and filled through setters.
     */
    public InternalServiceArrayVO(String name, String serviceClassName, String accessDemandRight, boolean startService, boolean keyService, String serviceOptions) {
        this.name = name;
        this.serviceClassName = serviceClassName;
        this.accessDemandRight = accessDemandRight;
        // startService and keyService are primitive booleans, so an instance made empty holds
        // false for both, never null.
        this.startService = startService;
        this.keyService = keyService;
        this.serviceOptions = serviceOptions;
    }
}
