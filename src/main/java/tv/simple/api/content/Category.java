/*
 * Fetches the category list for the selected media server from the content endpoint with the
 * default trange, and returns the categories copied into a fresh array under the same key.
 */
package tv.simple.api.content;

import android.util.Pair;

import com.caldavex.helpers.api.Response;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.simple.api.Constants;
import tv.simple.api.common.BaseApi;

public class Category extends BaseApi {

	public Category(final List<Pair<String, String>> params, final String mediaServerId) {
		super(params, mediaServerId);
	}

	public String generateRestUrl() {

		String url = getBaseEndPoint(Constants.API_CODES.CONTENT);
		final String mediaServerId = getSelectedMediaServerId();

		// The URL ends in "?", so the trange piece is appended directly, and its trailing
		// ampersand is removed by cleanUpURL.
		url += "/ond/contentmap/" + mediaServerId + "/categories?";

		url = addTRangeQueryStringParam(url);

		return url;
	}

	/**
	 * Copies each element of the categories array into a new JSONArray and puts it back. On a
	 * JSONException the object is returned as parsed.
	 */
	@Override
	public JSONObject prepareResults(final Response result) {
		JSONObject obj = result.getResponseDataAsJsonFromArray("categories");
		JSONArray newCats = new JSONArray();

		try {
			JSONArray categories = obj.getJSONArray("categories");

			for (int x = 0; x < categories.length(); x++) {
				newCats.put(categories.getJSONObject(x));
			}

			obj.put("categories", newCats);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;

	}

}
