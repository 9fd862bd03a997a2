package tv.simple.model.adapter.toModel;

import org.json.JSONObject;

import tv.simple.model.GroupList;

/**
 * Groups of a query, with the number of groups the server has for it
 */
public class GroupListAdapter extends JsonToModelAdapter<GroupList> {

	public GroupListAdapter(JSONObject json) {
		super(json);
	}

	@Override
	public GroupList fromJSON() {
		GroupList groups = fromJSONList("Groups", GroupList.class);
		// optInt gives 0 when GroupsCount is missing or not a number.
		groups.setTotalCount(getResult().optInt("GroupsCount"));
		return groups;
	}
}
