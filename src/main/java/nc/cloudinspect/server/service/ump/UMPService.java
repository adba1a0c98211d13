/*
 * Sets up and queries the per-installation configuration repository for an nchome directory, and
 * answers questions about its environment: production or main node, cluster layout, product
 * version and whether the server and agent IPs are local. A shared XML map file
 * (ConstantVO.CONFIG_FILE_MAP) links each nchome to its config directory. initUMPRepo writes that
 * map, copyToLogMap mirrors it into a properties file, and getServerConfigs and checkConfigExists
 * read it back. Most other queries turn nchome into a repository path with ConstantVO.UMPREPO plus
 * FileUtils.getConfigFilePath, then parse the server config, setting file or domain config found
 * there. Cluster node lists from getClusterNodesInfo feed the parallel start check, the port
 * checks, vertical-cluster detection and config export, each comparing node IPs with the local
 * network-card IPs.
 */
package nc.cloudinspect.server.service.ump;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.filter.CompareMethodImpl;
import nc.cloudinspect.server.ump.nodeinfo.CheckNCIsStart;
import nc.cloudinspect.server.ump.parser.LoaderMachines;
import nc.cloudinspect.server.ump.parser.LoaderNCModules;
import nc.cloudinspect.server.ump.parser.LoaderNcPropConfig;
import nc.cloudinspect.server.ump.parser.LocalHostIp;
import nc.cloudinspect.server.ump.parser.QueryMultyNetworkCardIp;
import nc.cloudinspect.server.ump.server.config.ConfigureParserUtils;
import nc.cloudinspect.server.ump.server.config.IXMLOperatorCallback;
import nc.cloudinspect.server.ump.server.config.Server;
import nc.cloudinspect.server.ump.vo.DomainVO;
import nc.cloudinspect.server.ump.vo.HttpVO;
import nc.cloudinspect.server.ump.vo.IPvo;
import nc.cloudinspect.server.ump.vo.InstallRecordVO;
import nc.cloudinspect.server.ump.vo.InstalledModuleVO;
import nc.cloudinspect.server.ump.vo.MachineVO;
import nc.cloudinspect.server.ump.vo.MachinesVO;
import nc.cloudinspect.server.ump.vo.MasterSettingProp;
import nc.cloudinspect.server.ump.vo.MgrVO;
import nc.cloudinspect.server.ump.vo.NodeInfo;
import nc.cloudinspect.server.ump.vo.PeerVO;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.PropertiesUtils;
import nc.cloudinspect.server.utils.StringUtils;
import nc.cloudinspect.server.utils.ThreadUtils;
import nc.cloudinspect.server.vo.ConstantVO;
import nc.cloudinspect.server.vo.DirMapVO;
import nc.cloudinspect.server.vo.DirMapsVO;

import org.ini4j.Wini;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Registered as a Spring bean that holds no fields, so everything it shares between calls lives in
 * the files it reads and writes.
 */
@Service
public class UMPService {
	
