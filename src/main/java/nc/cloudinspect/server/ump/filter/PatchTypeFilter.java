/*
 * Holds the two lists written to and read from the patch filter XML, whose class is aliased to
 * filter for XStream. Either list stays null when it is absent.
 */
package nc.cloudinspect.server.ump.filter;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

import nc.cloudinspect.server.ump.patchmng.util.FilterType;

@XStreamAlias("filter")
public class PatchTypeFilter {
	private List<FilterType> filetype;
	private List<FilterType> pathtype;

	public List<FilterType> getFiletype() {
		return filetype;
	}

	public void setFiletype(List<FilterType> filetype) {
		this.filetype = filetype;
	}

	public List<FilterType> getPathtype() {
		return pathtype;
	}

	public void setPathtype(List<FilterType> pathtype) {
		this.pathtype = pathtype;
	}

}
