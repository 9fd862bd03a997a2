/*
 * Schedules or unschedules recording of a group on the selected media server. The verb is sent as
 * a method override, and the groupid param goes into the path of the schedule endpoint.
 */
package tv.simple.api.content;

import android.util.Pair;

import com.caldavex.helpers.api.Response;
import com.caldavex.helpers.utility.Helpers;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import tv.simple.api.Constants;
import tv.simple.api.Request;
import tv.simple.api.common.BaseApi;

public class RecordGroup extends BaseApi {

	public RecordGroup(List params, final String body, final Request.VERB verb, final String mediaServerId) {
		// A null body becomes "", so BaseApi always sends this as a POST with a body.
		super(params, body == null ? "" : body, verb, mediaServerId);
	}

	public String generateRestUrl() {
		HashMap<String, String> paramHashMap = getParamHashMap();
		String schedulePath = "schedule";
		String groupId = "";

		String mediaServerId = getSelectedMediaServerId();
		String queryString = "";

		// For any verb except DELETE the query starts with conflictmode=autoresolve and then adds
		// the other params. For example, groupid=g1 and x=y give "?conflictmode=autoresolve&x=y",
		// with g1 placed in the path.
		if (!Request.VERB.DELETE.equals(mVerb)) {

			try {
				queryString += getQueryStringParameter("conflictmode", "autoresolve");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				for (Pair<String, String> param : mParams) {

					if (param.first.toLowerCase(Helpers.getLocale()).equals("groupid")) {
						groupId = param.second;
					} else {
						queryString += getQueryStringParameter(param.first, param.second);
					}
				}

				if (queryString.length() > 0)
					queryString = "?" + queryString.substring(0, queryString.length() - 1);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// DELETE uses only the groupid param and sends no query string.
			groupId = paramHashMap.get("groupid");
		}

		return String.format("%s/action/json/mediaserver/%s/groupid/%s/%s%s",
				getBaseEndPoint(Constants.API_CODES.SCHEDULE),
				mediaServerId,
				groupId,
				schedulePath,
				queryString);

	}

	/**
	 * Returns null, so a 200 resolves with no result value.
	 */
	public JSONObject prepareResults(Response response) {
		return null;
	}

}