	/**
	 * 初始化配置文件仓库
	 */
	public void initUMPRepo(final String nchome, final String umpdir) throws Exception {
		
		// An existing umpdir is treated as already populated: only its nchome mapping is refreshed
		// and the method returns. A missing one is created and filled by the copy steps below.
		File umpFile = FileUtils.createFile(umpdir);
		if (!umpFile.exists()) {
			umpFile.mkdirs();
		} else {
			try {
				// The map file is seeded from its template the first time, so the parser below
				// always has a file to load.
				File mapFile = FileUtils.createFile(ConstantVO.CONFIG_FILE_MAP);
				if (!mapFile.exists()) {
					FileUtils.copyFile(new File(ConstantVO.CONFIG_FILE_MAP_T), new File(ConstantVO.CONFIG_FILE_MAP));
				}

				ConfigureParserUtils configureParserUtils = new ConfigureParserUtils(ConstantVO.CONFIG_FILE_MAP);
				final DirMapsVO oldMaps = configureParserUtils.LoadBeanFromXml(DirMapsVO.class, null);

				// The callback's result is written back to the map file; its argument is
				// overwritten with the list built from oldMaps, which was loaded just before.
				configureParserUtils.updateOrDeleteXML(new IXMLOperatorCallback<DirMapsVO>() {
					@Override
					public void xmlOperatorCallback(DirMapsVO dirMaps) throws Exception {

						List<DirMapVO> dirMapList = oldMaps.getDirmap();
						if (dirMapList == null) {
							dirMapList = new ArrayList<DirMapVO>();
						}

						// Only the first entry with the same nchome gets the new config path. If
						// none matches, one entry is appended, so repeated calls for one nchome do
						// not add duplicates.
						boolean findFlag = false;
						for (DirMapVO oldMap : dirMapList) {

							if (StringUtils.equals(nchome, oldMap.getNchome())) {
								oldMap.setConfigpath(umpdir);
								findFlag = true;
								break;
							}
						}

						if (!findFlag) {
							DirMapVO dirMap = new DirMapVO();
							dirMap.setNchome(nchome);
							dirMap.setConfigpath(umpdir);
							dirMapList.add(dirMap);
						}

						dirMaps.setDirmap(dirMapList);
					}
				}, DirMapsVO.class, null);
				
				// The log map is rebuilt after every map change so the two files stay in step.
				copyToLogMap();
			} catch (Exception e) {
				// On this path, failures in map maintenance are only logged; the caller still
				// returns normally.
				Logger.error(FileUtils.getConfigFilePath(nchome), getClass(), e.getMessage(), e);
			}
			return;
		}

		
		// Each source file is looked up first in the old repository under nchome, then in the
		// bundled initial config.
		String umpold = nchome + ConstantVO.UMPOLD;
		
		String initConfigPath = ConstantVO.INIT_CONFIG_PATH;

		// The property file has a third choice: the old repository, then the copy under nchome
		// itself, then the initial config.
		File propSrc = FileUtils.createFile(umpold + File.separator + ConstantVO.CONFIG_PATH + ConstantVO.PROP_FILE_PATH);
		if (!propSrc.exists()) {
			propSrc = FileUtils.createFile(nchome + ConstantVO.PROP_FILE_PATH);
			if(!propSrc.exists()) {
				propSrc = FileUtils.createFile(initConfigPath + ConstantVO.PROP_FILE_PATH);
			}
		}

		File cccSrc = FileUtils.createFile(umpold + File.separator + ConstantVO.CONFIG_PATH + ConstantVO.CLUSTER_CONFLICT_CONFIG);
		if (!cccSrc.exists()) {
			cccSrc = FileUtils.createFile(initConfigPath + ConstantVO.CLUSTER_CONFLICT_CONFIG);
		}

		// The conflict-exclude file has no per-installation copy and always comes from the initial
		// config.
		File cccExSrc = FileUtils.createFile(ConstantVO.INIT_CONFIG_PATH + ConstantVO.CLUSTER_CONFLICT_EXCLUDE);

		File mmapSrc = FileUtils.createFile(umpold + File.separator + ConstantVO.CONFIG_PATH + ConstantVO.MACHNIE_MAP);
		if (!mmapSrc.exists()) {
			mmapSrc = FileUtils.createFile(initConfigPath + ConstantVO.MACHNIE_MAP);
		}

		File pffSrc = FileUtils.createFile(umpold + File.separator + ConstantVO.CONFIG_PATH + ConstantVO.PATCH_FILE_FILTER);
		if (!pffSrc.exists()) {
			pffSrc = FileUtils.createFile(initConfigPath + ConstantVO.PATCH_FILE_FILTER);
		}

		File scanSrc = FileUtils.createFile(umpold + File.separator + ConstantVO.CONFIG_PATH + ConstantVO.SCANNER_CONFIG);
		if (!scanSrc.exists()) {
			scanSrc = FileUtils.createFile(initConfigPath + ConstantVO.SCANNER_CONFIG);
		}

		File serverSrc = FileUtils.createFile(umpold + File.separator + ConstantVO.CONFIG_PATH + ConstantVO.SERVER_CONFIG);
		if (!serverSrc.exists()) {
			serverSrc = FileUtils.createFile(initConfigPath + ConstantVO.SERVER_CONFIG);
		}

		File setSrc = FileUtils.createFile(umpold + File.separator + ConstantVO.CONFIG_PATH + ConstantVO.SETTING_PROP);
		if (!setSrc.exists()) {
			setSrc = FileUtils.createFile(initConfigPath + ConstantVO.SETTING_PROP);
		}

		try {
			FileUtils.copyFile(propSrc, new File(umpdir + ConstantVO.PROP_FILE_PATH));
			FileUtils.copyFile(cccSrc, new File(umpdir + ConstantVO.CLUSTER_CONFLICT_CONFIG));
			FileUtils.copyFile(cccExSrc, new File(umpdir + ConstantVO.CLUSTER_CONFLICT_EXCLUDE));
			FileUtils.copyFile(mmapSrc, new File(umpdir + ConstantVO.MACHNIE_MAP));
			FileUtils.copyFile(pffSrc, new File(umpdir + ConstantVO.PATCH_FILE_FILTER));
			FileUtils.copyFile(scanSrc, new File(umpdir + ConstantVO.SCANNER_CONFIG));
			FileUtils.copyFile(serverSrc, new File(umpdir + ConstantVO.SERVER_CONFIG));
			FileUtils.copyFile(setSrc, new File(umpdir + ConstantVO.SETTING_PROP));

			// These two files are seeded into the old repository under nchome, not into umpdir,
			// and only when absent, so existing copies are kept.
			File renationFile = FileUtils.createFile(umpold + ConstantVO.LIB_PATH + ConstantVO.RENATION_XML);
			if (!renationFile.exists()) {
				FileUtils.copyFile(new File(initConfigPath + ConstantVO.RENATION_XML), renationFile);
			}

			File dbFile = FileUtils.createFile(umpold + ConstantVO.DBFILE);
			if (!dbFile.exists()) {
				FileUtils.copyFile(new File(initConfigPath + ConstantVO.DBFILE), dbFile);
			}
		} catch (Exception e) {
			// Any copy failure makes FileUtils clean up umpdir before the error is rethrown, so a
			// later call that finds the directory gone takes this full-copy path again.
			FileUtils.rebuildDir(umpdir);
			FileUtils.deleteFile(umpdir);

			throw e;
		}
		// Same mapping registration as the existing-directory branch, run only after all copies
		// succeeded.
		try {
			File mapFile = FileUtils.createFile(ConstantVO.CONFIG_FILE_MAP);
			if (!mapFile.exists()) {
				FileUtils.copyFile(new File(ConstantVO.CONFIG_FILE_MAP_T), new File(ConstantVO.CONFIG_FILE_MAP));
			}

			ConfigureParserUtils configureParserUtils = new ConfigureParserUtils(ConstantVO.CONFIG_FILE_MAP);
			final DirMapsVO oldMaps = configureParserUtils.LoadBeanFromXml(DirMapsVO.class, null);

			configureParserUtils.updateOrDeleteXML(new IXMLOperatorCallback<DirMapsVO>() {
				@Override
				public void xmlOperatorCallback(DirMapsVO dirMaps) throws Exception {

					List<DirMapVO> dirMapList = oldMaps.getDirmap();
					if (dirMapList == null) {
						dirMapList = new ArrayList<DirMapVO>();
					}

					boolean findFlag = false;
					for (DirMapVO oldMap : dirMapList) {

						if (StringUtils.equals(nchome, oldMap.getNchome())) {
							oldMap.setConfigpath(umpdir);
							findFlag = true;
							break;
						}
					}

					if (!findFlag) {
						DirMapVO dirMap = new DirMapVO();
						dirMap.setNchome(nchome);
						dirMap.setConfigpath(umpdir);
						dirMapList.add(dirMap);
					}

					dirMaps.setDirmap(dirMapList);
				}
			}, DirMapsVO.class, null);
			copyToLogMap();
		} catch (Exception e) {
			Logger.error(FileUtils.getConfigFilePath(nchome), getClass(), e.getMessage(), e);
		}
	}

	/**
	 * Rewrites a properties file of one "key=nchome" line per map entry, where each key is
	 * StringUtils.substring(configPath, 8). Nothing is written when the map file is missing or has
	 * no entries, and errors are logged, not thrown.
	 */
	public void copyToLogMap() {
		File mapFile = FileUtils.createFile(ConstantVO.CONFIG_FILE_MAP);
		if(mapFile.exists()) {
			// Relative path, so it resolves against the process working directory.
			String filePath = "logs" + File.separator + "LogDirMap.properties";
			ConfigureParserUtils configureParserUtils = new ConfigureParserUtils(ConstantVO.CONFIG_FILE_MAP);
			try {
				DirMapsVO dirMaps = configureParserUtils.LoadBeanFromXml(DirMapsVO.class, null);
				if(dirMaps != null) {
					List<DirMapVO> dirMapList = dirMaps.getDirmap();
					if(dirMapList != null && dirMapList.size() > 0) {
						StringBuffer sb = new StringBuffer();
						for(DirMapVO dirMap : dirMapList) {
							String configPath = dirMap.getConfigpath();
							String nchome = dirMap.getNchome();
							sb.append(StringUtils.substring(configPath, 8));
							sb.append("=");
							sb.append(nchome);
							sb.append("\n");
						}
						FileUtils.saveFile(sb.toString(), filePath);
					}
				}
			} catch (Exception e) {
				Logger.error(getClass(), e.getMessage(), e);
			}
		}
	}
	
