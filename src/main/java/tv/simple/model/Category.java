/*
 * A category with its group count and groups. Gson fills the fields from JSON keys that match
 * their names.
 */
package tv.simple.model;

import tv.simple.worker.filter.GroupFilter;

public class Category extends Model {
	public String ID;
	public String Name;
	public int TotalGroups;
	public GroupList Groups;
	public GroupFilter filter;

	public Category() {
	}

	public Category(String id, String name, int totalGroups) {
		ID = id;
		Name = name;
		TotalGroups = totalGroups;
	}
}
