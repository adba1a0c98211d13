/*
 * Builds a health snapshot of the host running the server under nchome and returns it as an
 * ExsysSystemCheckVO. It draws on JVM properties, OSHI and platform commands (systeminfo on
 * Windows, dmidecode on Linux) for OS and hardware identity. JDK facts come from the running
 * server's command line and its java -version banner. CPU, memory and disk load are sampled, and
 * prop.xml supplies deployment and datasource settings. The two fields are shared by every method:
 * nchome roots every path and identifies the server process, and datasourcename selects the
 * reported datasource. Other methods run check scripts under nchome/bin and capture their output.
 */
package nc.cloudinspect.server.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.service.ump.UMPService;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.StringUtils;
import nc.cloudinspect.server.vo.ConstantVO;
import nc.cloudinspect.server.vo.ExsysSystemCheckVO;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oshi.SystemInfo;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.FileSystem;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SystemCheckService {

	/**
	 * Compared with each dataSourceName element in prop.xml by getNCParameter; only the first
	 * match is reported, and when it is null or unmatched the dataSource list stays empty.
	 */
	private String datasourcename;

	/**
	 * Root of the install; every path here is built by appending to it, and getJDKInfo looks for
	 * it after -Dnc.server.location to pick the server process.
	 */
	private String nchome;

	/**
	 * CPU sampling and memory sampling each take about ten seconds, so one call blocks for at
	 * least roughly twenty seconds. OSHI values serve as defaults that systeminfo output may
	 * overwrite on Windows.
	 */
	public ExsysSystemCheckVO getApplicationServer() throws Exception {
		// The same loghome is passed to every helper so all errors land in one log.
		String loghome = FileUtils.getConfigFilePath(nchome);

		Properties props = System.getProperties(); // 系统属性

		String os_name = props.getProperty("os.name");

		SystemInfo si = new SystemInfo();		
		OperatingSystem os = si.getOperatingSystem();

		String versions = os.getVersionInfo().getVersion();// 获取操作系统版本
		// getBitness gives e.g. 64, stored as "64"; on Windows it may become "x64" below, so arch
		// has no single format.
		String arch = os.getBitness() + "";// 获取操作系统架构
		String vendorName = os.getManufacturer();// 获取操作系统厂商

		boolean isWin = false;
		// Detection uses the JVM's os.name (e.g. "Windows 10"), not OSHI.
		if (os_name.contains("Windows")) {
			isWin = true;
		}
		// The map may be empty; the four lookups are then null, the VO carries nulls and JVM_MAX
		// becomes null.
		Map<String, String> jdkInfoMap = getJDKInfo(isWin, loghome);
		String jdk_vendor = jdkInfoMap.get("java.vendor");// 获取jdk提供商
		String jdk_version = jdkInfoMap.get("java.version");// 获取jdk版本
		String jdk_number = jdkInfoMap.get("sun.arch.data.model");// 获取jdk的位数
		String xmxString = jdkInfoMap.get("jvm.xmx");// 获取jvm的-Xmx参数值

		HardwareAbstractionLayer hardware = si.getHardware();

		int cpuNumber = hardware.getProcessor().getLogicalProcessorCount();// 获取cpu的个数

		GlobalMemory mem = hardware.getMemory();// 获取内存信息
		// Bytes to GiB: 17179869184 / 1024^3 = 16.0, formatted with at most two decimals as "16G";
		// the separator follows the default locale.
		double mem_size = mem.getTotal() / 1024.0 / 1024.0 / 1024.0;
		NumberFormat nt = NumberFormat.getNumberInstance();
		nt.setMaximumFractionDigits(2);
		String memsize = nt.format(mem_size) + "G";// 获取总内存

		// name[0] is used only when the OS is neither Windows nor Linux, e.g. "Mac OS X" gives
		// "Mac".
		String[] name = os_name.split(" ");
		String System_manufacturerAndtype = "";
		String System_manufacturer = "";
		String System_type = "";
		if (os_name.contains("Windows")) {// windows下获取系统制造商、型号等信息
			String systeminfo = "cmd /c systeminfo";
			Process process = null;
			BufferedReader reader = null;
			try {
				process = Runtime.getRuntime().exec(systeminfo);
				// Output is decoded as GBK and both Chinese and English labels are tested, so
				// either system language matches; if a label repeats, the last line wins.
				reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "GBK"));
				String line = null;
				while ((line = reader.readLine()) != null) {
					if (line.contains("系统制造商:") || line.contains("System Manufacturer:")) {
						System_manufacturer = line.split(":")[1].trim();
					}
					if (line.contains("系统型号:") || line.contains("System Model:")) {
						System_type = line.split(":")[1].trim();
					}
					if (line.contains("OS 名称:") || line.contains("OS Name:")) {
						vendorName = line.split(":")[1].trim();
					}
					// The BIOS exclusions stop a BIOS version line from overwriting the OS
					// version.
					if ((line.contains("OS 版本:") || line.contains("OS Version:")) && !line.contains("BIOS 版本:")
							&& !line.contains("BIOS Version:")) {
						versions = line.split(":")[1].trim();
					}
					if (line.contains("系统类型:") || line.contains("System Type:")) {
						// Only an x64 system type changes arch; anything else keeps the OSHI
						// bitness.
						if (line.contains("x64")) {
							arch = "x64";
						}
					}
				}
				// If the command fails before this point the product string stays empty instead of
				// " : ".
				System_manufacturerAndtype = System_manufacturer + " : " + System_type;
			} catch (Exception e) {
				Logger.error(loghome, getClass(), e.getMessage(), e);
			} finally {
				FileUtils.closeBufferedReader(reader);
				FileUtils.destroyProcess(process);
			}
		} else if (os_name.contains("Linux")) {
			Process process = null;
			LineNumberReader br = null;
			try {
				// Run through bash so the shell parses the command; repeated Manufacturer or
				// Product Name lines overwrite each other, keeping the last.
				String[] cmdA = { "/bin/bash", "-c", "dmidecode -t system" };
				process = Runtime.getRuntime().exec(cmdA);
				br = new LineNumberReader(new InputStreamReader(process.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					if (line.contains("Manufacturer:")) {
						System_manufacturer = line.split(":")[1].trim();
					}
					if (line.contains("Product Name:")) {
						System_type = line.split(":")[1].trim();
					}
				}
				System_manufacturerAndtype = System_manufacturer + " : " + System_type;
			} catch (Exception e) {
				Logger.error(loghome, getClass(), e.getMessage(), e);
			} finally {
				FileUtils.closeBufferedReader(br);
				FileUtils.destroyProcess(process);
			}
		} else {
			System_manufacturerAndtype = name[0];
		}
		String cpu_combineds = getCombineds(loghome, hardware); // cpu使用率

		String mem_combineds = getMem(loghome, mem);// 内存使用率

		FileSystem fileSystem = os.getFileSystem();
		List<String> fileList = file(fileSystem);
		String fileTotal = "";
		String file_combineds = "";
		// Both values are JSON array strings holding one object per mount point.
		if (fileList != null && fileList.size() >= 2) {
			fileTotal = fileList.get(0);// 磁盘空间
			file_combineds = fileList.get(1);// 磁盘使用率
		}

		Map<String, Object> parameter_NC = new HashMap<String, Object>();
		// getXmlLogFolder ends with a separator, giving e.g. nchome/ierp/bin/prop.xml.
		String filename = getXmlLogFolder() + "prop.xml";

		// A missing or oversized file yields an empty map; a parse error is logged and the empty
		// map stays, so the open file limit below is still added.
		try {
			parameter_NC = getNCParameter(filename, xmxString, loghome);
		} catch (Exception e) {
			Logger.error(loghome, getClass(), e.getMessage(), e);
		}

		if (!os_name.contains("Windows")) {
			// Only the first output line of the spawned shell is read, e.g. "65535" or
			// "unlimited", and stored as openfilemax.
			ProcessBuilder pBuilder = new ProcessBuilder("sh", "-c", "ulimit -n");
			Process p = null;
			BufferedReader reader = null;
			try {
				p = pBuilder.start();
				reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line = reader.readLine();
				parameter_NC.put("openfilemax", line);
			} catch (Exception e) {
				Logger.error(loghome, getClass(), e.getMessage(), e);
			} catch (Throwable e) {
				Logger.error(loghome, getClass(), e.getMessage(), e);
			} finally {
				FileUtils.closeBufferedReader(reader);
				FileUtils.destroyProcess(p);
			}
		}

		UMPService ump = new UMPService();

		String ncVersion = ump.getNCVersion(nchome);

		ExsysSystemCheckVO syscheckVO = new ExsysSystemCheckVO();
		syscheckVO.setArch(arch);
		syscheckVO.setCpu_combineds(cpu_combineds);
		syscheckVO.setMem_combineds(mem_combineds);
		syscheckVO.setFile_combineds(file_combineds);
		syscheckVO.setCpuNumber(cpuNumber);
		syscheckVO.setMem_size(memsize);
		syscheckVO.setFileTotal(fileTotal);
		syscheckVO.setVendorName(vendorName);
		syscheckVO.setVersions(versions);
		syscheckVO.setSystem_product(System_manufacturerAndtype);
		syscheckVO.setJdk_vendor(jdk_vendor);
		syscheckVO.setJdk_version(jdk_version);
		syscheckVO.setJdk_number(jdk_number);
		syscheckVO.setNc_version(ncVersion);
		syscheckVO.setHomedir(nchome);
		syscheckVO.setParameter_NC(parameter_NC);
		return syscheckVO;
	}

	/**
	 * Finds the server's java process, then runs its java binary with -version. Keys that may be
	 * filled: jvm.xmx, jdk.home, java.version, java.vendor, sun.arch.data.model; any of them may
	 * be absent.
	 */
	private Map<String, String> getJDKInfo(boolean isWin, String loghome) {
		Map<String, String> map = new HashMap<>();

		BufferedReader bReader = null;
		Process p = null;
		try {
			if (isWin) {
				// Windows lists java.exe command lines via wmic; elsewhere ps is run through bash
				// so the pipe to grep works.
				String cmd = "wmic process where name=\"java.exe\" get commandline,processid";
				p = Runtime.getRuntime().exec(cmd);
			} else {
				String cmd = "ps -ef|grep java";
				p = Runtime.getRuntime().exec(new String[] { "/bin/bash", "-c", cmd });
			}

			bReader = new BufferedReader(new InputStreamReader(p.getInputStream(), "GBK"));
			String line = null;
			StringBuffer sb = new StringBuffer();
			// The loop stops at the first line holding the server location followed by a space
			// plus a server name flag; if none matches, line ends null and sb, kept only for this
			// case, is logged.
			while ((line = bReader.readLine()) != null) {
				sb.append(line);
				if ((StringUtils.contains(line, "-Dnc.server.location=" + nchome + " ") || StringUtils.contains(line,
						"-Dnc.server.location=" + FileUtils.replaceSeparator(nchome) + " "))
						&& StringUtils.contains(line, "-Dnc.server.name=")) {
					break;
				}
			}
			if (StringUtils.isNotEmpty(line)) {
				// Tokens are unquoted and scanned until both are found, e.g. "-Xmx2048m" stores
				// "2048m", and "/opt/jdk/bin/java" matches the /bin/java suffix and becomes
				// jdk.home.
				String[] infos = line.split(" ");
				boolean findJdk = false;
				boolean findXmx = false;
				for (String info : infos) {
					if (findJdk && findXmx) {
						break;
					}
					info = StringUtils.remove(info.trim(), '"');
					if (!findXmx && StringUtils.startsWith(info, "-Xmx")) {
						findXmx = true;
						map.put("jvm.xmx", info.substring(4));
					}
					if (!findJdk && StringUtils.endsWithAny(info, new CharSequence[] {
							File.separator + "bin" + File.separator + "java", "\\bin\\java", "/bin/java", "\\bin\\java.exe", "/bin/java.exe" })) {
						findJdk = true;
						map.put("jdk.home", info);
					}
				}
			} else {
				Logger.error(loghome, getClass(), "未发现进程信息，检查结果如下：");
				Logger.error(loghome, getClass(), sb.toString());
			}
		} catch (Exception e) {
			Logger.error(loghome, getClass(), e.getMessage(), e);
		} catch (Throwable e) {
			Logger.error(loghome, getClass(), e.getMessage(), e);
		} finally {
			FileUtils.closeBufferedReader(bReader);
			FileUtils.destroyProcess(p);
		}

		String jdkHome = map.get("jdk.home");
		if (StringUtils.isNotEmpty(jdkHome)) {
			BufferedReader versionReader = null;
			Process versionProcess = null;
			try {
				// 以参数列表执行，进程列表中取得的路径不经过shell
				versionProcess = new ProcessBuilder(jdkHome, "-version").start();

				// java -version prints its banner on standard error, so that stream is read.
				versionReader = new BufferedReader(new InputStreamReader(versionProcess.getErrorStream(), "GBK"));
				String line = null;
				StringBuffer sb = new StringBuffer();
				boolean findVendor = false;
				boolean findVersion = false;
				boolean findNumber = false;
				while ((line = versionReader.readLine()) != null) {
					sb.append(line);
					if (findVendor && findVersion && findNumber) {
						break;
					}
					String info = StringUtils.trim(line);
					// e.g. java version "1.8.0_202" is reduced to 1.8.0_202.
					if (!findVersion
							&& StringUtils.startsWithAny(info, new CharSequence[] { "java version", "openjdk version" })) {
						findVersion = true;
						info = StringUtils.replace(info, "java version", "");
						info = StringUtils.replace(info, "openjdk version", "");
						info = StringUtils.replace(info, "\"", "");
						info = StringUtils.trim(info);
						map.put("java.version", StringUtils.trim(info));
					}
					// The line containing " VM " gives the vendor label from its prefix, with
					// "Other" as fallback.
					if (!findVendor && StringUtils.contains(info, " VM ")) {
						findVendor = true;
						String vendor = "Other";
						if (StringUtils.startsWith(info, "IBM")) {
							vendor = "IBM Corporation";
						} else if (StringUtils.startsWith(info, "Java HotSpot(TM)")) {
							vendor = "Oracle Corporation";
						} else if (StringUtils.startsWith(info, "OpenJDK")) {
							vendor = "OpenJDK";
						}
						map.put("java.vendor", vendor);
					}
					// The same VM line gives the bitness: "64" if it contains 64, otherwise "32".
					if (!findNumber && StringUtils.contains(info, " VM ")) {
						findNumber = true;
						String num = "32";
						if (StringUtils.contains(info, "64")) {
							num = "64";
						}
						map.put("sun.arch.data.model", num);
					}
				}
				// Both branches return the same map; a partial result differs only in being
				// logged.
				if (findVendor && findVersion && findNumber) {
					return map;
				} else {
					Logger.error(loghome, getClass(), "未获取全部JDK信息，检查结果如下：");
					Logger.error(loghome, getClass(), sb.toString());
				}
			} catch (Exception e) {
				Logger.error(loghome, getClass(), e.getMessage(), e);
			} catch (Throwable e) {
				Logger.error(loghome, getClass(), e.getMessage(), e);
			} finally {
				FileUtils.closeBufferedReader(versionReader);
				FileUtils.destroyProcess(versionProcess);
			}
		}

		return map;
	}

	/**
	 * Ten OSHI calls each measure system load over 1000 ms as a fraction from 0 to 1; the sum is
	 * divided by 10 and formatted by StringUtils.formatPercent.
	 */
	public String getCombineds(String loghome, HardwareAbstractionLayer hardware) { // 获取cpu百分比
		double cpuCom = 0;
		try {
			for (int i = 0; i < 10; i++) {
				cpuCom += hardware.getProcessor().getSystemCpuLoad(1000);
			}
		} catch (Exception e) {
			Logger.error(loghome, getClass(), e.getMessage(), e);
		}
		cpuCom = cpuCom / 10;
		return StringUtils.formatPercent(cpuCom);
	}

	/**
	 * Takes ten samples one second apart. With total 16 GiB and 4 GiB available, a sample adds 75;
	 * an average of 75 divided by 100 is 0.75, which the percent format shows as "75%".
	 */
	public String getMem(String loghome, GlobalMemory mem) {// 获取内存额占用率
		double mem_com = 0.0;
		for (int i = 0; i < 10; i++) {
			try {
				long mem_available = mem.getAvailable();
				long mem_total = mem.getTotal();
				mem_com += (double) (mem_total - mem_available) / mem_total * 100;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Logger.error(loghome, getClass(), e.getMessage(), e);
				}
			} catch (Exception e) {
				Logger.error(loghome, getClass(), e.getMessage(), e);
			}
		}
		// The extra division by 100 is needed because the percent format multiplies by 100.
		double mem_combin = mem_com / 10 / 100;
		NumberFormat nt = NumberFormat.getPercentInstance();
		nt.setMaximumFractionDigits(2);
		return nt.format(mem_combin);
	}

	/**
	 * Index 0 holds the sizes array and index 1 the usage array, each with one object per file
	 * store; getFileStores(true) asks OSHI for local stores only.
	 */
	private List<String> file(FileSystem fileSystem) throws Exception {
		double file_percent = 0.0;
		double total = 0;
		JSONArray diskSizeArray = new JSONArray();
		JSONArray diskUsageArray = new JSONArray();
		NumberFormat nt = NumberFormat.getNumberInstance();
		nt.setMaximumFractionDigits(2);
		List<OSFileStore> osFileStores = fileSystem.getFileStores(true);
		for (OSFileStore disk : osFileStores) {
			String diskname = disk.getMount();// 磁盘的名字
			total = disk.getTotalSpace() / 1024.0 / 1024.0 / 1024.0;
			String totalstr = nt.format(total);
			JSONObject diskSize = new JSONObject();
			diskSize.put("diskname", diskname);
			diskSize.put("disksize", totalstr + "G");// 磁盘的大小
			diskSizeArray.add(diskSize);
			// Used fraction from total minus free, e.g. 100 GiB total with 25 GiB free gives 0.75,
			// shown as "75%".
			double usePercent = (disk.getTotalSpace() - disk.getFreeSpace()) * 1.0 / disk.getTotalSpace();
			file_percent = usePercent * 100;
			String result = nt.format(file_percent) + "%";
			JSONObject diskUsage = new JSONObject();
			diskUsage.put("diskname", diskname);
			diskUsage.put("diskusepercent", result);// 磁盘使用率
			diskUsageArray.add(diskUsage);
		}
		List<String> resultList = new ArrayList<String>();
		resultList.add(JSONArray.toJSONString(diskSizeArray));
		resultList.add(JSONArray.toJSONString(diskUsageArray));
		return resultList;
	}

	/*
	 * 获取xml配置文件所在目录
	 */
	public String getXmlLogFolder() {
		return nchome + File.separator + "ierp" + File.separator + "bin" + File.separator;
	}

	/**
	 * Returns "process", "JVM_MAX" and "dataSource"; ConstantVO.MAX_BYTE caps the file size and
	 * ConstantVO.MAX_LOOP caps every node loop.
	 */
	public Map<String, Object> getNCParameter(String filename, String xmxString, String loghome) throws Exception {
		Map<String, Object> NCParameter = new HashMap<String, Object>();
		File file = FileUtils.createFile(filename);
		if (!file.exists() || !file.isFile() || file.length() > ConstantVO.MAX_BYTE) {
			return NCParameter;
		}
		int process_NC = 0;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// External DTD and schema access are disabled and entity references are left unexpanded
		// while parsing.
		dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		dbf.setValidating(false);
		dbf.setNamespaceAware(true);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(file);
		NodeList domain = doc.getElementsByTagName("domain");
		int count = 0;
		// Takes the second child of the first domain element, which skips the whitespace text node
		// in front of it in indented XML. If that child is neither server nor cluster, process
		// stays 0.
		Node node = domain.item(0).getFirstChild().getNextSibling();
		if (node.getNodeName().equals("server")) {
			// 单机部署时NC进程个数为1
			process_NC = 1;
		} else if (node.getNodeName().equals("cluster")) {
			NodeList nodelist = node.getChildNodes();
			if (nodelist != null && nodelist.getLength() > 0) {
				// Each mgr or peer child of the cluster counts as one process, e.g. one mgr and
				// two peers give 3.
				for (int k = 0, length = nodelist.getLength(); k < ConstantVO.MAX_LOOP && k < length; k++) {
					if (nodelist.item(k).getNodeName().equals("mgr")
							| nodelist.item(k).getNodeName().equals("peer")) {
						count++;
					}
				}
			}
			process_NC = count;
		}
		String jvm_xmx = getJVMXmx(xmxString);
		NCParameter.put("process", process_NC);// NC的进程个数
		NCParameter.put("JVM_MAX", jvm_xmx);// 最大jvm值
		NodeList dataSource = doc.getElementsByTagName("dataSource");
		List<Map<String, Object>> dataSourceList = new ArrayList<>();
		int maxCon = 0;
		// minCon is only reported after a match assigns it, so its start value never appears.
		int minCon = 100;
		boolean flag = false;
		Map<String, Object> dataSources = new HashMap<>();
		Map<String, Object> mCon = new HashMap<>();
		if (dataSource != null && dataSource.getLength() > 0) {
			// Children are scanned per dataSource; a non-numeric maxCon or minCon becomes 0
			// through formate, and the scan stops at the first name match.
			for (int i = 0, length = dataSource.getLength(); i < ConstantVO.MAX_LOOP && i < length; i++) {
				NodeList childList = dataSource.item(i).getChildNodes();
				String dataSourceName = "";
				int maxcons = 0;
				int mincons = 0;
				if (childList != null && childList.getLength() > 0) {
					for (int j = 0, clength = childList.getLength(); j < ConstantVO.MAX_LOOP && j < clength; j++) {
						Node node_con = childList.item(j);
						String nodeName = node_con.getNodeName();
						if (nodeName.equals("dataSourceName")) {
							dataSourceName = node_con.getTextContent();
						}
						if (nodeName.equals("maxCon")) {
							if (node_con.getTextContent() != null) {
								maxcons = formate("maxCon", node_con.getTextContent(), loghome);
							}
						}
						if (nodeName.equals("minCon")) {
							if (node_con.getTextContent() != null) {
								mincons = formate("minCon", node_con.getTextContent(), loghome);
							}
						}
					}
				}
				if (dataSourceName.equals(datasourcename)) {
					maxCon = maxcons;
					minCon = mincons;
					flag = true;
					break;
				}
			}
		}
		if (flag) {
			mCon.put("maxCon", String.valueOf(maxCon)); // 最大连接数
			mCon.put("minCon", String.valueOf(minCon)); // 最小连接数
			dataSources.put("dataSourcename", datasourcename);
			dataSources.put("mCon", mCon);
			dataSourceList.add(dataSources);
		}
		NCParameter.put("dataSource", dataSourceList);
		return NCParameter;
	}

	/**
	 * Converts an -Xmx value to whole megabytes by its last character: "2048m" gives "2048M", "4g"
	 * "4096M", "524288k" "512M", and bare bytes "1073741824" "1024M". Any other suffix gives "0M",
	 * and integer division makes "1000k" "0M". A non-numeric prefix throws NumberFormatException
	 * to the caller.
	 */
	private String getJVMXmx(String xmxString) {
		String maxMemory = "";
		if (StringUtils.isEmpty(xmxString)) {
			return null;
		}
		int endIndex = xmxString.length() - 1;
		String endChar = String.valueOf(xmxString.charAt(endIndex));
		if (endChar.matches("^[0-9]$")) {
			maxMemory = Long.toString((Long.parseLong(xmxString) / 1024 / 1024));
		} else if (endChar.matches("^[k,K]$")) {
			maxMemory = Long.toString((Long.parseLong(xmxString.substring(0, endIndex)) / 1024));
		} else if (endChar.matches("^[m,M]$")) {
			maxMemory = xmxString.substring(0, endIndex);
		} else if (endChar.matches("^[g,G]$")) {
			maxMemory = Long.toString((Long.parseLong(xmxString.substring(0, endIndex)) * 1024));
		} else {
			maxMemory = "0";
		}
		return maxMemory + "M";
	}

	/**
	 * Children 3 and 5 are read as name and value; with whitespace text nodes between elements
	 * these are the second and third child elements. Only values longer than 20 characters are
	 * searched, the last token containing -Xmx wins, and its first four characters are dropped.
	 */
	public Map<String, String> getJVMMax(Node childNode) {
		String max_jvm = "";
		Map<String, String> cluster = new HashMap<String, String>();
		NodeList childList = childNode.getChildNodes();
		String name = childList.item(3).getTextContent();
		String value = childList.item(5).getTextContent();
		if (value.length() > 20) {
			String[] valuelist = value.split(" ");
			for (int j = 0; j < valuelist.length; j++) {
				if (valuelist[j].contains("-Xmx")) {
					max_jvm = valuelist[j].substring(4);
				}
			}
		}
		cluster.put("name", name);
		cluster.put("max", max_jvm);
		return cluster;
	}

	public String getTestingFolder() {
		return nchome + File.separator + "bin" + File.separator;
	}

	/**
	 * Runs the four scripts one after another; testing logs its own failures and returns whatever
	 * it read, so each key is normally present, possibly as an empty string.
	 */
	public Map<String, String> NCTesting(String loghome) {
		Map<String, String> checktesting = new HashMap<String, String>();
		String checkDBConnect = null;
		String checkfilename = null;
		String checkfileduplicate = null;
		String checkmodulename = null;
		String DBConnectfile = getTestingFolder() + "checkDBConnect.bat";
		String checkFileName = getTestingFolder() + "checkFileName.bat";
		String checkFileDuplicate = getTestingFolder() + "checkFileDuplicate.bat";
		String checkModuleName = getTestingFolder() + "checkModuleName.bat";
		try {
			checkDBConnect = testing(DBConnectfile, loghome);
			checkfilename = testing(checkFileName, loghome);
			checkfileduplicate = testing(checkFileDuplicate, loghome);
			checkmodulename = testing(checkModuleName, loghome);
			checktesting.put("checkDBConnect", checkDBConnect);
			checktesting.put("checkFileName", checkfilename);
			checktesting.put("checkFileDuplicate", checkfileduplicate);
			checktesting.put("checkModuleName", checkmodulename);
		} catch (Exception e) {
			Logger.error(loghome, getClass(), e.getMessage(), e);
		}
		return checktesting;
	}

	/**
	 * Standard error is discarded so the child cannot stall on a full error pipe. Output is read
	 * to the end in 20480-character chunks before waitFor, so the script is never left blocked
	 * writing while this thread waits.
	 */
	public String testing(String filename, String loghome) throws Exception {
		String resultString = "";
		Process p = null;
		InputStream iss = null;
		BufferedReader reader = null;
		try {
			p = new ProcessBuilder(filename).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			iss = p.getInputStream();
			reader = new BufferedReader(new InputStreamReader(iss, "GBK"));
			char[] ch = new char[20480];
			int length = 0;
			while ((length = reader.read(ch)) != -1) {
				resultString += new String(ch, 0, length);
			}
			p.waitFor();
		} catch (Exception e) {
			Logger.error(loghome, getClass(), e.getMessage(), e);
		} finally {
			FileUtils.closeInputStream(iss);
			FileUtils.closeBufferedReader(reader);
			FileUtils.destroyProcess(p);
		}
		return resultString;
	}

	public String getISMSysCheck() {
		return nchome + File.separator + "iSMSysCheck" + File.separator + "checkFileDuplicate";

	}

	/**
	 * Streams the script's output line by line into a new file under getISMSysCheck, named by the
	 * current time in yyyyMMddHHmmssSSS form. Each line ends with \n whatever the platform.
	 */
	public void testingForcheckFileDuplicate(String filename, String loghome) throws InterruptedException {
		OutputStreamWriter pw = null;
		Process p = null;
		InputStream iss = null;
		BufferedReader reader = null;
		Date dt = new Date(System.currentTimeMillis());
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String sysCheckResultName = fmt.format(dt);

		String savename = getISMSysCheck() + File.separator + sysCheckResultName;
		try {
			p = new ProcessBuilder(filename).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			iss = p.getInputStream();
			reader = new BufferedReader(new InputStreamReader(iss, "GBK"));
			// FileOutputStream does not create missing directories, so an absent target folder
			// fails here and is logged.
			pw = new OutputStreamWriter(new FileOutputStream(savename), "GBK");
			String line;
			while ((line = reader.readLine()) != null) {
				pw.write(line + "\n");
			}
			p.waitFor();
		} catch (Exception e) {
			Logger.error(loghome, getClass(), e.getMessage(), e);
		} finally {
			FileUtils.closeOutputStreamWriter(pw);
			FileUtils.closeInputStream(iss);
			FileUtils.closeBufferedReader(reader);
			FileUtils.destroyProcess(p);
		}
	}

	/**
	 * Returns 0 for any text Integer.valueOf rejects, including numbers with surrounding
	 * whitespace such as " 10", and logs the element name.
	 */
	private Integer formate(String name, String value, String loghome) { // 转换连接数
		int resultValue = 0;
		try {
			resultValue = Integer.valueOf(value);
		} catch (Exception e) {
			Logger.error(loghome, getClass(), "【" + name + "】转换出错：" + e.getMessage(), e);
		}
		return resultValue;
	}


}