	/**
	 * 判断配置的环境是否是生产环境，未配置时使用客户端传入的值
	 * 
	 * @param nchome
	 * @param isPClient
	 * @return
	 * @throws Exception
	 */
	public boolean isProduct(final String nchome, final boolean isPClient) throws Exception {

		// Reads isprod from the installation's server config. A stored value gives true only when
		// it is exactly "true"; a missing attribute takes the client's value and persists it. A
		// server config that loads as null gives false.
		boolean isP = false;
		String serverConfigPath = ConstantVO.UMPREPO + FileUtils.getConfigFilePath(nchome) + ConstantVO.SERVER_CONFIG;

		try {

			ConfigureParserUtils confUtils = new ConfigureParserUtils(serverConfigPath);
			Server server = confUtils.LoadBeanFromXml(Server.class, null);
			if (server != null) {
				String isprod = server.getIsprod();
				if (isprod != null) {
					if ("true".equals(isprod)) {
						isP = true;
					}
				} else {
					// The client value is written back lowercased, so later calls read the stored
					// flag instead of trusting the client again.
					isP = isPClient;
					try {
						confUtils.updateOrDeleteXML(new IXMLOperatorCallback<Server>() {
							@Override
							public void xmlOperatorCallback(Server operatorXmlData) throws Exception {
								operatorXmlData.setIsprod(Boolean.toString(isPClient).toLowerCase());
							}
						}, Server.class, null);
					} catch (Exception e) {

						// A failed write-back is only logged; the client value is still returned.
						Logger.error(FileUtils.getConfigFilePath(nchome), getClass(), "配置是否生产环境参数失败：" + e.getMessage(), e);
					}
				}
			}

		} catch (Exception e) {
			Logger.error(FileUtils.getConfigFilePath(nchome), getClass(),
					"获取【" + serverConfigPath + "】中是否生产环境参数失败：" + e.getMessage(), e);
			// Failing to load the server config is logged and rethrown to the caller.
			throw e;
		}

		return isP;
	}

	/**
	 * 判断配置的环境是否是主节点，未配置时使用客户端传入的值
	 * 
	 * @param nchome
	 * @param isMClient
	 * @return
	 * @throws Exception
	 */
	public boolean isMainServer(final String nchome, final boolean isMClient) throws Exception {

		// Same rules as isProduct, applied to the ismaster attribute: exactly "true" gives true, a
		// missing value adopts isMClient and is saved, and null config gives false.
		boolean isM = false;
		String serverConfigPath = ConstantVO.UMPREPO + FileUtils.getConfigFilePath(nchome) + ConstantVO.SERVER_CONFIG;

		try {

			final ConfigureParserUtils confUtils = new ConfigureParserUtils(serverConfigPath);
			Server server = confUtils.LoadBeanFromXml(Server.class, null);
			if (server != null) {
				String ismaster = server.getIsmaster();
				if (ismaster != null) {
					if ("true".equals(ismaster)) {
						isM = true;
					}
				} else {
					isM = isMClient;
					try {
						confUtils.updateOrDeleteXML(new IXMLOperatorCallback<Server>() {
							@Override
							public void xmlOperatorCallback(Server operatorXmlData) throws Exception {
								operatorXmlData.setIsmaster(Boolean.toString(isMClient).toLowerCase());
							}
						}, Server.class, null);
					} catch (Exception e) {

						Logger.error(FileUtils.getConfigFilePath(nchome), getClass(), "配置主节点参数失败：" + e.getMessage(), e);
					}
				}
			}

		} catch (Exception e) {
			Logger.error(FileUtils.getConfigFilePath(nchome), getClass(),
					"获取【" + serverConfigPath + "】中是否主节点参数失败：" + e.getMessage(), e);
			throw e;
		}

		return isM;
	}
	
	/**
	 * 判断本机NC管理器和agent是否在本机
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean isSameMachine(String nchome, String ncServerIP, String agentIP) throws Exception {
		
		// 如果本机多网卡本身就允许在某一个网卡上支持NC服务器IP和代理服务器IP，则直接返回true
		List<String> ips = QueryMultyNetworkCardIp.queryLocalNetworkcardIp();
		// When both IPs belong to this host's network cards, the machine map is not read at all.
		if(ips.contains(ncServerIP) && ips.contains(agentIP)) {
			return true;
		}
		
		String configFilePath = FileUtils.getConfigFilePath(nchome);
		try {
			// A missing machine map means no mapping can join the two IPs, so the answer is false.
			MachinesVO machines = LoaderMachines.loadMachines(configFilePath);
			if (machines == null) {
				return false;
			}
			List<MachineVO> mvos = machines.getMachine();
			if (mvos != null && mvos.size() > 0) {
				for (MachineVO vo : mvos) {
					// True as soon as one machine entry lists both IPs; IPs spread across
					// different entries do not count.
					boolean flag = isContaint(vo.getIp(), ncServerIP, agentIP);
					if (flag) {
						return flag;
					}
				}
			}
		} catch (Exception e) {
			Logger.error(configFilePath, getClass(), "加载IP映射关系异常：" + e.getMessage(), e);
			throw e;
		}

		return false;
	}

	/**
	 * @param ipList
	 * @param ncServerIP
	 * @param agentIP
	 * @return
	 */
	private boolean isContaint(List<IPvo> ipList, String ncServerIP, String agentIP) {

		boolean falg = false;
		boolean ncipContain = false;
		boolean agentipContain = false;
		if (ipList != null && ipList.size() > 0) {
			for (IPvo ipvo : ipList) {

				String value = ipvo.getValue();
				if(!StringUtils.isNullOrEmpty(value)) {
					value = value.trim();
					if (StringUtils.equals(value, ncServerIP)) {
						ncipContain = true;
					}
					if (StringUtils.equals(value, agentIP)) {
						agentipContain = true;
					}
				}
			}
			if (ncipContain && agentipContain) {
				falg = true;
			}
		}
		return falg;
	}
	
	/**
	 * 获取配置目录下所有的模块信息
	 *
	 * @param nchome
	 * @return
	 * @throws Exception
	 */
	public List<InstalledModuleVO> getAllModules(String nchome) throws Exception {
		
		// Returns the module list straight from the installation record loaded for nchome.
		InstallRecordVO install = LoaderNCModules.loadNCModules(nchome);
		return install.getModules();
	}

