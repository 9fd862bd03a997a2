/*
 * Fetches one media server record from the system endpoint. The server is chosen by the
 * mediaserverid param, not by the id given to the constructor, and the response is returned as
 * parsed JSON.
 */
package tv.simple.api.content;

import android.util.Pair;

import com.caldavex.helpers.api.Response;

import java.util.List;

import org.json.JSONObject;

import tv.simple.api.Constants;
import tv.simple.api.common.BaseApi;

public class MediaServer extends BaseApi {

	public MediaServer(List<Pair<String, String>> params, final String mediaServerId) {
		super(params, mediaServerId);
	}

	public String generateRestUrl() {
		return String.format(
				"%s/datasetjson/system/mediaservers/1/mediaserver/%s",
				getBaseEndPoint(Constants.API_CODES.SYSTEM), getParamHashMap().get("mediaserverid"));
	}

	@Override
	public JSONObject prepareResults(Response result) {
		return result.getResponseDataAsJson();
	}

}
