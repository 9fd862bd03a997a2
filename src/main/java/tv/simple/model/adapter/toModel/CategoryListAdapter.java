/*
 * Reads the result's "categories" array into Category objects. fromJSONList turns a missing array
 * into an empty list.
 */
package tv.simple.model.adapter.toModel;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONObject;

import tv.simple.model.Category;

public class CategoryListAdapter extends JsonToModelAdapter<ArrayList<Category>> {

	public CategoryListAdapter(JSONObject json) {
		super(json);
	}

	@Override
	public ArrayList<Category> fromJSON() {
		return fromJSONList("categories", new TypeToken<ArrayList<Category>>() {}.getType());
	}
}