	/**
	 * 获取所有模块信息(JSON数组的格式)
	 *
	 * @param nchome
	 * @return
	 * @throws Exception
	 */
	public String getAllModulesArray(String nchome) throws Exception {

		// Builds the JSON array text by hand so that a module whose serialization throws can be
		// left out instead of failing the whole call.
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		
		InstallRecordVO install = LoaderNCModules.loadNCModules(nchome);
		List<InstalledModuleVO> modules = install.getModules();
		
		List<String> stringList = new ArrayList<>();
		for(InstalledModuleVO module : modules) {
			try {
				stringList.add(JSONObject.toJSONString(module));
			} catch (Exception e) {
				Logger.error(getClass(), e.getMessage());
				
				// The failing module's fields, patch versions and predecessor versions are logged
				// field by field, and the array is returned without it.
				String moduleinfo = "module ======== \n" + module.getCode() + "\n" + module.getName() + "\n" + module.getVersion()
						 + "\n" + module.getModuledir() + "\n" + module.getLevel() + "\n" + module.getHycode() + "\n" + module.getDisPlayName() + "\n";
				String[] patchVersions = module.getPatchVersions();
				if(null != patchVersions && patchVersions.length > 0) {
					moduleinfo += "patchVersions:\n";
					for(String patchVersion : patchVersions) {
						moduleinfo += patchVersion + "\n";
					}
				}
				
				Map<String, String> modulePreversion = module.getModulePreversion();
				if(null != modulePreversion && modulePreversion.size() > 0) {
					moduleinfo += "modulePreversion:\n";
					for(Map.Entry<String, String> entry : modulePreversion.entrySet()) {
						moduleinfo += entry.getKey() + ":" + entry.getValue() + "\n";
					}
				}
				
				Logger.error(getClass(), moduleinfo);
			}
		}
		// Joining only the entries that serialized keeps the commas valid; no modules give "[]".
		sb.append(String.join(",", stringList));
		sb.append("]");
		
		return sb.toString();
	}
	
	/**
	 * 获取NC版本号
	 *
	 * @param nchome
	 * @return
	 * @throws Exception
	 */
	public String getNCVersion(String nchome) throws Exception {
		
		String ncversion = null;
		// The setup.ini files are tried first; the module record is used only when they yield null
		// or empty.
		ncversion = getNCVersionFromIni(nchome);
		if(StringUtils.isEmpty(ncversion)) {
			ncversion = getNCVersionFromXml(nchome);
		}
		
		return ncversion;
	}
	
	private String getNCVersionFromXml(String nchome) throws Exception {

		String ncversion = null;
		// The version comes from the real version of the module with code "10"; null if there is
		// no such module.
		InstalledModuleVO mvo = getModuleByCode(nchome, "10");
		if(mvo != null) {
			ncversion = mvo.getRealVersion();
		}
		
		return ncversion;
	}
	
	private String getNCVersionFromIni(String nchome) {

		String version = null;
		// Files are tried in a fixed order, every product under "update" before any under
		// "ncscript", and products in the order listed; the first non-empty version wins.
		String[] checkdirs = new String[] {"update", "ncscript"};
		String[] products = new String[] {"uapServer", "ria", "uap"};
		
		for(String checkdir : checkdirs) {
			for(String product : products) {
				String updateFilePath = nchome + File.separator + checkdir + File.separator + product + File.separator + "setup.ini";
				File updateFile = FileUtils.createFile(updateFilePath);
				if(updateFile.exists()) {
					try {
						Wini ini = new Wini(updateFile);
						// An unreadable or malformed ini file is logged and the search goes on to
						// the next candidate.
						version = ini.get("?", "version", String.class);
						if(StringUtils.isNotEmpty(version)) {
							break;
						}
					} catch (Exception e) {
						Logger.error(FileUtils.getConfigFilePath(nchome), getClass(), e.getMessage(), e);
					}
				}
			}
			// The inner break only leaves the product loop, so this check stops the outer
			// directory loop as well.
			if(StringUtils.isNotEmpty(version)) {
				break;
			}
		}
	
		return version;
	}
	
	private InstalledModuleVO getModuleByCode(String nchome, String code) throws Exception {
		
		// Looks a module up by code through a sort plus binary search on a throwaway array of key
		// objects that carry only the code.
		List<InstalledModuleVO> allModules = getAllModules(nchome);
		CompareMethodImpl compare = new CompareMethodImpl();
		Comparator<InstalledModuleVO> codeCompare = compare.new CodeCompare();
		InstalledModuleVO key = new InstalledModuleVO();
		key.setCode(code);
		
		return search(allModules.toArray(new InstalledModuleVO[0]), codeCompare, key);
	}
	
	private InstalledModuleVO search(InstalledModuleVO[] allModules, Comparator<InstalledModuleVO> compare, InstalledModuleVO key) {

		// Sorting with the same comparator as the search is required for binarySearch to be
		// correct. It reorders only the array made by toArray, not the loaded list.
		Arrays.sort(allModules, compare);
		int position = Arrays.binarySearch(allModules, key, compare);
		// A negative position is binarySearch's not-found result. If several modules share a code,
		// any one of them may be returned.
		if (position < 0) {
			return null;
		}
		
		return allModules[position];
	}
	
