/*
 * Reads the result's "items" array into Item objects. The TypeToken keeps the element type for
 * Gson.
 */
package tv.simple.model.adapter.toModel;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONObject;

import tv.simple.model.Item;

public class ItemListAdapter extends JsonToModelAdapter<List<Item>> {

	public ItemListAdapter(JSONObject json) {
		super(json);
	}

	@Override
	public List<Item> fromJSON() {
		return fromJSONList("items", new TypeToken<List<Item>>() {}.getType());
	}
}
