/*
 * Serializable record of one node's address, port, protocol and status; ismaster starts false, and
 * port is held as a string.
 */
package nc.cloudinspect.server.ump.vo;

import java.io.Serializable;

import lombok.Data;

@Data
public class NodeInfo implements Serializable {

    private static final long serialVersionUID = 5822226269760042646L;
    private String ip;
    private String port;
    private boolean ismaster = false;
    private int status;
    private String protocol;
    private String openip;
}
