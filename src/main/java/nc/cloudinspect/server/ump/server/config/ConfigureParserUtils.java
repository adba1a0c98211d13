/*
 * Converts beans to and from XML with XStream and reads properties files. Each save or load builds
 * a new XStream, turns on annotation detection, then registers class aliases, field aliases and
 * omitted fields from two sources. The first is an optional caller-supplied XmlToVOMap and the
 * second is the mapping parserObjectAnnotation derives from the bean; the caller's entries are
 * registered first. Saving prepends an XML declaration chosen by operating system and writes the
 * text to xmlPath. Loading reads xmlPath, a stream, a reader or a string. updateOrDeleteXML chains
 * a load, a callback and a save on the same path.
 */
package nc.cloudinspect.server.ump.server.config;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.List;
import java.util.Properties;

import nc.cloudinspect.server.logger.Logger;
import nc.cloudinspect.server.utils.FileUtils;
import nc.cloudinspect.server.utils.OsTypeCheck;
import nc.cloudinspect.server.utils.StringUtils;

public class ConfigureParserUtils {
	// 生成xml文件文件头
	public static final String XML_HEAD_STR = "<?xml version=\"1.0\" encoding='GBK'?>\r\n";
	/**
	 * Declaration used on hosts other than Windows; Windows gets XML_HEAD_STR with GBK instead.
	 * Both end with CRLF, so the serialized root element starts on its own line.
	 */
	public static final String XML_HEAD_STR2 = "<?xml version=\"1.0\" encoding='UTF-8'?>\r\n";
	/**
	 * Target file for saveBeanToXml, for the file-reading LoadBeanFromXml and therefore for
	 * updateOrDeleteXML; the stream, reader and string overloads ignore it.
	 */
	private String xmlPath;

	public ConfigureParserUtils(String xmlPath) {
		this.xmlPath = xmlPath;
	}

	/**
	 * 将 Object 对象序列化为 XML 文本
	 * 注解根据 clazz 转换 ，outmap 不转换
	 * 
	 * @param bean
	 * @throws Exception
	 */
	public <T> void saveBeanToXml(T bean) throws Exception {
		// With null, only the annotation mapping derived from the bean drives the aliases.
		saveBeanToXml(bean, null);
	}

	/**
	 * 将 Object 对象序列化为 XML 文本
	 * 注解根据 clazz ，outmap 双重合并转换
	 * 
	 * @param bean
	 * @param outmap 对于 T类中未做出annotation注解申明 ， outmap 做出声明
	 * @throws Exception
	 */
	public <T> void saveBeanToXml(T bean, XmlToVOMap outmap) throws Exception {
		XStream xstream = new XStream(new DomDriver());

		// Every type is permitted here, whereas the load methods narrow the list through
		// allowBeanTypes.
		xstream.allowTypesByRegExp(new String[] { ".*" });
		xstream.autodetectAnnotations(true);

		XmlBeanAnnotationMap annomap = new XmlBeanAnnotationMap();
		// If both this and outmap are null, no alias step runs and XStream uses only autodetected
		// annotations and default names.
		XmlToVOMap inmap = annomap.parserObjectAnnotation(bean);

		// 做tag标签映射
		if (outmap != null || inmap != null) {

			// The enclosing null check keeps dealXmlClassMap and dealXmlFieldMapp from throwing
			// when there is no mapping at all.
			this.dealXmlClassMap(xstream, outmap, inmap);

			this.dealXmlFieldMapp(xstream, outmap, inmap);

			// Omitted fields come from outmap only.
			this.dealXmlOmitFieldMap(xstream, outmap);
		}

		// 生成xml格式文本
		String xmlStr = xstream.toXML(bean);
		// 追加xml文件头
		if (OsTypeCheck.isWindows()) {
			// The declaration only labels the text; the bytes actually written depend on
			// FileUtils.saveFile.
			xmlStr = ConfigureParserUtils.XML_HEAD_STR + xmlStr;
		} else {
			xmlStr = ConfigureParserUtils.XML_HEAD_STR2 + xmlStr;
		}
		// 生成具体文件
		FileUtils.saveFile(xmlStr, xmlPath);
	}

