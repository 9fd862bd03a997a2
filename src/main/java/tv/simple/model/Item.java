package tv.simple.model;

import java.util.ArrayList;
import java.util.List;

import tv.simple.config.Constants;

/**
 * An episode (or a movie) of a group, with its airings
 */
public class Item extends Model implements Comparable<Item> {
	public String ID;
	public String Title;
	public String Description;
	public Integer EpisodeSeasonNo;
	public Integer EpisodeSeasonSequence;
	public float Duration;
	public ImageImageList Images;
	public List<ItemInstance> Instances;

	public Item() {
	}

	public Item(Item other) {
		ID = other.ID;
		Title = other.Title;
		Description = other.Description;
		EpisodeSeasonNo = other.EpisodeSeasonNo;
		EpisodeSeasonSequence = other.EpisodeSeasonSequence;
		Duration = other.Duration;
		Images = other.Images;
		// Images and Instances are shared with other. FlattenedItemList gives its clones a fresh
		// Instances list.
		Instances = other.Instances;
	}

	/**
	 * The item gets no ID. Its one instance is built from the group instance.
	 */
	public Item(GroupInstance instance, String description) {
		Title = instance.Title;
		Description = description;
		EpisodeSeasonNo = instance.SeasonNumber;
		EpisodeSeasonSequence = instance.EpisodeNumber;
		Duration = instance.Duration;
		Instances = new ArrayList<ItemInstance>();
		Instances.add(new ItemInstance(instance));
	}

	public ItemInstance getInstanceById(String id) {
		// Instances must be set, and an instance with a null ID throws.
		for (ItemInstance instance : Instances) {
			if (instance.ID.equals(id)) return instance;
		}
		return null;
	}

	/**
	 * @return whether a recording of this item on the media server is not watched yet
	 */
	public boolean hasUnwatchedInstances(String mediaServerId) {
		for (ItemInstance instance : Instances) {
			for (InstanceState state : instance.getInstanceStates(mediaServerId)) {
				// Counts only recordings already in the library that are not watched.
				if (Constants.INSTANCE_STATE.LIBRARY.toString().equals(state.State) && !state.IsWatched) return true;
			}
		}
		return false;
	}

	/**
	 * By the airing time of the first instance
	 */
	@Override
	public int compareTo(Item another) {
		// Both items need at least one instance, or get(0) throws.
		return Instances.get(0).compareTo(another.Instances.get(0));
	}
}
