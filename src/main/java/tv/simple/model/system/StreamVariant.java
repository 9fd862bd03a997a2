/*
 * One variant of a stream profile: whether video and audio are on, a priority string, and its
 * video properties.
 */
package tv.simple.model.system;

public class StreamVariant {
	private Boolean EnableVideo;
	private Boolean EnableAudio;
	private String Priority;
	private VideoProperties VideoProperties;
	
	public Boolean getEnableVideo(){
		return EnableVideo;
	}
	
	public Boolean getEnableAudio(){
		return EnableAudio;
	}
	
	public String getPriority(){
		return Priority;
	}
	
	public VideoProperties getVideoProperties(){
		return VideoProperties;
	}
}
