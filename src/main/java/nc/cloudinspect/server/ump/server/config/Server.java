/*
 * XStream root bean for the server element, holding nested master and service sections plus string
 * flags; Lombok generates the accessors.
 */
package nc.cloudinspect.server.ump.server.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

@Data
@XStreamAlias("server")
public class Server {
    private Master master;

    private Service service;

    private String checkServer;
    private String rmiDataTransport;
    private String lang;
    private String ismaster;
    private String isprod;

}
