/*
 * Fetches the item instances of a group: the groupid param goes into the path, and the other
 * params plus a default trange go into the query string.
 */
package tv.simple.api.content;

import android.util.Pair;

import com.caldavex.helpers.api.Response;
import com.caldavex.helpers.utility.Helpers;

import java.util.List;

import org.json.JSONObject;

import tv.simple.api.Constants;
import tv.simple.api.common.BaseApi;

public class Item extends BaseApi {

	public Item(final List<Pair<String, String>> params, final String mediaServerId) {
		super(params, mediaServerId);
	}

	public String generateRestUrl() {
		String baseUrl = getBaseEndPoint(Constants.API_CODES.CONTENT);
		final String mediaServerId = getSelectedMediaServerId();
		String url = baseUrl + "/ond/contentmap/" + mediaServerId + "/group";
		String queryString = "";

		try {

			for (Pair<String, String> param : mParams) {

				if (param.first.toLowerCase(Helpers.getLocale()).equals("groupid")) {

					// The iteminstances path part is added only when a groupid param is present.
					url += "/" + param.second + "/" + "iteminstances";

				} else {

					queryString += getQueryStringParameter(param.first, param.second);
				}
			}

			// Unless the caller passed a trange, this adds one, so the query is non-empty whenever
			// a trange is added.
			queryString = addTRangeQueryStringParam(queryString);

			// The trailing ampersand is trimmed here, so cleanUpURL finds nothing to strip.
			if (queryString.length() > 0)
				url += "?" + queryString.substring(0, queryString.length() - 1);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return url;
	}

	@Override
	public JSONObject prepareResults(final Response result) {
		return result.getResponseDataAsJsonFromArray("items");
	}

}