	/**
	 * 将 Object 对象序列化为 XML 文本
	 * 注解根据 clazz ，outmap 双重合并转换
	 * 
	 * @param bean
	 * @param outmap
	 * @throws Exception
	 */
	public <T> String generatorXml(T bean, XmlToVOMap outmap) throws Exception {
		// Same pipeline as saveBeanToXml, but the text is returned instead of written, so xmlPath
		// is not used.
		XStream xstream = new XStream(new DomDriver());

		xstream.allowTypesByRegExp(new String[] { ".*" });
		xstream.autodetectAnnotations(true);

		XmlBeanAnnotationMap annomap = new XmlBeanAnnotationMap();
		XmlToVOMap inmap = annomap.parserObjectAnnotation(bean);

		// 做tag标签映射
		if (outmap != null || inmap != null) {

			this.dealXmlClassMap(xstream, outmap, inmap);

			this.dealXmlFieldMapp(xstream, outmap, inmap);

			this.dealXmlOmitFieldMap(xstream, outmap);
		}

		// 生成xml格式文本
		String xmlStr = xstream.toXML(bean);
		// 追加xml文件头
		if (OsTypeCheck.isWindows()) {
			xmlStr = ConfigureParserUtils.XML_HEAD_STR + xmlStr;
		} else {
			xmlStr = ConfigureParserUtils.XML_HEAD_STR2 + xmlStr;
		}
		return xmlStr;
	}

	/**
	 * 将xml文本反序列化实例化出java对象。 此方法需要传入映射关系加载
	 * 
	 * @param clazz
	 *            加载出java对象的class对象
	 * @param xmlTomap
	 *            (可选)传入自己定义的xml标签与java bean的映射关系
	 * @return 加载出的java bean对象
	 * @throws Exception
	 */
	public <T> T LoadBeanFromXml(Class<T> clazz, XmlToVOMap xmlTomap) throws Exception {
		// 实例化XStream
		XStream xstream = new XStream(new DomDriver()) {
			// The custom mapper lets this file overload skip elements that match no field instead
			// of failing.
			@Override
			protected MapperWrapper wrapMapper(MapperWrapper next) {
				return new MapperWrapper(next) {
					@Override
					public boolean shouldSerializeMember(@SuppressWarnings("rawtypes") Class definedIn, String fieldName) {
						try {
							// definedIn is Object.class when no bean class declares the name. The
							// member is then kept only if the tag resolves to a class, so an
							// unexpected tag such as <extra> is ignored.
							return (definedIn != Object.class || realClass(fieldName) != null);
						} catch (CannotResolveClassException cnrce) {
							return false;
						}
					}
				};
			}
		};
		// Loading admits only the standard types, the target class, its package tree,
		// nc.cloudinspect.server.** and any classes aliased below.
		this.allowBeanTypes(xstream, clazz);
		xstream.autodetectAnnotations(true);

		// 获取注解类中的映射关系
		XmlBeanAnnotationMap annomap = new XmlBeanAnnotationMap();
		// An instance is built only to read its annotations, so clazz needs an accessible
		// no-argument constructor.
		XmlToVOMap inmap = annomap.parserObjectAnnotation(clazz.getDeclaredConstructor().newInstance());

		// 为xstream设定类别名
		this.dealXmlClassMap(xstream, xmlTomap, inmap);

		// 为xstream设置属性别名
		this.dealXmlFieldMapp(xstream, xmlTomap, inmap);

		// 为xstream设置不需要处理的字段
		this.dealXmlOmitFieldMap(xstream, xmlTomap);

		T bean = null;
		FileInputStream fin = null;
		try {
			// 获取文件流
			fin = new FileInputStream(new File(this.xmlPath));
			// 反序列化xml实例化java对象
			bean = (T) xstream.fromXML(fin);
		} catch (Exception e) {
			throw e;
		} finally {
			// 关闭文件流
			FileUtils.closeInputStream(fin);
		}

		return bean;

	}

