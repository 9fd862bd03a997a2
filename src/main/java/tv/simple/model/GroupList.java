package tv.simple.model;

import java.util.ArrayList;

public class GroupList extends ArrayList<Group> {
	/**
	 * This is not read from JSON. GroupListAdapter sets it after reading the list, and it stays 0
	 * until then.
	 */
	private int mTotalCount;

	public Group getById(String id) {
		for (Group group : this) {
			// Every group needs an ID, and a null one throws here.
			if (group.ID.equals(id)) return group;
		}
		return null;
	}

	/**
	 * @return the number of groups the server has for the query, of which this list holds a page or more
	 */
	public int getTotalCount() {
		return mTotalCount;
	}

	public void setTotalCount(int totalCount) {
		mTotalCount = totalCount;
	}
}
