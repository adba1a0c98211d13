package nc.cloudinspect.server.configui;

import lombok.Data;

/**
 * <p>
 * @Description: 产品地址 VO
 */
@Data
public class HomeConfigInfoVO {
    private String homeDir;
    private String configDir;
    /**
     * Flags are held as strings, not booleans.
     */
    private String isMain;
    private String isProd;
    private String propSource;
}
