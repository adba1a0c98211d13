/*
 * Walks a sample object graph and collects its XStream annotations into one XmlToVOMap of
 * tag-to-class, tag-to-field and implicit item-name entries, as the basis for later XML parsing.
 * parserObjectAnnotation dispatches on the value: collections and maps are walked element by
 * element, and other objects yield a class entry plus, when annotated, a field scan through
 * parserFieldsAnnotation. That field scan recurses back into parserObjectAnnotation for each field
 * value or generic element type. Each child result is merged into its caller's map by
 * addClassMapToList, so entries appear depth-first; cyclicChecker is state shared across these
 * calls.
 */
package nc.cloudinspect.server.ump.server.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class XmlBeanAnnotationMap {
	/**
	 * Holds the objects on the current recursion path, which are removed again on each normal
	 * return; contains uses equals, so an equal but distinct object also counts as a revisit and
	 * returns null.
	 */
	private Collection<Object>  cyclicChecker  = new ArrayList<Object>(); 

	/**
	 * 解析传入对象的 相关注解关系，后面作为根据xml解析的依据
	 */
	public XmlToVOMap parserObjectAnnotation(Object object) throws Exception {
		if(object ==null)
			return null;
		XmlToVOMap xmlTovoMap = new XmlToVOMap();
		XmlToVOMap tempxmlTovoMap = new XmlToVOMap();
		XStreamAlias xstreamalias = null;
		String tagName = null;
		//防止循环引用导致无限递归
		if(cyclicChecker.contains(object)){
			return null;
		}
		cyclicChecker.add(object);
		if (object instanceof Collection) {
			for (Iterator<?> i = ((Collection<?>) object).iterator(); i.hasNext();) {
				tempxmlTovoMap = parserObjectAnnotation(i.next());
				if(tempxmlTovoMap !=null)
					addClassMapToList(tempxmlTovoMap, xmlTovoMap);
			}
		} else if (object instanceof Map) {
			for (Iterator<?> i = ((Map<?, ?>) object).keySet().iterator(); i.hasNext();) {
				Object key = i.next();
				tempxmlTovoMap = parserObjectAnnotation(key);
				if(tempxmlTovoMap !=null)
					addClassMapToList(tempxmlTovoMap, xmlTovoMap);
				tempxmlTovoMap = parserObjectAnnotation(((Map<?, ?>) object).get(key));
				if(tempxmlTovoMap !=null)
					addClassMapToList(tempxmlTovoMap, xmlTovoMap);
			}
		} else {//不是 “Collection” 和 “Map”
			xstreamalias = object.getClass().getAnnotation(XStreamAlias.class);
			if (xstreamalias != null && xstreamalias.value().length() > 0) {
				tagName = xstreamalias.value();
			}
			// Without a class-level alias, a class that also lacks XStreamImplicit is recorded
			// under its fully qualified name and its fields are not scanned; e.g. a String value
			// yields ("java.lang.String", String.class) and stops there.
			if (xstreamalias == null || tagName.length() == 0) {
				XStreamImplicit ignoreTagName = object.getClass().getAnnotation(XStreamImplicit.class);
				if (ignoreTagName==null ) {
					xmlTovoMap.addClassMapToList(new XmlClassMapVO(object.getClass().getName(),object.getClass()));
					cyclicChecker.remove(object);
					return xmlTovoMap;
				}
				if (ignoreTagName.itemFieldName().length() > 0) {
					XmlOmitFieldMapVO ignoretag = new XmlOmitFieldMapVO(ignoreTagName.itemFieldName(),object.getClass());
					xmlTovoMap.addOmitFieldMapToList(ignoretag);
				}
			}
			// tagName is still null here when the class carries XStreamImplicit but no alias.
			xmlTovoMap.addClassMapToList(new XmlClassMapVO(tagName,object.getClass()));
			tempxmlTovoMap = parserFieldsAnnotation(object);
			if(tempxmlTovoMap !=null)
				addClassMapToList(tempxmlTovoMap, xmlTovoMap);
		}
		cyclicChecker.remove(object);	
		return xmlTovoMap;
	}

	public XmlToVOMap parserFieldsAnnotation(Object object) throws Exception {
		XmlToVOMap xmlTovoMap = new XmlToVOMap();
		XmlToVOMap tempxmlTovoMap = new XmlToVOMap();
		Field[] fildes = object.getClass().getDeclaredFields();
		XStreamAlias fieldAnnotation = null;
		XmlFieldMapVO xmlFieldMapVo= null;
		// Only fields declared on this class are read, not inherited ones; an alias yields a field
		// entry keyed by the declaring class, otherwise an implicit item name yields an omit
		// entry.
		for (Field field : fildes) {
			fieldAnnotation = field.getAnnotation(XStreamAlias.class);
			if (fieldAnnotation != null) {
				if (fieldAnnotation.value().length() > 0) {
					xmlFieldMapVo = new XmlFieldMapVO(fieldAnnotation.value(),object.getClass(),field.getName());
					xmlTovoMap.addFieldMapList(xmlFieldMapVo);
				}
			}else{
				XStreamImplicit ignoreTagName = field.getAnnotation(XStreamImplicit.class);
				if(ignoreTagName!=null && ignoreTagName.itemFieldName().length() > 0){//获取属性标签上的XStreamImplicit注解
					XmlOmitFieldMapVO  ignoretag = new XmlOmitFieldMapVO(ignoreTagName.itemFieldName(),object.getClass());
					xmlTovoMap.addOmitFieldMapToList(ignoretag);
				}
			}
			field.setAccessible(true);
			if( field.get(object) instanceof Collection || field.get(object) instanceof Map){//针对一个类属性值 先后是List<String> List<vo>
				ParameterizedType paratype = null;
				if (field.getGenericType() instanceof ParameterizedType){
					paratype = ((ParameterizedType) field.getGenericType());
				} 
				// For generic collections and maps the element types are scanned rather than the
				// contents: each type argument is cast to Class and built with its no-argument
				// constructor, so List<Foo> scans a fresh Foo even when the list is empty.
				if (paratype != null) {
					Type[] types = paratype.getActualTypeArguments();
					for (Type type : types) {
						Class<?> clazz = (Class<?>)type;
						tempxmlTovoMap = parserObjectAnnotation(clazz.getDeclaredConstructor().newInstance());
						if(tempxmlTovoMap !=null)
							addClassMapToList(tempxmlTovoMap, xmlTovoMap);
					}
				}
			}else {
				// A null field value returns null from parserObjectAnnotation and adds nothing.
				tempxmlTovoMap =parserObjectAnnotation(field.get(object));
				if(tempxmlTovoMap !=null)
					addClassMapToList(tempxmlTovoMap, xmlTovoMap);
			}
		}
		return xmlTovoMap;
		
	}	
	

	
	/**
	 * 获取子类的(xml tag 和vo的关系) 添加到主类
	 */
	private void addClassMapToList(XmlToVOMap tempxmlTovoMap, XmlToVOMap xmlTovoMap) {
		// Appends the child's class, field and omit entries to the parent in that order, skipping
		// any list that is null or empty.
		if(tempxmlTovoMap!=null && tempxmlTovoMap.getClassMapList()!=null  && tempxmlTovoMap.getClassMapList().size() >0){
			for (XmlClassMapVO xmlClassMapVO : tempxmlTovoMap.getClassMapList()) {
				xmlTovoMap.addClassMapToList(xmlClassMapVO);
			}
		}
		if(tempxmlTovoMap!=null && tempxmlTovoMap.getFieldMapList() !=null  && tempxmlTovoMap.getFieldMapList().size() >0){
			addFieldMapList(tempxmlTovoMap, xmlTovoMap);
		}
		if(tempxmlTovoMap!=null && tempxmlTovoMap.getOmitFieldMapList() !=null  && tempxmlTovoMap.getOmitFieldMapList().size() >0){
			addIgnoreTagToList(tempxmlTovoMap, xmlTovoMap);
		}
		
	}
	
	/**
	 * 获取子类的(可忽略属性) 添加到主类
	 */
	private void addIgnoreTagToList(XmlToVOMap tempxmlTovoMap, XmlToVOMap xmlTovoMap) {
		for (XmlOmitFieldMapVO xmlOmitFieldMapVO : tempxmlTovoMap.getOmitFieldMapList()) {
			xmlTovoMap.addOmitFieldMapToList(xmlOmitFieldMapVO);
		}
	}
	/**
	 * 获取子类的(xml tag 和属性关系) 添加到主类
	 */
	private void addFieldMapList(XmlToVOMap tempxmlTovoMap, XmlToVOMap xmlTovoMap) {
		for (XmlFieldMapVO xmlFieldMapVO : tempxmlTovoMap.getFieldMapList()) {
			xmlTovoMap.addFieldMapList(xmlFieldMapVO);
		}
		
	}
}