	/**
	 * 
	 * @param clazz
	 * @param xmlTomap
	 * @param fin
	 *            传入文件的inputstream
	 * @return
	 * @throws Exception
	 */
	public <T> T LoadBeanFromXml(Class<T> clazz, XmlToVOMap xmlTomap, InputStream fin) throws Exception {
		// 实例化XStream
		XStream xstream = new XStream(new DomDriver());
		// Same setup as the file overload but without the tolerant mapper, so a tag matching no
		// field makes fromXML throw.
		this.allowBeanTypes(xstream, clazz);
		xstream.autodetectAnnotations(true);

		// 获取注解类中的映射关系
		XmlBeanAnnotationMap annomap = new XmlBeanAnnotationMap();
		XmlToVOMap inmap = annomap.parserObjectAnnotation(clazz.getDeclaredConstructor().newInstance());

		// 为xstream设定类别名
		this.dealXmlClassMap(xstream, xmlTomap, inmap);
		// 为xstream设置属性别名
		this.dealXmlFieldMapp(xstream, xmlTomap, inmap);
		// 为xstream设置不需要处理的字段
		this.dealXmlOmitFieldMap(xstream, xmlTomap);

		T bean = null;
		try {
			// 反序列化xml实例化java对象
			bean = (T) xstream.fromXML(fin);
		} catch (Exception e) {
			throw e;
		} finally {
			// 关闭文件流
			FileUtils.closeInputStream(fin);
		}
		return bean;

	}

	/**
	 * 
	 * @param clazz
	 * @param xmlTomap
	 * @param reader
	 *            传入文件的reader
	 * @return
	 * @throws Exception
	 */
	public <T> T LoadBeanFromXml(Class<T> clazz, XmlToVOMap xmlTomap, Reader reader) throws Exception {
		// 实例化XStream
		XStream xstream = new XStream(new DomDriver());
		this.allowBeanTypes(xstream, clazz);
		xstream.autodetectAnnotations(true);

		// 获取注解类中的映射关系
		XmlBeanAnnotationMap annomap = new XmlBeanAnnotationMap();
		XmlToVOMap inmap = annomap.parserObjectAnnotation(clazz.getDeclaredConstructor().newInstance());

		// 为xstream设定类别名
		this.dealXmlClassMap(xstream, xmlTomap, inmap);
		// 为xstream设置属性别名
		this.dealXmlFieldMapp(xstream, xmlTomap, inmap);
		// 为xstream设置不需要处理的字段
		this.dealXmlOmitFieldMap(xstream, xmlTomap);

		T bean = null;
		try {
			// 反序列化xml实例化java对象
			bean = (T) xstream.fromXML(reader);
		} catch (Exception e) {
			throw e;
		} finally {
			// 关闭文件流
			FileUtils.closeReader(reader);
		}
		return bean;

	}

	/**
	 * 将xml文本反序列化实例化出java对象。 此方法需要传入映射关系加载
	 *
	 * @param clazz
	 *            加载出java对象的class对象
	 * @param xmlTomap
	 *            (可选)传入自己定义的xml标签与java bean的映射关系
	 * @param xml
	 *            xml文本
	 * @return 加载出的java bean对象
	 * @throws Exception
	 */
	public <T> T LoadBeanFromXml(Class<T> clazz, XmlToVOMap xmlTomap, String xml) throws Exception {
		// 实例化XStream
		XStream xstream = new XStream(new DomDriver());
		this.allowBeanTypes(xstream, clazz);
		xstream.autodetectAnnotations(true);

		// 获取注解类中的映射关系
		XmlBeanAnnotationMap annomap = new XmlBeanAnnotationMap();
		XmlToVOMap inmap = annomap.parserObjectAnnotation(clazz.getDeclaredConstructor().newInstance());

		// 为xstream设定类别名
		this.dealXmlClassMap(xstream, xmlTomap, inmap);

		// 为xstream设置属性别名
		this.dealXmlFieldMapp(xstream, xmlTomap, inmap);

		// 为xstream设置不需要处理的字段
		this.dealXmlOmitFieldMap(xstream, xmlTomap);

		// 反序列化xml实例化java对象
		T bean = (T) xstream.fromXML(xml);

		return bean;

	}

