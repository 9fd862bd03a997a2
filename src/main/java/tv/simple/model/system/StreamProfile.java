/*
 * One named stream profile. It holds local and remote playback ranks, whether it is processed on
 * demand, whether it is the default, and the list of stream variants it offers.
 */
package tv.simple.model.system;

import java.io.Serializable;
import java.util.List;

public class StreamProfile implements Serializable {
	private String Name;
	private Integer LocalPlaybackRank;
	private Integer RemotePlaybackRank;
	private Boolean ProcessOnDemand;
	private Boolean IsDefault;
	private List<StreamVariant> StreamVariants;
	
	public String getName(){
		return Name;
	}
	
	public Integer getLocalPlaybackRank(){
		return LocalPlaybackRank;
	}
	
	public Integer getRemotePlaybackRank(){
		return RemotePlaybackRank;
	}
	
	public Boolean getProcessOnDemand(){
		return ProcessOnDemand;
	}
	
	public Boolean getIsDefault(){
		return IsDefault;
	}
	
	/**
	 * Null when the JSON has no StreamVariants key.
	 */
	public List<StreamVariant> getStreamVariants(){
		return StreamVariants;
	}
}
