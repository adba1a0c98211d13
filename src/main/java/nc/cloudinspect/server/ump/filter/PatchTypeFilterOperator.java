/*
 * Keeps a per-install XML file of patch file and path filters and merges it with a shared initial
 * config file. The constructor fixes both locations: the per-install file sits under the
 * repository directory for the config path derived from nchome, and the initial file sits under
 * the init config directory. load and loadPaths each call save first, so a missing per-install
 * file is created with defaults before it is read. They then return that file's entries followed
 * by initial-file entries not already listed. Read and write failures are only logged at debug
 * level.
 */
package nc.cloudinspect.server.ump.filter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.ump.patchmng.util.FilterType;
import nc.cloudinspect.server.ump.server.config.ConfigureParserUtils;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.vo.ConstantVO;

public class PatchTypeFilterOperator {

	private String configFilePath;
	private String filePath;
	private String initFilePath;

	/**
	 * configFilePath is also passed as the first argument of every log call in this class.
	 */
	public PatchTypeFilterOperator(String nchome) {
		this.initFilePath = ConstantVO.INIT_CONFIG_PATH + ConstantVO.PATCH_FILE_FILTER;
		this.configFilePath = FileUtils.getConfigFilePath(nchome);
		this.filePath = ConstantVO.UMPREPO + configFilePath + ConstantVO.PATCH_FILE_FILTER;
	}

	/**
	 * Writes the default filter configuration if the file does not exist yet.
	 */
	public void save() {
		// Defaults are written only when the file is absent, so an existing file, even an empty
		// one, is left untouched.
		File file = new File(filePath);
		if (!file.exists()) {
			try {
				// A failure in saveBeanToXml is caught on its own and leaves the newly created
				// file as it is; any other failure falls to the outer catch.
				file.createNewFile();
				// Entries are stored as plain strings and take three forms: whole names, suffixes
				// like .sql, or path fragments like /sql/DB2.
				List<String> fileFilter = new ArrayList<String>();
				fileFilter.add("DownLoadFileSummary.xml");
				fileFilter.add("installpatch.xml");
				fileFilter.add("META-INF/packmetadata.xml");
				fileFilter.add("packmetadata.xml");
				fileFilter.add("replacement/META-INF/packmetadata.xml");
				fileFilter.add("PatchDesc.xml");
				fileFilter.add("ProjectID.xml");
				fileFilter.add(".doc");
				fileFilter.add(".docx");
				fileFilter.add("readme.txt");
				fileFilter.add("patchfileInfos.xml");
				fileFilter.add("META-INF/MANIFEST.MF");
				fileFilter.add("replacement/META-INF/MANIFEST.MF");
				fileFilter.add("fileTime.xml");
				fileFilter.add(".sql");
				fileFilter.add("/sql/DB2");
				fileFilter.add("/sql/ORACLE");
				fileFilter.add("/sql/SQLSERVER");
				fileFilter.add("DB2/sql/");
				fileFilter.add("ORACLE/sql/");
				fileFilter.add("SQLSERVER/sql/");
				fileFilter.add("patchProjectTypes.xml");

				List<String> pathFilter = new ArrayList<String>();
				
				// Path entries go into a separate list and are returned only by loadPaths.
				pathFilter.add("/hotwebs/nccloud/resources/__SOURCE__CODE__/.babelrc");
				pathFilter.add("/hotwebs/nccloud/resources/__SOURCE__CODE__/postcss.config.js");
				pathFilter.add("/hotwebs/nccloud/resources/__SOURCE__CODE__/template/index.html");

				PatchTypeFilter filter = new PatchTypeFilter();
				List<FilterType> filetype = null;

				if (fileFilter != null && fileFilter.size() > 0) {
					filetype = new ArrayList<FilterType>();
					FilterType type = null;
					for (String v : fileFilter) {
						type = new FilterType();
						type.setValue(v);
						filetype.add(type);
					}
					filter.setFiletype(filetype);
				}

				List<FilterType> pathtype = null;
				if (pathFilter != null && pathFilter.size() > 0) {
					pathtype = new ArrayList<FilterType>();
					FilterType type = null;
					for (String v : pathFilter) {
						type = new FilterType();
						type.setValue(v);
						pathtype.add(type);
					}
					filter.setPathtype(pathtype);
				}

				// The populated bean is written to the same filePath that load and loadPaths read.
				ConfigureParserUtils util = new ConfigureParserUtils(filePath);
				try {
					util.saveBeanToXml(filter);
				} catch (Exception e) {
					Logger.debug(configFilePath, getClass(), "保存文件【" + filePath + "】失败", e);
				}
			} catch (Exception e) {
				Logger.debug(configFilePath, getClass(), "创建文件【" + filePath + "】失败", e);
			}
		}
	}

	public List<String> load() {
		save();
		List<String> result = new ArrayList<String>();
		ConfigureParserUtils util = new ConfigureParserUtils(filePath);
		try {
			// A null bean or a null filetype list adds nothing here and raises no error.
			PatchTypeFilter filter = util.LoadBeanFromXml(PatchTypeFilter.class, null);
			if (filter != null && filter.getFiletype() != null) {
				for (FilterType type : filter.getFiletype()) {
					result.add(type.getValue());
				}
			}
		} catch (Exception e) {
			Logger.debug(configFilePath, getClass(), "加载文件【" + filePath + "】失败", e);
		}
		
		// Initial-file values are appended after the per-install ones and skipped when already
		// present. For per-install [a, b] and initial [b, c], the result is [a, b, c]. Duplicates
		// within the per-install file itself are kept.
		ConfigureParserUtils initUtil = new ConfigureParserUtils(initFilePath);
		try {
			PatchTypeFilter filter = initUtil.LoadBeanFromXml(PatchTypeFilter.class, null);
			if (filter != null && filter.getFiletype() != null) {
				for (FilterType type : filter.getFiletype()) {
					if (result.contains(type.getValue())) {
						continue;
					}
					result.add(type.getValue());
				}
			}
		} catch (Exception e) {
			Logger.debug(configFilePath, getClass(), "加载文件【" + initFilePath + "】失败", e);
		}
		
		// If one source fails, the other's entries are still returned; if both fail, the list is
		// empty rather than null.
		return result;
	}
	
	public List<String> loadPaths() {
		// Follows the same steps as load, but over the pathtype lists of both files.
		save();
		List<String> result = new ArrayList<String>();
		ConfigureParserUtils util = new ConfigureParserUtils(filePath);
		try {
			PatchTypeFilter filter = util.LoadBeanFromXml(PatchTypeFilter.class, null);
			if (filter != null && filter.getPathtype() != null) {
				for (FilterType type : filter.getPathtype()) {
					result.add(type.getValue());
				}
			}
		} catch (Exception e) {
			Logger.debug(configFilePath, getClass(), "加载文件【" + filePath + "】失败", e);
		}
		
		ConfigureParserUtils initUtil = new ConfigureParserUtils(initFilePath);
		try {
			PatchTypeFilter filter = initUtil.LoadBeanFromXml(PatchTypeFilter.class, null);
			if (filter != null && filter.getPathtype() != null) {
				for (FilterType type : filter.getPathtype()) {
					if (result.contains(type.getValue())) {
						continue;
					}
					result.add(type.getValue());
				}
			}
		} catch (Exception e) {
			Logger.debug(configFilePath, getClass(), "加载文件【" + initFilePath + "】失败", e);
		}
		
		return result;
	}

}