	/**
	 * 检查NC服务是否启动，即使是集群环境，也会将所有的节点信息都返回
	 *
	 * @param nchome
	 * @return
	 */
	public String checkNCIsStart(final String nchome, final String serverip) throws Exception {

		// Checks every node of the installation, cluster or not, one task per node on its own
		// pool, and joins the non-null results into one message. Null means no task reported
		// anything.
		StringBuffer message = new StringBuffer();

		List<NodeInfo> ncNodeInfos = getClusterNodesInfo(nchome, serverip);// 获取集群信息

		ExecutorService threadPool = null;
		try {

			Logger.debug(FileUtils.getConfigFilePath(nchome), getClass(), "开始检查产品服务是否启动。。。。。。。。");

			if (ncNodeInfos != null && ncNodeInfos.size() > 0) {

				// One thread per node, so all checks run at once; no pool is created when there
				// are no nodes.
				threadPool = ThreadUtils.getFixedThreadPool(ncNodeInfos.size(), "CheckNCIsStart");

				List<Future<String>> listfuture = new ArrayList<Future<String>>();
				CompletionService<String> completionService = new ExecutorCompletionService<String>(threadPool);

				for (int index = 0; index < ncNodeInfos.size(); index++) {

					final NodeInfo ncnode = ncNodeInfos.get(index);

					Future<String> future = completionService.submit(new Callable<String>() {
						@Override
						public String call() throws Exception {
							return new CheckNCIsStart().checkNCIstart(nchome, ncnode);
						}
					});
					listfuture.add(future);
				}

				// Results are read in submission order, not completion order, and each get blocks
				// until that node's check ends.
				for (int i = 0; i < listfuture.size(); i++) {
					Future<String> future = listfuture.get(i);
					if (future != null) {
						// A task failure surfaces here as an exception, which is logged and
						// rethrown after the pool is shut down.
						String result = future.get();
						if (result != null)
							message.append(result);
					}
				}
			}
		} catch (Exception e) {
			Logger.debug(FileUtils.getConfigFilePath(nchome), getClass(), "检查产品服务是否启动过程异常" + e.getMessage(), e);
			throw e;
		} finally {

			// In finally so the pool is shut down on success and on failure alike.
			ThreadUtils.shutdown(threadPool);
		}

		Logger.debug(FileUtils.getConfigFilePath(nchome), getClass(), "结束检查产品服务是否启动。。。。。。。。");

		if (message.length() > 0) {
			return message.toString();
		}
		return null;
	}
	
	
	/**
	 * 根据nc产品安裝目录获取集群配置信息,如果不是集群获取当前启动的NC服务器信息
	 *
	 * @param nchome
	 * @return
	 */
	public List<NodeInfo> getClusterNodesInfo(final String nchome, String serverip) throws Exception {
		List<NodeInfo> nodes = null;
		try {
			String umphomedir = ConstantVO.UMPREPO + FileUtils.getConfigFilePath(nchome);
			DomainVO domain = LoaderNcPropConfig.loaderNcPropDomain(nchome, umphomedir);// 获取集群配置信息

			// Cluster layout: manager endpoints become master nodes and peer endpoints non-master
			// nodes, each with the cluster protocol and status 0.
			if (isCluster(domain)) {// 是集群环境
				nodes = new ArrayList<>();

				// 管理器
				MgrVO mgr = domain.getCluster().getMgr();

				List<HttpVO> https = new ArrayList<HttpVO>();
				if (mgr != null) {
					https = mgr.getHttp();
				}
				if (https != null) {
					for (HttpVO http : https) {
						NodeInfo node = new NodeInfo();
						// A loopback address is replaced by the caller's serverip, so nodes can be
						// matched against real interface IPs.
						node.setIp(http.getAddress().equals("127.0.0.1") ? serverip : http.getAddress());
						node.setPort(http.getPort());
						node.setIsmaster(true);
						node.setProtocol(domain.getCluster().getProtocol());
						node.setStatus(0);
						nodes.add(node);
					}
				}
				for (PeerVO peer : domain.getCluster().getPeers()) {
					List<HttpVO> peerhttps = peer.getHttp();
					if (peerhttps != null) {
						for (HttpVO http : peerhttps) {
							NodeInfo nodeinfo = new NodeInfo();
							nodeinfo.setIp(http.getAddress().equals("127.0.0.1") ? serverip : http.getAddress());
							nodeinfo.setPort(http.getPort());
							nodeinfo.setIsmaster(false);
							nodeinfo.setProtocol(domain.getCluster().getProtocol());
							nodeinfo.setStatus(0);
							nodes.add(nodeinfo);
						}
					}
				}
			} else {// 非集群环境
				// Non-cluster nodes carry only IP and port; master flag, protocol and status are
				// left unset.
				nodes = new ArrayList<>();
				NodeInfo nodeinfo = null;
				List<HttpVO> https = domain.getServer().getHttp();
				if (https != null) {
					nodes = new ArrayList<>();
					for (HttpVO http : https) {
						nodeinfo = new NodeInfo();
						nodeinfo.setIp(http.getAddress().equals("127.0.0.1") ? serverip : http.getAddress());
						nodeinfo.setPort(http.getPort());
						nodes.add(nodeinfo);
					}
				} else {
					// With no http entries, a single node is built from the host's local IP with
					// an empty port.
					String localIp = LocalHostIp.getInstance().getLocalIP(nchome, umphomedir);
					nodeinfo = new NodeInfo();
					nodeinfo.setIp(localIp.equals("127.0.0.1") ? serverip : localIp);
					nodeinfo.setPort("");
					nodes.add(nodeinfo);
				}
			}
		} catch (Exception e) {
			String msg = "获取集群环境服务节点信息时出错：" + e.getMessage();
			Logger.error(FileUtils.getConfigFilePath(nchome), getClass(), msg, e);
			// Any failure is logged and rethrown wrapped with a message prefix, keeping the cause.
			throw new Exception(msg, e);
		}

		return nodes;
	}
	
	/**
	 * 判断集群环境是否是集群状态
	 * @param domain
	 * @return
	 */
	private boolean isCluster(DomainVO domain) {
		// A domain counts as a cluster exactly when it has a cluster element.
		boolean iscluster = true;
		if(domain.getCluster() == null) {
			iscluster = false;
		}
		return iscluster;
	}
	
	/**
	 * 是否集群
	 *
	 * @param nchome
	 * @return
	 * @throws Exception
	 */
	public boolean isCluster(String nchome) throws Exception {
		// Loads the domain config itself; load errors are logged and rethrown wrapped.
		boolean iscluster = true;
		try {
			String umphomedir = ConstantVO.UMPREPO + FileUtils.getConfigFilePath(nchome);
			DomainVO domain = LoaderNcPropConfig.loaderNcPropDomain(nchome, umphomedir);// 获取集群配置信息
			if(domain.getCluster() == null) {
				iscluster = false;
			}
		} catch (Exception e) {
			String msg = "加载集群配置信息出错：" + e.getMessage();
			Logger.error(FileUtils.getConfigFilePath(nchome), getClass(), msg, e);
			throw new Exception(msg, e);
		}
		return iscluster;
	}
	
	/**
	 * 集群环境是否为纵向集群
	 *
	 * nchome
	 * serverip
	 * @return
	 * @throws Exception
	 */
	public boolean isVerticalCluster(String nchome, String serverip) throws Exception {
		
		// True only for a cluster whose every node IP belongs to this host. A non-cluster gives
		// false; a cluster with no nodes gives true, since zero local nodes equals zero nodes.
		if(isCluster(nchome)) {
			try {
				
				List<NodeInfo> localNodes = new ArrayList<>();
				List<NodeInfo> nodes = getClusterNodesInfo(nchome, serverip);
				List<String> local_ips = QueryMultyNetworkCardIp.queryLocalNetworkcardIp();
				for (NodeInfo node : nodes) {
					if(local_ips.contains(node.getIp())) {
						localNodes.add(node);
					}
				}
				if (nodes.size() != localNodes.size()) {
					return false;
				}
				return true;
			} catch (Exception e) {
				String msg = "判断集群类型失败：" + e.getMessage();
				Logger.error(FileUtils.getConfigFilePath(nchome), getClass(), msg, e);
				throw new Exception(msg, e);
			}
		}
		
		return false;
	}

