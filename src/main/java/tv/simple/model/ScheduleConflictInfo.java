/*
 * One show in a schedule conflict, with its airing details, images, possible solutions and the
 * shows scheduled against it.
 */
package tv.simple.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ScheduleConflictInfo implements Serializable  {
	public String ItemTitle;
	public Integer EpisodeSeasonSequence;
	public Integer EpisodeSeasonNo;
	public String GroupTitle;
	public String InstanceId;
	public java.util.Date DateTime;
	public Integer Duration;
	public String ChannelName;
	public GroupImageImageList GroupImages;
	public List<ResolveConflictSolution> ResolveConflictSolutions;
	public String GroupId;
	public List<ScheduleConflictInfo> ScheduledShows;
	
	/**
	 * Returns the first image in list order that is at least width wide; otherwise the widest
	 * image's URL, or null for an empty list. Height is ignored. Widths 200, 600, 400 with width
	 * 300 give the 600 image.
	 */
	public String getImageUrlForSize(int width, int height){
		GroupImage best = null;
		java.util.Iterator<GroupImage> iterator = GroupImages.iterator();
		while(iterator.hasNext()){
			GroupImage image = iterator.next();
			if(width <= image.Width) return image.Url;
			if(best == null || image.Width > best.Width) best = image;
		}
		return best == null ? null : best.Url;
	}
	
	public String getImageForUrlSize(int size){
		return getImageUrlForSize(size, size);
	}
}
