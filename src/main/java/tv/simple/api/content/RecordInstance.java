/*
 * Schedules or unschedules recording of one instance on the selected media server, with the
 * instanceid param in the path and the verb sent as a method override.
 */
package tv.simple.api.content;

import android.util.Pair;

import com.caldavex.helpers.api.Response;
import com.caldavex.helpers.utility.Log;

import java.util.List;

import org.json.JSONObject;

import tv.simple.api.Constants;
import tv.simple.api.Request;
import tv.simple.api.common.BaseApi;

public class RecordInstance extends BaseApi {

	private static final String TAG = "RECORD-INSTANCE-API";

	/**
	 * The body is passed as given; with a null body the task is not sent as a POST.
	 */
	public RecordInstance(List<Pair<String, String>> params, final String body, final Request.VERB verb, final String mediaServerId) {
		super(params, body, verb, mediaServerId);
	}

	public String generateRestUrl() {

		String instanceId = getParamHashMap().get("instanceid");
		String mediaServerId = getSelectedMediaServerId();
		String queryString = "";

		// Only DELETE gets the checkInRecordState=false query.
		if (Request.VERB.DELETE.equals(mVerb)) {
			queryString += "?checkInRecordState=false";
		}

		return String.format("%s/action/json/mediaserver/%s/instance/%s/%s%s",
				getBaseEndPoint(Constants.API_CODES.SCHEDULE),
				mediaServerId,
				instanceId,
				"schedule",
				queryString);
	}

	/**
	 * The null return means a 200 resolves with code and message but no result value.
	 */
	public JSONObject prepareResults(Response response) {
		Log.d(TAG, "Returning null in for RecordInstance in prepareResults");

		return null;
	}

}