	/**
	 * 获取setting.prop中的主仓库配置指向和是否检测冲突
	 *
	 * @param nchome
	 * @throws Exception
	 */
	public MasterSettingProp getMasterSettingProp(String nchome) throws Exception {
		
		// Defaults are propSource "0" and detection "Y". needConflictDetect is read only when
		// propSource is "1", so with any other source detection stays "Y".
		MasterSettingProp masterSettingProp = new MasterSettingProp();
		masterSettingProp.setPropSource("0");
		masterSettingProp.setNeedConflictDetect("Y");
		
		String filePath = ConstantVO.UMPREPO + FileUtils.getConfigFilePath(nchome) + ConstantVO.SETTING_PROP;
		String propSource = PropertiesUtils.getValueByKey(filePath, "propSource");
		if(propSource != null && "1".equals(propSource.trim())) {
			masterSettingProp.setPropSource("1");
			String needConflictDetect = PropertiesUtils.getValueByKey(filePath, "needConflictDetect");
			if(needConflictDetect != null && "N".equals(needConflictDetect.trim())) {
				masterSettingProp.setNeedConflictDetect("N");
			}
		}
		
		return masterSettingProp;
	}

	/**
	 * 检测本机IP的端口是否存在配置中
	 *
	 * @param nchome
	 * @param serverip
	 * @param port
	 * @return
	 * @throws Exception
	 */
	public JSONObject checkProductPort(String nchome, String serverip, String port) throws Exception {

		boolean hasFound = false;
		
		// Collects the ports of nodes whose IP is one of this host's interface IPs, then checks
		// whether the requested port is among them; serverip only replaces loopback node
		// addresses.
		List<NodeInfo> nodes = getClusterNodesInfo(nchome, serverip);
		List<String> ips = QueryMultyNetworkCardIp.queryLocalNetworkcardIp();  
		
		List<String> localPorts = new ArrayList<>();
		if(nodes != null && nodes.size() > 0) {
			for(NodeInfo node : nodes) {
				String nip = node.getIp();
				String nport = node.getPort();
				if(ips.contains(nip)) {  
					localPorts.add(nport);
				}
			}
		}
		
		// A port the local nodes do not hold is logged with the full node list to help diagnose
		// the configuration.
		if(localPorts.contains(port)) {
			hasFound = true;
		} else {
			Logger.error(getClass(), "需要检查【" + serverip + ":" + port + "】");
			Logger.error(getClass(), "当前配置信息：" + JSONObject.toJSONString(nodes));
		}
		
		JSONObject result = new JSONObject();
		result.put("hasFound", hasFound);
		result.put("localPorts", localPorts);
		return result;
	}

	/**
	 * 检测内网IP是否为本机IP，"--"视为已找到
	 *
	 * @param lanIP
	 * @return
	 * @throws Exception
	 */
	public JSONObject checkLanIP(String lanIP) throws Exception {

		JSONObject result = new JSONObject();
		boolean hasFound = false;
		
		// "--" counts as found without querying interfaces, so localIPs is absent from that
		// result.
		if(StringUtils.equals("--", lanIP)) {
			hasFound = true;
		} else {
			List<String> localIPs = QueryMultyNetworkCardIp.queryLocalNetworkcardIp();
			if(localIPs.contains(lanIP)) {
				hasFound = true;
			}
			result.put("localIPs", localIPs);
		}
		
		result.put("hasFound", hasFound);
		return result;
	}

