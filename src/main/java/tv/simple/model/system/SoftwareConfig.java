/*
 * Software update settings reported for a media server: the latest version number, where and when
 * to download it, its MD5 hash, its size, and the number of hours before a failed attempt is
 * retried.
 */
package tv.simple.model.system;

import java.io.Serializable;

public class SoftwareConfig implements Serializable {
	private String MediaServerID;
	/**
	 * Held as a Long here, while SoftwareState keeps its own LatestVersion as a String, so the two
	 * cannot be compared directly.
	 */
	private Long LatestVersion;
	private String LatestVersionDownloadURL;
	private String LatestVersionMD5Hash;
	private String LatestVersionDownloadDateTime;
	private Integer FailureRetryPeriodHours;
	private Long DownloadSize;
	
	public String getLatestVersionDownloadURL() {
		return LatestVersionDownloadURL;
	}
	
	public String getLatestVersionMD5Hash(){
		return LatestVersionMD5Hash;
	}
	
	public String getLatestVersionDownloadDateTime(){
		return LatestVersionDownloadDateTime;
	}
	
	public String getMediaServerID(){
		return MediaServerID;
	}
	
	public Long getLatestVersion(){
		return LatestVersion;
	}
	
	public Integer getFailureRetryPeriodHours(){
		return FailureRetryPeriodHours;
	}
	
	public Long getDownloadSize(){
		return DownloadSize;
	}
}
