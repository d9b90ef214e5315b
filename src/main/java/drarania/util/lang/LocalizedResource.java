package drarania.util.lang;

/**
 * 	 This class located resourse references for every
 * 	 resource in a map. It also contains string (trans) 
 * 	 attribute to store translation text.
 */

public class LocalizedResource {	
	private String lidKey;
	private String lidString;
	
	public void setKey(String lid_k){
		lidKey = lid_k;
	}
	
	public void setString(String lid_s){
		lidString = lid_s;
	}
	
	public String getString() {
		return	lidString;
	}
	
	public String getKey(){
		return lidKey;
	}
	
}