	/**
	 * 匹配产品服务端配置目录
	 *
	 * @param prodVersion
	 * @param serverip
	 * @param nchome
	 * @return
	 * @throws Exception
	 */
	public JSONObject getServerConfigs(String prodVersion, String serverip, String nchome) throws Exception {
		
		// Returns flag plus either a message or the config entries for map directories whose
		// version matches prodVersion. getAll means all mapped directories are examined; isExists
		// means the requested nchome is known.
		JSONObject result = new JSONObject();
		JSONArray configArr = new JSONArray();
		StringBuffer versionSB = new StringBuffer();
		
		boolean getAll = false;
		boolean isExists = true;
		// "all" asks for every directory while isExists stays true. A nchome that is not a
		// directory also falls back to all, with isExists false.
		if(StringUtils.equals("all", nchome)) {
			getAll = true;
		} else {
			File file = FileUtils.createFile(nchome);
			if(!file.exists() || !file.isDirectory()) {
				getAll = true;
				
				isExists = false;
			}
		}
		
		List<DirMapVO> dirMapList = new ArrayList<DirMapVO>();
		File mapFile = FileUtils.createFile(ConstantVO.CONFIG_FILE_MAP);
		if (mapFile.exists() && mapFile.isFile()) {
			
			ConfigureParserUtils configureParserUtils = new ConfigureParserUtils(ConstantVO.CONFIG_FILE_MAP);
			try {
				
				DirMapsVO oldMaps = configureParserUtils.LoadBeanFromXml(DirMapsVO.class, null);
				
				// An empty map ends the call with a failure before local IPs are queried.
				dirMapList = oldMaps.getDirmap();
				if (CollectionUtils.isEmpty(dirMapList)) {
					result.put("flag", false);
					result.put("message", "服务端未发现产品配置信息，请在服务端添加配置信息后重试！");
					return result;
				}
			} catch (Exception e) {
				Logger.error(getClass(), e.getMessage(), e);
				
				result.put("flag", false);
				result.put("message", "服务端文件【" + mapFile.getAbsolutePath() + "】读取异常：" + e.getMessage());
				return result;
			}
			
			List<String> ips;
			try {
				ips = QueryMultyNetworkCardIp.queryLocalNetworkcardIp();
			} catch (Exception e) {
				Logger.error(getClass(), e.getMessage(), e);
				
				result.put("flag", false);
				result.put("message", "服务端本机IP获取异常：" + e.getMessage());
				return result;
			}
			
			// A real directory missing from the map also falls back to all, and isExists records
			// whether the map had it.
			if(!getAll) {
				boolean hasNchome = false;
				for(DirMapVO dirMap : dirMapList) {
					
					String nchome_s = dirMap.getNchome();
					if(StringUtils.equals(nchome, nchome_s)) {
						hasNchome = true;
						break;
					}
				}
				if(!hasNchome) {
					getAll = true;
				}
				
				isExists = hasNchome;
			}
			
			StringBuffer errSB = new StringBuffer();
			for(DirMapVO dirMap : dirMapList) {
				
				String nchome_s = dirMap.getNchome();
				// With a single target, every other mapped directory is skipped before its version
				// is read.
				if(!getAll && !StringUtils.equals(nchome, nchome_s)) {
					// 只取传入的产品目录，其它目录不读版本
					continue;
				}
				File file = FileUtils.createFile(nchome_s);
				if(!file.exists() || !file.isDirectory()) {
					Logger.error(getClass(), "产品目录【" + nchome_s + "】不存在，跳过处理");
					continue;
				}
				
				String configPath = dirMap.getConfigpath();
				
				String ncVersion;
				try {
					ncVersion = getNCVersion(nchome_s);
					// An empty version is turned into an error naming the files that were
					// searched, so it joins errSB like a thrown failure.
					if(StringUtils.isEmpty(ncVersion)) {
						String filePath = nchome_s + File.separator + "ncscript" 
								+ File.separator + "uapServer(或ria或uap)" + File.separator + "setup.ini";
						String historyFilePath = nchome_s + ConstantVO.IERP_PATH + ".installhistory.xml或.installhistory2.xml";
						throw new Exception("请检查产品安装目录【" + nchome_s + "】是否正确，以下配置文件是否存在【" + filePath
								+ "】，文件【" + historyFilePath + "】中是否有【10】模块的记录！");
					}
				} catch (Exception e) {
					Logger.error(getClass(), e.getMessage(), e);
					
					errSB.append("产品目录【" + nchome_s + "】获取产品版本异常：" + e.getMessage() + "\n");
					continue;
				}
				
				if(getAll) {
					// In all-mode a version mismatch only goes to versionSB, which is shown only
					// if no directory matches at all.
					if(matchVersion(prodVersion, ncVersion)) {
						
						getConfigInfos(errSB, configArr, serverip, nchome_s, configPath, ips);
					} else {
						
						versionSB.append("产品目录【" + nchome_s + "】产品版本【" + ncVersion +  "】与服务识别码版本【" 
								+ prodVersion + "】不一致！\n");
					}
				} else if(StringUtils.equals(nchome, nchome_s)) {
					
					// In single mode a mismatch is a hard error, and the loop stops after the
					// target is handled.
					if(matchVersion(prodVersion, ncVersion)) {

						getConfigInfos(errSB, configArr, serverip, nchome_s, configPath, ips);
					} else {
						
						errSB.append("产品目录【" + nchome_s + "】产品版本【" + ncVersion + "】与服务识别码版本【" 
								+ prodVersion + "】不一致！\n");
					}
					
					break;
				}
			}
			// Any collected error fails the whole call, even when other directories did produce
			// config entries.
			if(StringUtils.isNotEmpty(errSB.toString())) {
				
				result.put("flag", false);
				result.put("message", errSB.toString());
				return result;
			}
			
		} else {
			
			result.put("flag", false);
			result.put("message", "服务端未发现产品配置信息，请在服务端添加配置信息后重试！");
			return result;
		}

		if(CollectionUtils.isEmpty(configArr)) {
			
			result.put("flag", false);
			// With no entries, a known or "all" request gets the version reasons; an unknown
			// nchome gets a not-found message naming it.
			if(isExists) {
				String errMsg = "服务端未发现可用的产品配置信息，请在服务端添加或调整配置后重试！";
				String versionMsg = versionSB.toString();
				if(StringUtils.isNotEmpty(versionMsg)) {
					errMsg += "\n服务端当前产品配置信息不可用原因如下：\n" + versionMsg;
				}
				result.put("message", errMsg);
			} else {
				result.put("message", "服务端未发现匹配的产品配置信息，传入的产品目录为【" + nchome + "】！");
			}
			return result;
		} else {
			result.put("flag", true);
			result.put("isAll", getAll);
			result.put("isExists", isExists);
			result.put("configs", configArr);
			
			return result;
		}
	}

	private boolean matchVersion(String prodVersion, String ncVersion) {
		
		boolean flag = true;
		
		// "~" matches every version. Otherwise the branch is picked by the prefix of prodVersion,
		// then of ncVersion, and anything unrecognised gives false.
		if(StringUtils.equals("~", prodVersion)) {
			return flag; 
		}
		
		// An HRPG code matches any version starting with "6.3", or a version equal to the code
		// itself.
		if(StringUtils.startsWith(prodVersion, "HRPG")) {
			
			if(!StringUtils.startsWith(ncVersion, "6.3")
					&& !StringUtils.equals(prodVersion, ncVersion)) {
				flag = false;
			}
		} else if(StringUtils.startsWith(ncVersion, "5") || StringUtils.startsWith(ncVersion, "6")) {
			
			// Versions starting with 5 or 6 must start with characters 2 to 4 of the code: for
			// code "AB6.5x" that is "6.5", so "6.51" matches and "6.3" does not.
			String subV = StringUtils.substring(prodVersion, 2, 5);
			if(!StringUtils.startsWith(ncVersion, subV)) {
				flag = false;
			}
		} else if(StringUtils.startsWith(ncVersion, "N")) {

			// Versions starting with "N" must begin with the whole code.
			if(!StringUtils.startsWith(ncVersion, prodVersion)) {
				flag = false;
			}
		} else if(StringUtils.startsWith(ncVersion, "YonBIP") && StringUtils.startsWith(prodVersion, "YonBIP高级版")) {

			// The code's suffix after its prefix is compared. The one special suffix needs "SP1"
			// in the version; any other must appear in the version between underscores, with no
			// "SP1".
			String subStr = StringUtils.replace(prodVersion, "YonBIP高级版", "").trim();
			if(StringUtils.equals("2305(2207SP)", subStr)) {
				if(!StringUtils.contains(ncVersion, "SP1")) {
					flag = false;
				}
			} else if(!StringUtils.contains(ncVersion, "_" + subStr + "_") || StringUtils.contains(ncVersion, "SP1")) {
				flag = false;
			}
		} else {
			flag = false;
		}
		
		return flag;
	}

