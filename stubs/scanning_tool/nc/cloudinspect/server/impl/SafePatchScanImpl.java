/*
 * 安全补丁检测工具（lib/scanning_tool.jar）的替身（stand-in），不是原工具本身。pom将本目录编译打包为
 * 安装目录（及target/test-home）的lib/scanning_tool.jar，SPService用URLClassLoader加载本类。
 * 安全补丁库为安装目录下的MD5hash.zip：每个产品版本一个散列文件“<产品版本>.txt”（UTF-8），每行
 *   补丁号|分组|补丁名称|文件（相对nchome）|MD5
 * 一个补丁可有多行（多个文件），#开头为注释。补丁的文件在nchome中都存在且MD5一致即为已安装，否则为缺失。
 * 产品版本取nchome的NC版本（为空时取productVersion）；补丁库中没有该版本的散列文件时抛出“获取散列文件失败”。
 * 返回{groups：分组 -> 该组补丁（code、name、installed、unmatched为不存在或MD5不一致的文件）,
 *      infomap：检测信息（服务识别码、版本、nchome、已安装与缺失个数）}。isUlt不区分。
 */
package nc.cloudinspect.server.impl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nc.cloudinspect.server.itf.ISafePatchScan;

public class SafePatchScanImpl implements ISafePatchScan {

	@Override
	public Object[] excuteScan(String serviceNum, String productVersion) throws Exception {
		return excuteScan(serviceNum, productVersion, System.getProperty("home"), null, false);
	}

	@Override
	public Object[] excuteScan(String serviceNum, String productVersion, String nchome, String ncVersion) throws Exception {
		return excuteScan(serviceNum, productVersion, nchome, ncVersion, false);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object[] excuteScan(String serviceNum, String productVersion, String nchome, String ncVersion, boolean isUlt)
			throws Exception {
		String version = ncVersion == null || ncVersion.isEmpty() ? productVersion : ncVersion;
		System.setProperty("home", nchome);
		System.setProperty("scan.homeversion", version);
		List<String> lines;
		try (ZipFile zip = new ZipFile("MD5hash.zip")) {
			ZipEntry entry = zip.getEntry(version + ".txt");
			if (entry == null) {
				throw new Exception("获取散列文件失败");
			}
			lines = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8).lines().toList();
		}
		Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
		Map<String, Map<String, Object>> patches = new LinkedHashMap<>();
		for (String line : lines) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|");
			Map<String, Object> patch = patches.computeIfAbsent(f[0], code -> {
				Map<String, Object> p = new LinkedHashMap<>();
				p.put("code", code);
				p.put("name", f[2]);
				p.put("unmatched", new ArrayList<String>());
				groups.computeIfAbsent(f[1], g -> new ArrayList<>()).add(p);
				return p;
			});
			File file = new File(nchome, f[3]);
			if (!file.isFile() || !f[4].trim().equalsIgnoreCase(HexFormat.of()
					.formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))))) {
				((List<String>) patch.get("unmatched")).add(f[3]);
			}
		}
		int installed = 0;
		for (Map<String, Object> p : patches.values()) {
			boolean ok = ((List<?>) p.get("unmatched")).isEmpty();
			p.put("installed", ok);
			installed += ok ? 1 : 0;
		}
		Map<String, Object> infomap = new LinkedHashMap<>();
		infomap.put("serviceNum", serviceNum);
		infomap.put("productVersion", productVersion);
		infomap.put("ncVersion", version);
		infomap.put("nchome", nchome);
		infomap.put("installed", installed);
		infomap.put("missing", patches.size() - installed);
		return new Object[] { groups, infomap };
	}
}
