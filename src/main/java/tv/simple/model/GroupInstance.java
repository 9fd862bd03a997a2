package tv.simple.model;

/**
 * An airing of a group, as the guide lists it
 */
public class GroupInstance extends ItemInstance {
	/**
	 * Item(GroupInstance, String) copies these episode fields into an item.
	 */
	public String Title;
	public Integer SeasonNumber;
	public Integer EpisodeNumber;
}
