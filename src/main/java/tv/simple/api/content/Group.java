/*
 * Requests the group list for the selected media server. It builds the query from the caller's
 * params, URL-encodes categoryid values, and leaves out the live TV category id and its trange
 * unless a trange was given.
 */
package tv.simple.api.content;

import android.util.Pair;

import com.caldavex.helpers.api.Response;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

import tv.simple.api.Constants;
import tv.simple.api.common.BaseApi;

public class Group extends BaseApi {

	private static final String TAG = "API-GROUP";

	public Group(final List<Pair<String, String>> params, final String mediaServerId) {
		super(params, mediaServerId);
	}

	public String generateRestUrl() {

		String baseUrl = getBaseEndPoint(Constants.API_CODES.CONTENT);
		final String mediaServerId = getSelectedMediaServerId();
		String url = baseUrl + "/ond/contentmap/" + mediaServerId + "/groups";
		String queryString = "";

		// With no params the URL has no query string at all.
		final int size = mParams.size();

		try {

			if (size > 0) {
				for (Pair<String, String> param : mParams) {

					// The category id is left out of the query for live TV
					if (!Constants.LIVE_TV.ID.toString().equals(
							getParamHashMap().get("categoryid"))
							|| !"categoryid".equals(param.first)) {
						queryString += getQueryStringParameter(param.first, param.second);
					}
				}

				// A trange is added when a categoryid is present and it is either not live TV or
				// the caller gave a trange; in the latter case addTRangeQueryStringParam itself
				// adds nothing. Without any categoryid, no trange is added.
				if (getParamHashMap().containsKey("categoryid")
						&& (!Constants.LIVE_TV.ID.toString().equals(
								getParamHashMap().get("categoryid")) || getParamHashMap()
								.containsKey("trange"))) {
					queryString = addTRangeQueryStringParam(queryString);
				} else {
					Log.d(TAG, "Live TV with no trange specified. Do not include a trange");
				}

				// Any trailing ampersand is left for cleanUpURL, e.g.
				// "?categoryid=a+b&trange=0:672&" loses its final "&".
				if (queryString.length() > 0) {
					url += "?" + queryString;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * categoryid values other than the live TV id are URL-encoded as UTF-8, so "a b" becomes
	 * "categoryid=a+b&". Other names and the live TV id go to the base form unencoded.
	 */
	@Override
	protected String getQueryStringParameter(String first, String second) throws UnsupportedEncodingException {
		if (!(first.toLowerCase(Helpers.getLocale()).equals("categoryid"))
				|| second.toLowerCase(Helpers.getLocale()).equals(Constants.LIVE_TV.ID.toString())) {
			return super.getQueryStringParameter(first, second);
		}
		return "categoryid=" + URLEncoder.encode(second, "UTF-8") + "&";
	}

	@Override
	public JSONObject prepareResults(final Response result) {

		return result.getResponseDataAsJson();

	}

}
