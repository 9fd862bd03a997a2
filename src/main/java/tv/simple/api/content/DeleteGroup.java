/*
 * Deletes a group on the selected media server. The empty body plus the DELETE verb make BaseApi
 * send a POST carrying a DELETE method-override header to a URL built from the groupid and
 * filetype params.
 */
package tv.simple.api.content;

import com.caldavex.helpers.api.Response;
import com.caldavex.helpers.utility.Log;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import tv.simple.api.Constants;
import tv.simple.api.Request;
import tv.simple.api.common.BaseApi;

public class DeleteGroup extends BaseApi {

	private static final String TAG = "DELETE-GROUP-API";

	public DeleteGroup(List params, String mediaServerId) {
		super(params, "", Request.VERB.DELETE, mediaServerId);
	}

	public String generateRestUrl() {
		String baseUrl = getBaseEndPoint(Constants.API_CODES.CONTENT);
		String mediaServerId = getSelectedMediaServerId();
		HashMap<String, String> paramHashMap = getParamHashMap();

		// A missing param is formatted as the text "null" in the URL.
		return String.format("%s/actionjson/mediaserver/%s/group/%s?filetype=%s", baseUrl, mediaServerId,
				paramHashMap.get("groupid"),
				paramHashMap.get("filetype"));
	}

	/**
	 * Only logs the response. Returning null means a 200 is resolved with code and message but no
	 * result value.
	 */
	public JSONObject prepareResults(Response response) {
		Log.d(TAG, response.getResponseCode().toString());
		Log.d(TAG, response.getResponseData());
		Log.d(TAG, response.getResponseMessage());
		return null;
	}
}
