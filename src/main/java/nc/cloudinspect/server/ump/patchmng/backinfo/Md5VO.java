/*
 * Pairs a patch key with a checksum string. Equality and sort order both use only patchId, which
 * lets Md5Util find an entry in a sorted array by key alone.
 */
package nc.cloudinspect.server.ump.patchmng.backinfo;

import java.io.Serializable;

public class Md5VO implements Comparable<Md5VO>, Serializable{
	
	private static final long serialVersionUID = 1L;
	private String patchId;
	private String md5;
	
	public Md5VO(){
	}
	
	public Md5VO(String patchId,String md5){
		this.patchId=patchId;
		this.md5=md5;
	}

	/**
	 * True for the same instance or for another Md5VO with an equal patchId; md5 is not compared.
	 */
	public boolean equals(Object obj){		
		if(super.equals(obj)){
			return true;
		}	
		if(obj instanceof Md5VO){
			Md5VO p=(Md5VO)obj;
			if(this.patchId.equals(p.patchId)){
				return true;
			}
			
		}
		
		return false;
	}
	
	public void setPatchId(String patchId) {
		this.patchId = patchId;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getPatchId() {
		return patchId;
	}

	@Override
	public int compareTo(Md5VO o) {
		if(this.patchId.compareTo(o.patchId)>0){
			return 1;
		}
		if(this.patchId.compareTo(o.patchId)<0){
			return -1;
		}
		return 0;
	}
	
	
}
