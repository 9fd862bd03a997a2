package tv.simple.model.adapter.toModel;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the answer of an api call, wrapped as {code, message, result}, into a model
 */
public abstract class JsonToModelAdapter<T> {
	private static final Gson GSON = new Gson();

	protected final JSONObject mJson;

	public JsonToModelAdapter(JSONObject json) {
		mJson = json;
	}

	public abstract T fromJSON();

	/**
	 * @return the server's answer
	 */
	protected JSONObject getResult() {
		// Returns null when there is no result or it is not an object.
		return mJson.optJSONObject("result");
	}

	/**
	 * @return the list the api call put under the key of the result, empty if there is none
	 */
	protected <M> M fromJSONList(String key, Type type) {
		JSONArray array = getResult().optJSONArray(key);
		// A missing or non-array value becomes an empty array, so Gson returns an empty list, not
		// null.
		return fromJSON(array != null ? array : new JSONArray(), type);
	}

	protected static <M> M fromJSON(Object json, Type type) {
		// String.valueOf turns null into "null", which Gson reads as null.
		return GSON.fromJson(String.valueOf(json), type);
	}
}
