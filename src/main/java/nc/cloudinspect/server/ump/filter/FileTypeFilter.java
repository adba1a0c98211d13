/*
 * Exposes the file and path exclusion lists for one nchome. Each getter call re-runs the
 * operator's load, which rereads both XML files, with no caching.
 */
package nc.cloudinspect.server.ump.filter;

import java.util.List;

import lombok.Data;

@Data
public class FileTypeFilter {
	private String nchome;
	private PatchTypeFilterOperator operator;

	public FileTypeFilter(String nchome) {
		this.nchome = nchome;
		this.operator = new PatchTypeFilterOperator(nchome);
	}

	public List<String> getFileFilter() {
		return operator.load();
	}
	
	public List<String> getPathFilter() {
		return operator.loadPaths();
	}

}
