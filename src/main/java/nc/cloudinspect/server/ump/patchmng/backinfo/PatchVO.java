/*
 * Pairs a patch key with a number. Equality uses patchId while natural ordering uses number, so
 * two objects can be equal yet compare as different, or compare as 0 yet be unequal.
 */
package nc.cloudinspect.server.ump.patchmng.backinfo;

import java.io.Serializable;

public class PatchVO implements Comparable<PatchVO>,Serializable{
	
	private static final long serialVersionUID = 1L;
	private String patchId;
	private Integer number;
	
	public PatchVO(){
	}
	
	public boolean equals(Object obj){		
		if(super.equals(obj)){
			return true;
		}	
		if(obj instanceof PatchVO){
			PatchVO p=(PatchVO)obj;
			if(this.patchId.equals(p.patchId)){
				return true;
			}
			
		}
		
		return false;
	}
	
	public PatchVO(String patchId,int number){
		this.patchId=patchId;
		this.number=number;
	}
	
	public String getPatchId() {
		return patchId;
	}

	public void setPatchId(String patchId) {
		this.patchId = patchId;
	}

	@Override
	public int compareTo(PatchVO other) {
		// Orders by number alone. Both objects need a number set, since the default constructor
		// leaves it null.
		if(this.number.compareTo(other.number)>0){
			return 1;
		}
		if(this.number.compareTo(other.number)<0){
			return -1;
		}
		return 0;
	}

	public int getNumber() {
		// Returns -1 when number was never set.
		if(number!=null){
			return number;
		}
		return -1;
	}

	public void setNumber(int number) {
		this.number = number;
	}
	
	
}