	private void getConfigInfos(StringBuffer errSB, JSONArray configArr, String serverip, 
			String nchome, String configPath, List<String> ips) {
		
		// Builds one config entry for a directory and adds it to configArr only if every step
		// succeeded; otherwise the step errors go to errSB and the entry is dropped.
		JSONObject json = new JSONObject();
		
		StringBuffer errConfigSB = new StringBuffer();
		
		json.put("nchome", nchome);
		
		// 读取服务配置中的主节点和生产环境参数
		String serverConfigPath = configPath + ConstantVO.SERVER_CONFIG;
		try {
			ConfigureParserUtils confUtils = new ConfigureParserUtils(serverConfigPath);
			Server server = confUtils.LoadBeanFromXml(Server.class, null);
			
			// A null config or a missing attribute defaults to main node "true" and production
			// "false".
			String isMaster = "true";
			String isProd = "false";
			if(null != server) {
				isMaster = server.getIsmaster();
				if(null == isMaster) {
					isMaster = "true";
				}
				
				isProd = server.getIsprod();
				if(null == isProd) {
					isProd = "false";
				}
			}
			
			json.put("isMaster", isMaster);
			json.put("isProd", isProd);
		} catch (Exception e) {
			File serverConfigFile = FileUtils.createFile(serverConfigPath);
			errConfigSB.append("产品目录【" + nchome + "】的配置文件【" + serverConfigFile.getAbsolutePath() 
					+ "】解析异常：" + e.getMessage() + "\n");
			Logger.error(getClass(), e.getMessage(), e);
		}
		
		// 获取集群环境信息
		try {
			
			boolean isCluster = false;
			List<String> localPorts = new ArrayList<>();
			List<NodeInfo> nodes = getClusterNodesInfo(nchome, serverip);
			if(nodes != null && nodes.size() > 0) {
				for(NodeInfo node : nodes) {
					String nip = node.getIp();
					String nport = node.getPort();
					if(ips.contains(nip)) {  
						localPorts.add(nport);
					} else {
						// Here isCluster means at least one node is on another host, so a cluster
						// whose nodes are all local counts as not clustered.
						isCluster = true;
					}
				}
			}
			json.put("isCluster", isCluster);
			json.put("localPorts", localPorts);
		} catch (Exception e) {
			errConfigSB.append("产品目录【" + nchome + "】的配置信息获取异常：" + e.getMessage() + "\n");
			Logger.error(getClass(), e.getMessage(), e);
		}
		
		// 检测数据源名称
		String propPath = nchome + ConstantVO.PROP_FILE_PATH;
		File propFile = FileUtils.createFile(propPath);
		if(propFile.exists() && propFile.isFile()) {
			try {
				// External DTD and schema access and entity expansion are switched off before
				// parsing the property file.
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

				// 阻止解析器访问外部DTD
				dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");

				// 阻止解析器处理任何外部schema
				dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
				dbf.setValidating(false);
				dbf.setNamespaceAware(true);

				dbf.setExpandEntityReferences(false);

				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(propFile);

				NodeList dataSource = doc.getElementsByTagName("dataSource");
				List<String> dsNameList = new ArrayList<>();
				if (dataSource != null && dataSource.getLength() > 0) {
					// Only direct children named dataSourceName of each dataSource are read, and
					// both loops stop at ConstantVO.MAX_LOOP items.
					for (int i = 0; i < ConstantVO.MAX_LOOP && i < dataSource.getLength(); i++) {

						NodeList childList = dataSource.item(i).getChildNodes();

						if (childList != null && childList.getLength() > 0) {
							for (int j = 0; j < ConstantVO.MAX_LOOP && j < childList.getLength(); j++) {

								Node node_con = childList.item(j);
								String nodeName = node_con.getNodeName();
								if (nodeName.equals("dataSourceName")) {
									dsNameList.add(node_con.getTextContent());
								}
							}
						}
					}
				}
				json.put("dataSourceNames", dsNameList);
			} catch (Exception e) {
				errConfigSB.append("配置文件【" + propFile.getAbsolutePath() + "】的解析异常：" + e.getMessage() + "\n");
				Logger.error(getClass(), e.getMessage(), e);
			}
		} else {
			errConfigSB.append("配置文件【" + propFile.getAbsolutePath() + "】不存在！\n");
		}
		
		if(StringUtils.isEmpty(errConfigSB.toString())) {
			// 没有产生异常
			
			boolean isCluster = json.getBooleanValue("isCluster");
			boolean isMaster = json.getBooleanValue("isMaster");
			// A setup with all nodes local that is marked non-main is corrected to main node, in
			// the entry and in the server config; a failed save is only logged.
			if(!isCluster && !isMaster) {
				// 非集群环境，且配置文件中的主节点为false，则调整为true
				json.put("isMaster", "true");
				try {
					ConfigureParserUtils confUtils = new ConfigureParserUtils(serverConfigPath);
					confUtils.updateOrDeleteXML(new IXMLOperatorCallback<Server>() {
						@Override
						public void xmlOperatorCallback(Server operatorXmlData) throws Exception {
							operatorXmlData.setIsmaster("true");
						}
					}, Server.class, null);
				} catch (Exception e) {

					Logger.error(getClass(), "配置主节点参数失败：" + e.getMessage(), e);
				}
			}
			
			configArr.add(json);
		} else {//产生异常，则在errSB中记录异常日志
			// Per-directory errors are passed to the caller's buffer, which makes getServerConfigs
			// fail as a whole.
			errSB.append(errConfigSB.toString());
		}
	}
	
	/**
	 * 检测配置映射中是否有该配置信息
	 *
	 * @param nchome
	 * @return
	 */
	public JSONObject checkConfigExists(String nchome) {
		
		// flag is true only when the map file exists, loads and has an entry whose nchome equals
		// the argument; every other case returns false with a message instead of throwing.
		JSONObject result = new JSONObject();
		List<DirMapVO> dirMapList = new ArrayList<DirMapVO>();
		File mapFile = FileUtils.createFile(ConstantVO.CONFIG_FILE_MAP);
		if (mapFile.exists() && mapFile.isFile()) {
			
			ConfigureParserUtils configureParserUtils = new ConfigureParserUtils(ConstantVO.CONFIG_FILE_MAP);
			try {
				
				DirMapsVO oldMaps = configureParserUtils.LoadBeanFromXml(DirMapsVO.class, null);
				
				dirMapList = oldMaps.getDirmap();
				if (CollectionUtils.isEmpty(dirMapList)) {
					result.put("flag", false);
					result.put("message", "服务端未发现产品配置信息，请在服务端添加配置信息后重试！");
					return result;
				}
					
				boolean hasNchome = false;
				for(DirMapVO dirMap : dirMapList) {
					
					String nchome_s = dirMap.getNchome();
					if(StringUtils.equals(nchome, nchome_s)) {
						hasNchome = true;
						break;
					}
				}
				
				result.put("flag", hasNchome);
				if(!hasNchome) {
					result.put("message", "服务端未发现产品配置信息，请在服务端添加配置信息后重试！");
				}
			} catch (Exception e) {
				Logger.error(getClass(), e.getMessage(), e);
				
				result.put("flag", false);
				result.put("message", "服务端文件【" + mapFile.getAbsolutePath() + "】读取异常：" + e.getMessage());
			}
		} else {
			
			result.put("flag", false);
			result.put("message", "服务端未发现产品配置信息，请在服务端添加配置信息后重试！");
		}
		
		
		return result;
	}
}
