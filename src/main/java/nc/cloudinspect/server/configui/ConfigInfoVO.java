package nc.cloudinspect.server.configui;

import java.util.Map;

import lombok.Data;

/**
 * <p>
 * @Description: 配置VO
 */
@Data
public class ConfigInfoVO {
    private String servicePort;
    private Map<String,HomeConfigInfoVO> homeConfigMap;
}
