/*
 * Holds one peer's settings as a Lombok data object that XStream maps to and from a peer XML
 * element. The http and https lists appear as repeated sibling elements, while ajp nests as one
 * child element.
 */
package nc.cloudinspect.server.ump.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

/**
 * Peer实体定义
 */
@Data
@XStreamAlias("peer")
public class PeerVO {
    /**
     * JAVA的安装路径
     */
    private String javaHome;

    /**
     * Peer名称
     */
    private String name;

    /**
     * JVM参数
     */
    private String jvmArgs;

    /**
     * 服务端口
     */
    private String servicePort;

    /**
     * Each entry is its own http element placed directly under peer, with no wrapping list
     * element.
     */
    @XStreamImplicit(itemFieldName = "http")
    private List<HttpVO> http;

    @XStreamImplicit(itemFieldName = "https")
    private List<HttpsVO> https;

    /**
     * A single field, so it maps to one nested ajp element.
     */
    private AjpVO ajp;

    /**
     * 启动参数
     */
    private String commandArgs;

    /**
     * 类搜索路径
     */
    private String classPath;

    /**
     * 是否主实例
     */
    private boolean master = true;

    /**
     * 是否采用单机模式
     */
    private boolean single = true;

    /**
     * Keystore文件采用的路径
     */
    private String keystoreFile;

    private String keystorePass;

    /**
     * 是否启用AIO模式
     */
    private String enableAio;
}
