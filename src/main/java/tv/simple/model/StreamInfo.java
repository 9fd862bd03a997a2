/*
 * Copies a PlayerViewModel into flat playback fields: titles, episode numbers, air date, HD flag,
 * and a thumbnail URL from the group image that best fits a width of 400.
 */
package tv.simple.model;

import android.net.Uri;

import java.util.Date;

/**
 * Playback details of a stream taken from a PlayerViewModel
 *
 */
public class StreamInfo {
	public Uri uri;
	public String thumbnailImageUrl;
	public String instanceId;
	public int playPosition = 0;
	public boolean isLive;

	public String seriesTitle;
	public Integer seasonNumber;
	public Integer episodeNumber;
	public String episodeTitle;
	public Date airDate;
	public String description;
	public boolean isHD;
	public ImageList groupImages;
	
	/**
	 * model and its Item, Instance and GroupImages must all be non-null. A null playPosition
	 * becomes 0.
	 */
	public StreamInfo(Uri uri, PlayerViewModel model, Integer playPosition) {
		this.uri = uri;
		this.groupImages = model.GroupImages;
		this.episodeTitle = model.Item.Title;
		this.description = model.Item.Description;
		this.thumbnailImageUrl = model.GroupImages.getBestFitImage(400).ImageUrl;
		this.playPosition = playPosition != null ? playPosition : 0;
		this.isLive = model.IsLiveTV;
		this.seriesTitle = model.GroupTitle;
		this.isHD = model.Instance.isHD();
		this.seasonNumber = model.Item.EpisodeSeasonNo;
		this.episodeNumber = model.Item.EpisodeSeasonSequence;
		this.airDate = model.Instance.DateTime;
		this.instanceId = model.Instance.ID;
	}
}
