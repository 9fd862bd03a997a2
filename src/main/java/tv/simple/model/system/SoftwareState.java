/*
 * Current software status of a media server. It holds the latest, current and factory versions,
 * the install time, a status code with details, and whether the update has been downloaded.
 */
package tv.simple.model.system;

import java.io.Serializable;

public class SoftwareState implements Serializable {
	/**
	 * All version and time values here are kept as raw strings and are not parsed.
	 */
	private String LatestVersion;
	private String CurrentVersion;
	private String FactoryVersion;
	private String InstallationDateTime;
	private String StatusCode;
	private String StatusDetails;
	private Boolean Downloaded;

	public String getLatestVersion(){
		return LatestVersion;
	}
	
	public String getCurrentVersion() {
		return CurrentVersion;
	}
	
	public String getFactoryVersion(){
		return FactoryVersion;
	}
	
	public String getInstallationDateTime(){
		return InstallationDateTime;
	}
	
	public String getStatusCode(){
		return StatusCode;
	}
	
	public String getStatusDetails(){
		return StatusDetails;
	}
	
	public Boolean getDownloaded(){
		return Downloaded;
	}
}
