/*
 * Reads the result's "segments" array as Segment objects. An absent array gives an empty list, not
 * null.
 */
package tv.simple.model.adapter.toModel;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONObject;

import tv.simple.model.Segment;

public class GroupSegmentListAdapter extends JsonToModelAdapter<List<Segment>> {

	public GroupSegmentListAdapter(JSONObject json) {
		super(json);
	}

	@Override
	public List<Segment> fromJSON() {
		return fromJSONList("segments", new TypeToken<List<Segment>>() {}.getType());
	}
}
