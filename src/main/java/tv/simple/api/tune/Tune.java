/*
 * Builds the REST URL for a tune action on the selected media server and handles its response. The
 * base endpoint is looked up in app-wide endpoint data. The only query parameter forwarded is an
 * optional, URL-encoded instance id taken from the constructor's parameter pairs. Response
 * handling only logs the payload.
 */
package tv.simple.api.tune;

import android.util.Pair;

import com.caldavex.helpers.api.Response;
import com.caldavex.helpers.config.AppData;
import com.caldavex.helpers.utility.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import tv.simple.api.Constants;
import tv.simple.api.common.BaseApi;

public class Tune extends BaseApi {
    private final static String TAG = "TUNE-API";

    public Tune(List<Pair<String, String>> params, String selectedMediaServerId) {
        // Passes "{}" as the body argument to the base class along with the params and server id.
        super(params, "{}", selectedMediaServerId);
    }

    @Override
    public String generateRestUrl() {
        String selectedMediaServer = this.getSelectedMediaServerId();
        String queryString = "";
        HashMap<String,String> params = getParamHashMap();

        // Without an "instanceid" param the query string stays empty, so the URL ends in "tune?"
        // with nothing after it.
        if (params.containsKey("instanceid")) {
            try {
                queryString = "instanceid=" + URLEncoder.encode(params.get("instanceid"),"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Example: endpoint "E", server "m1" and instance "a b" give
        // "E/actionjson/mediaserver/m1/tune?instanceid=a+b".
        return String.format("%s/actionjson/mediaserver/%s/tune?%s", Tune.getBaseEndPoint(), selectedMediaServer, queryString);
    }

    @Override
    public JSONObject prepareResults(Response result) {
        Log.d(TAG, result.getResponseData().toString());
        // Callers get null rather than parsed JSON.
        return null;
    }


    //REGION::HELPER METHODS
    private static String getBaseEndPoint() {
        // The cast assumes the value stored under the tune code is a String; any other type throws
        // ClassCastException.
        return (String) AppData.getInstance().getValueByMapAndKey(Constants.MAPS.END_POINTS, Constants.API_CODES.TUNE);
    }

    //ENDREGION
}
