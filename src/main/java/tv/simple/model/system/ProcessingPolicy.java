/*
 * Processing policy given as two raw strings: the enabled stream profiles and the scheduling
 * setting.
 */
package tv.simple.model.system;

import java.io.Serializable;

public class ProcessingPolicy implements Serializable {
	private String EnabledStreamProfiles;
	private String Scheduling;
	
	public String getEnabledStreamProfiles(){
		return EnabledStreamProfiles;
	}
	
	public String getScheduling(){
		return Scheduling;
	}
}
