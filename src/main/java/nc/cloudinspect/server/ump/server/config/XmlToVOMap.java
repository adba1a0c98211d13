/*
 * Accumulates the entries collected by the annotation scan in three lists, each created lazily by
 * its add method, so a list stays null until its first entry and readers must check for null.
 * Lombok @Data supplies the getters, setters, equals, hashCode and toString.
 */
package nc.cloudinspect.server.ump.server.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class XmlToVOMap {
	private List<XmlClassMapVO> classMapList = null;
	private List<XmlFieldMapVO> fieldMapList = null;
	private List<XmlOmitFieldMapVO> omitFieldMapList = null;

	public XmlToVOMap() {
		super();
	}

	/**
	 * Leaves omitFieldMapList null.
	 */
	public XmlToVOMap(List<XmlClassMapVO> classMapList, List<XmlFieldMapVO> fieldMapList) {
		super();
		this.classMapList = classMapList;
		this.fieldMapList = fieldMapList;
	}

	public XmlToVOMap(List<XmlClassMapVO> classMapList, List<XmlFieldMapVO> fieldMapList, List<XmlOmitFieldMapVO> omitFieldMapList) {
		super();
		this.classMapList = classMapList;
		this.fieldMapList = fieldMapList;
		this.omitFieldMapList = omitFieldMapList;
	}

	/**
	 * Appends in call order and keeps duplicates.
	 */
	public void addOmitFieldMapToList(XmlOmitFieldMapVO vo) {
		if (omitFieldMapList == null) {
			omitFieldMapList = new ArrayList<XmlOmitFieldMapVO>();
		}
		omitFieldMapList.add(vo);
	}

	public void addClassMapToList(XmlClassMapVO vo) {
		if (classMapList == null) {
			classMapList = new ArrayList<XmlClassMapVO>();
		}
		classMapList.add(vo);
	}

	public void addFieldMapList(XmlFieldMapVO vo) {
		if (fieldMapList == null) {
			fieldMapList = new ArrayList<XmlFieldMapVO>();
		}
		fieldMapList.add(vo);
	}
}
