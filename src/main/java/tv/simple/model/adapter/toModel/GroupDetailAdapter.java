/*
 * Gson parses the whole result object into a GroupDetail, matching keys to field names.
 */
package tv.simple.model.adapter.toModel;

import org.json.JSONObject;

import tv.simple.model.GroupDetail;

public class GroupDetailAdapter extends JsonToModelAdapter<GroupDetail> {

	public GroupDetailAdapter(JSONObject json) {
		super(json);
	}

	@Override
	public GroupDetail fromJSON() {
		return fromJSON(getResult(), GroupDetail.class);
	}
}