	/**
	 * 对现有的xml文件的修改
	 *
	 * @param back
	 *            对xml的修改和删除操作的回调监听器 不能为空
	 * @param clazz
	 *            加载出java对象的class对象
	 * @param xmlTomap
	 *            (可选)传入自己定义的xml标签与java bean的映射关系
	 * @throws Exception
	 */
	public <T> void updateOrDeleteXML(IXMLOperatorCallback<T> back, Class<T> clazz, XmlToVOMap xmlTomap) throws Exception {
		if (back == null) {
			// Checked first, so no file is read when there is no callback.
			throw new Exception("第一个参数不能为空，请传入实现了接口IXMLOperatorCallback的对象保证对象的修改或者删除操作");
		}
		// 加载返回
		T bean = null;
		// Loads from xmlPath. The callback edits this instance in place, and the same mapping then
		// writes it back to the same path. An exception from the callback therefore leaves the
		// file unchanged.
		bean = this.LoadBeanFromXml(clazz, xmlTomap);
		// 进行修改或者删除操作
		back.xmlOperatorCallback(bean);
		// 存储修改后的xml文本
		this.saveBeanToXml(bean, xmlTomap);

	}

	/**
	 * 为xstream设置不需要处理的字段
	 * 
	 * @param xstream
	 * @param outXmlTomap
	 */
	private void dealXmlOmitFieldMap(XStream xstream, XmlToVOMap outXmlTomap) {
		// 处理需要忽略的属性
		if (outXmlTomap != null) {
			// 获取外部传入的xml与javabean的映射关系 ： 需忽略的属性
			List<XmlOmitFieldMapVO> omitFieldMapList = outXmlTomap.getOmitFieldMapList();
			// A null list counts as empty.
			int ofmlistSize = omitFieldMapList == null ? 0 : omitFieldMapList.size();

			XmlOmitFieldMapVO xofmVO = null;
			for (int k = 0; k < ofmlistSize; k++) { // 循环设置需要隐藏的字段信息
				xofmVO = omitFieldMapList.get(k);
				// Each entry hides the named field of its class from both reading and writing.
				xstream.omitField(xofmVO.getClazz(), xofmVO.getName());
			}
		}
	}

	/**
	 * 为xstream设置属性别名
	 * 
	 * @param xstream
	 * @param outXmlTomap
	 * @param inmap
	 * @throws Exception
	 */
	private void dealXmlFieldMapp(XStream xstream, XmlToVOMap outXmlTomap, XmlToVOMap inmap) throws Exception {
		// The save methods never reach this exception because they check the same condition first.
		if (outXmlTomap == null && inmap == null) {
			throw new Exception("请传入xml标签与javabean的映射关系或者应用xstream标签映射javabean与xml标签关系");
		}
		// 获取外部传入的xml与javabean的映射关系 ： 属性的标签
		List<XmlFieldMapVO> fieldMapList;
		int fmlistSize;
		if (outXmlTomap != null) {
			fieldMapList = outXmlTomap.getFieldMapList();
			fmlistSize = fieldMapList == null ? 0 : fieldMapList.size();

			XmlFieldMapVO xfmVO = null;
			for (int j = 0; j < fmlistSize; j++) { // 循环设置类属性的别名
				xfmVO = fieldMapList.get(j);
				// Caller aliases are registered before the annotation-derived ones below.
				xstream.aliasField(xfmVO.getTagName(), xfmVO.getFieldClazz(), xfmVO.getFieldName());
			}
		}

		// 获取注解的xml与javabean的映射关系
		if (inmap != null) {
			fieldMapList = inmap.getFieldMapList();
			fmlistSize = fieldMapList == null ? 0 : fieldMapList.size();

			XmlFieldMapVO xfmVO = null;
			for (int j = 0; j < fmlistSize; j++) { // 循环设置类属性的别名
				xfmVO = fieldMapList.get(j);
				xstream.aliasField(xfmVO.getTagName(), xfmVO.getFieldClazz(), xfmVO.getFieldName());
			}
		}
	}

