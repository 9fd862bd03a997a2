/*
 * Video encoding settings of a stream variant: codec, extra parameters, bitrate, and horizontal
 * and vertical resolution. All of them are null when absent.
 */
package tv.simple.model.system;

public class VideoProperties {
	private String VideoCodec;
	private String AdvanceParams;
	private Long Bitrate;
	private Integer HorizontalResolution;
	private Integer VerticalResolution;
	
	public String getVideoCodec(){
		return VideoCodec;
	}
	
	public String getAdvanceParams(){
		return AdvanceParams;
	}
	
	public Long getBitrate(){
		return Bitrate;
	}
	
	public Integer getHorizontalResolution(){
		return HorizontalResolution;
	}
	
	public Integer getVerticalResolution(){
		return VerticalResolution;
	}
}
