/*
 * Reads the product's service node layout from prop.xml and rewrites every node address to an IP
 * before returning the domain. The scanner config supplies the product home where prop.xml
 * normally lives. A propSource setting of "1" in the UMP settings file switches to a copy under
 * the UMP home instead. For a cluster domain the manager and peer HTTP entries are resolved; for a
 * standalone domain, the server entries. All errors are wrapped in one exception whose message is
 * prefixed with the parse failure text.
 */
package nc.cloudinspect.server.ump.parser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.server.config.ConfigureParserUtils;
import nc.cloudinspect.server.ump.vo.DomainVO;
import nc.cloudinspect.server.ump.vo.HttpVO;
import nc.cloudinspect.server.ump.vo.MgrVO;
import nc.cloudinspect.server.ump.vo.PeerVO;
import nc.cloudinspect.server.ump.vo.PropServerVO;
import nc.cloudinspect.server.ump.vo.RootVO;
import nc.cloudinspect.server.ump.vo.ScannerVO;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.PropertiesUtils;
import nc.cloudinspect.server.utils.StringUtils;
import nc.cloudinspect.server.vo.ConstantVO;

public class LoaderNcPropConfig {

	/**
	 * 该方法解析集群配置文件prop.xml。
	 * 此处：可以通过在settings.properties中，增加propSource参数 
	 * 	  读取ump目录下自定义的配置文件
	 * 
	 * @return DomainVO : 解析后的域信息，节点地址已解析为IP。
	 */
	public static DomainVO loaderNcPropDomain(String nchome, String umphome)
			throws Exception {
		DomainVO domain = null;		
		String configFilePath=FileUtils.getConfigFilePath(nchome);
		try {
			// The returned scanner has its nchome set to the nchome passed in, so the default
			// prop_file_path below is built on that directory.
			ScannerVO scanner= LoaderScanner.loadScannerInfo(nchome,umphome,configFilePath);
			
			String propSource = PropertiesUtils.getValueByKey(umphome + ConstantVO.SETTING_PROP, "propSource");
			String prop_file_path = scanner.getNchome() + ConstantVO.PROP_FILE_PATH;
			// The setting is trimmed, so " 1 " also selects the UMP-home copy. Any other value, or
			// a missing key, keeps the product-home path.
			if(propSource != null && "1".equals(propSource.trim())){
				prop_file_path = umphome + ConstantVO.PROP_FILE_PATH;
				Logger.debug(configFilePath, LoaderNcPropConfig.class, "根据配置文件settings.properties中的参数propSource读取自定义的产品服务节点配置文件【"+prop_file_path+"】信息。");
			}
			File propFile = FileUtils.createFile(prop_file_path);
			if (!propFile.exists()) {
				throw new Exception("自定义的产品服务节点配置文件【" + prop_file_path + "】不存在！");
			}	
			
			RootVO clusterconf = new ConfigureParserUtils(prop_file_path)
					.LoadBeanFromXml(RootVO.class, null);
			domain = clusterconf.getDomain();
			// A non-null cluster element selects the cluster branch, and the server element is
			// then not consulted.
			if (domain.getCluster() != null) {
				Logger.debug(configFilePath, LoaderNcPropConfig.class, "loader "
						+ prop_file_path + ", and  checked current nc environment is clutser ");
				MgrVO mgr = domain.getCluster().getMgr();
				List<HttpVO> https = new ArrayList<HttpVO>();
				// A missing manager is tolerated and only its nodes are skipped, whereas a cluster
				// with no peers is an error.
				if (mgr != null) {
					// 获取主节点
					https = mgr.getHttp();
					if(https!=null&&https.size()>0){
						for (HttpVO http : https) {
							dealIp(configFilePath,http,"");
							Logger.debug(configFilePath, LoaderNcPropConfig.class, "nc environment's master node IP:"
									+ http.getAddress() + " PORT:"+ http.getPort());
						}
					}
				}				
				// 获取应用子节点
				Logger.debug(configFilePath, LoaderNcPropConfig.class, "children's node information ：");
				// The counter runs across all peers, not per peer. Two peers with 2 and 1 HTTP
				// entries are labelled child1, child2 and child3.
				int i = 1;
				List<PeerVO> peers = domain.getCluster().getPeers();
				if (peers != null && peers.size() > 0) {		
					for (PeerVO peer: peers){
						https = peer.getHttp();
						if(https!=null&&https.size()>0){
							for (HttpVO http : https) {
								dealIp(configFilePath,http,"child"+i++);			
							}
						}
					}
				} else {
					throw new Exception("集群配置未发现应用节点信息，请检查配置文件"+prop_file_path);
				}
			} else {
				Logger.debug(configFilePath, LoaderNcPropConfig.class, "loader "
						+ prop_file_path + ",and  checked current nc environment isn't clutser");
				// A standalone domain without a server element throws. A server with no HTTP
				// entries is accepted and nothing is resolved.
				PropServerVO server = domain.getServer();
				if (server != null) {
					List<HttpVO> https = server.getHttp();
					if(https!=null&&https.size()>0){
						for (HttpVO http : https) {
							dealIp(configFilePath,http,"");
						}
					}					
				} else {
					throw new Exception("单机配置未发现应用节点信息，请检查配置文件"+prop_file_path);
				}
			}
		} catch (Exception e) {
			String msg = "解析集群配置文件prop.xml出错：" + e.getMessage();
			Logger.debug(configFilePath, LoaderNcPropConfig.class, msg, e);			
			throw new Exception(msg, e);
		}
		return domain;
	}
	
	/**
	 * Changes the HttpVO in place. An empty or blank address becomes this host's IP, a value that
	 * fails the IP check is resolved as a host name, and a valid IP is kept. msg only prefixes the
	 * debug line.
	 */
	private static void dealIp(String configFilePath, HttpVO http, String msg) throws Exception {						
        String address=http.getAddress();
        if(StringUtils.isEmpty(address)||StringUtils.isBlank(address)){
        	address=LocalHostIp.getInstance().getLocalhostIP();        	        	
        }else if(!StringUtils.checkIP(address)){
        	address=StringUtils.getIpByHostName(address);
        }
        http.setAddress(address);
        Logger.debug(configFilePath, LoaderNcPropConfig.class, msg+" 'IP:"+address+" PORT:" + http.getPort());			
	}
}
