/*
 * List of sources with lookups by ID that skip null entries. getById returns the first match or
 * null, and getIndexById returns its position or -1.
 */
package tv.simple.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SourceList extends ArrayList<Source> implements Serializable {

	public SourceList(List<Source> sources) {
		super(sources);
	}
	
	public Source getById(String id){
		for(Source source : this){
			if(source != null && source.ID.equals(id)) return source;
		}
		return null;
	}
	
	public int getIndexById(String id){
		for(int i=0;i<this.size();i++){
			Source source = this.get(i);
			if(source != null && source.ID.equals(id)) return i;
		}
		return -1;
	}
}