	/**
	 * 为xstream设定类别名
	 * 
	 * @param xstream
	 * @param outXmlTomap
	 * @param inmap
	 * @throws Exception
	 */
	private void dealXmlClassMap(XStream xstream, XmlToVOMap outXmlTomap, XmlToVOMap inmap) throws Exception {

		if (outXmlTomap == null && inmap == null) {
			throw new Exception("请传入xml标签与javabean的映射关系或者应用xstream标签映射javabean与xml标签关系");
		}

		// 获取外部传入的xml与javabean的映射关系 ： 类的标签
		List<XmlClassMapVO> classMapList = null;
		int cmlistSize = 0;

		if (outXmlTomap != null) {
			classMapList = outXmlTomap.getClassMapList();
			cmlistSize = classMapList == null ? 0 : classMapList.size();

			XmlClassMapVO xcmVO = null;
			for (int i = 0; i < cmlistSize; i++) { // 循环设置类的别名
				xcmVO = classMapList.get(i);
				xstream.alias(xcmVO.getTagName(), xcmVO.getVoClazz());
				// Each aliased class is also added to the allow list, so an aliased type outside
				// the bean's package can still be deserialized.
				xstream.allowTypes(new Class[] { xcmVO.getVoClazz() });
			}
		}

		// 获取xml与javabean的映射关系 ： 类的标签
		if (inmap != null) {
			classMapList = inmap.getClassMapList();
			cmlistSize = classMapList == null ? 0 : classMapList.size();

			XmlClassMapVO xcmVO = null;
			for (int i = 0; i < cmlistSize; i++) { // 循环设置类的别名
				xcmVO = classMapList.get(i);
				xstream.alias(xcmVO.getTagName(), xcmVO.getVoClazz());
				xstream.allowTypes(new Class[] { xcmVO.getVoClazz() });
			}
		}

	}

	/**
	 * 根据输入的文件路径获取properties
	 * 
	 * @param propFilePath
	 * @return
	 */
	public Properties getProperties(String propFilePath) {
		PropertiesEnhancedVersion enhancedProp = null;
		// A null or empty path returns null rather than an empty Properties.
		if (StringUtils.isNullOrEmpty(propFilePath))
			return null;
		Properties p = null;
		if (enhancedProp == null) {
			// A missing or unreadable file yields an empty Properties with the error logged, and
			// that is still wrapped in PropertiesEnhancedVersion.
			p = ConfigureParserUtils.readProperties(propFilePath);
			enhancedProp = new PropertiesEnhancedVersion(p);
		}
		return enhancedProp;

	}

	/**
	 * 为xstream设定允许反序列化的类型：标准类型、目标类及其所在包
	 * 
	 * @param xstream
	 * @param clazz
	 */
	private void allowBeanTypes(XStream xstream, Class<?> clazz) {
		// Starts from XStream's default allow list of standard types before adding the bean's
		// types.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypes(new Class[] { clazz });
		String name = clazz.getName();
		// For nc.cloudinspect.server.ump.server.config.Server, idx is the last dot, so the
		// wildcard nc.cloudinspect.server.ump.server.config.** admits that package and its
		// subpackages. A class in the default package has no dot (idx is -1), so only the class
		// itself and the defaults are allowed.
		int idx = name.lastIndexOf('.');
		if (idx > 0) {
			xstream.allowTypesByWildcard(new String[] { name.substring(0, idx) + ".**", "nc.cloudinspect.server.**" });
		}
	}

	/**
	 * Uses try-with-resources. Any failure is logged, and the possibly partly filled Properties is
	 * returned rather than null.
	 */
	private static Properties readProperties(String path) {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(path)) {
			p.load(in);
		} catch (Exception e) {
			Logger.error(ConfigureParserUtils.class, e.getMessage(), e);
		}
		return p;
	}
}
