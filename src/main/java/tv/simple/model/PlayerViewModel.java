/*
 * Bundles what playback needs for one airing: item, instance, group title and images, stream
 * server, and an optional stream location and resume position. The GroupInstance constructor
 * builds both the Item and the ItemInstance from the same group instance.
 */
package tv.simple.model;

import tv.simple.model.system.StreamServer;

public class PlayerViewModel extends Model {
	public String GroupTitle;
	public ImageList GroupImages;
	public ItemInstance Instance;
	public Item Item;
	public StreamServer StreamServer;
	public String StreamLocation;
	public Integer ResumePosition;
	public boolean IsLiveTV = false;
	
	public PlayerViewModel() {
	}
	
	public PlayerViewModel(
			StreamServer streamServer,
			ImageList groupImages,
			Item item,
			ItemInstance instance,
			String groupTitle) {
		StreamServer = streamServer;
		GroupImages = groupImages;
		Item = item;
		Instance = instance;
		GroupTitle = groupTitle;
	}
	
	public PlayerViewModel(
			StreamServer streamServer,
			ImageList groupImages,
			GroupInstance groupInstance,
			String groupTitle,
			String description) {
		this(streamServer, groupImages, new Item(groupInstance, description), new ItemInstance(groupInstance), groupTitle);
	}
	
	/**
	 * A StreamLocation that has been set is used first. Otherwise it takes the first stream
	 * location among all states of the instance, and returns null when Instance is null.
	 */
	public String getInstanceUrlPortion() {
		return (StreamLocation == null && Instance != null) ? Instance.getStreamLocation(null) : StreamLocation;
	}
}
