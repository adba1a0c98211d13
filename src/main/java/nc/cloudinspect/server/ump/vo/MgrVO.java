/*
 * Maps an mgr XML element describing a server process: Java home, JVM and command arguments, class
 * path, ports, keystore and connectors.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

@XStreamAlias("mgr")
@Data
public class MgrVO {
    private String javaHome;

    private String name;

    private String jvmArgs;

    private String servicePort;

    /**
     * Repeated http and https children are gathered into these lists without wrapper elements.
     */
    @XStreamImplicit(itemFieldName = "http")
    private List<HttpVO> http;

    @XStreamImplicit(itemFieldName = "https")
    private List<HttpsVO> https;

    private AjpVO ajp;

    private String commandArgs;

    private String classPath;

    /**
     * An instance made with new starts with master and single both true.
     */
    private boolean master = true;

    private boolean single = true;

    private String keystoreFile;

    private String keystorePass;

    private String enableAio;

}
