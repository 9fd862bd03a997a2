package tv.simple.model;

import java.util.List;

/**
 * A group as its detail screen shows it, with its items
 */
public class GroupDetail extends Group {
	public List<Item> Items;

	public GroupDetail() {
	}

	public GroupDetail(Thumbnail thumbnail) {
		ID = thumbnail.ID;
		Title = thumbnail.Title;
		Image = thumbnail.Image;
	}

	public void copyStateTo(GroupDetail target) {
		// The map is shared, not copied, so later state changes on either group show on both.
		target.States = States;
	}
}
