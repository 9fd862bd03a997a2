/*
 * Requests the detail of one group, building the path from the groupid param followed by "/detail"
 * and returning the response as parsed JSON.
 */
package tv.simple.api.content;

import android.util.Pair;

import com.caldavex.helpers.api.Response;
import com.caldavex.helpers.utility.Helpers;

import java.util.List;

import org.json.JSONObject;

import tv.simple.api.Constants;
import tv.simple.api.common.BaseApi;

public class GroupDetail extends BaseApi {

	public GroupDetail(final List<Pair<String, String>> params, final String mediaServerId) {
		super(params, mediaServerId);
	}

	public String generateRestUrl() {
		String baseUrl = getBaseEndPoint(Constants.API_CODES.CONTENT);
		final String mediaServerId = getSelectedMediaServerId();
		String url = baseUrl + "/ond/contentmap/" + mediaServerId + "/group/";
		String queryString = "";

		int x = 0;

		try {

			// A null mParams throws here, and the catch returns the URL ending at "/group/".
			if (mParams.size() > 0)
				for (x = 0; x < mParams.size(); x++) {
					final Pair<String, String> param = mParams.get(x);

					// The groupid name is matched case-insensitively; every other param is
					// ignored. Without a groupid the URL ends at "/group/".
					if (param.first.toLowerCase(Helpers.getLocale()).equals("groupid")) {

						url += param.second + "/detail";

					}
				}

			if (queryString.length() > 0) {
				url += "?" + queryString;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return url;
	}

	@Override
	public JSONObject prepareResults(final Response result) {

		final JSONObject obj = result.getResponseDataAsJson();

		return obj;
	}

}
