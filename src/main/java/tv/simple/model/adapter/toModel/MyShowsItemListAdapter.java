/*
 * Reads the result's "items" array as MyShowsItem objects, the same key ItemListAdapter reads. A
 * missing array gives an empty list.
 */
package tv.simple.model.adapter.toModel;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONObject;

import tv.simple.model.MyShowsItem;

public class MyShowsItemListAdapter extends JsonToModelAdapter<List<MyShowsItem>> {

	public MyShowsItemListAdapter(JSONObject json) {
		super(json);
	}

	@Override
	public List<MyShowsItem> fromJSON() {
		return fromJSONList("items", new TypeToken<List<MyShowsItem>>() {}.getType());
	}
}
