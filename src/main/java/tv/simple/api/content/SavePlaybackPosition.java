/*
 * Saves a playback position for one content instance on the selected media server. The instance id
 * and the position both go into the request path, and the body is an empty JSON object.
 * prepareResults only logs the response code, data and message, then returns null.
 */
package tv.simple.api.content;

import com.caldavex.helpers.api.Response;
import com.caldavex.helpers.utility.Log;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import tv.simple.api.Constants;
import tv.simple.api.common.BaseApi;

public class SavePlaybackPosition extends BaseApi
{
    private static final String TAG = "SAVE-RECORD-STATE-API";

    public SavePlaybackPosition(List params, String selectedMediaServerId)
    {
        // "{}" is passed up as the request body because the position itself travels in the URL
        // path.
        super(params, "{}", selectedMediaServerId);
        Log.d(TAG, "Setting request body to '{}'");
    }

    @Override
    public String generateRestUrl() {
        String baseEndPoint = getBaseEndPoint(Constants.API_CODES.CONTENT);
        String selectedMediaServerId = getSelectedMediaServerId();

        HashMap<String, String> params = getParamHashMap();

        // If "instanceid" or "playposition" is missing, HashMap.get returns null and String.format
        // writes the text "null" into that path segment.
        String myUrl = String.format("%s/datasetjson/contentmap/mediaservers/1/mediaserver/%s/instances/1/instance/%s/playposition/%s",
                baseEndPoint, selectedMediaServerId, params.get("instanceid"), params.get("playposition"));
        return myUrl;
    }

    @Override
    public JSONObject prepareResults(Response result)
    {
        Log.d(TAG, result.getResponseCode().toString());
        Log.d(TAG, result.getResponseData());
        Log.d(TAG, result.getResponseMessage());
        return null;
    }
}
