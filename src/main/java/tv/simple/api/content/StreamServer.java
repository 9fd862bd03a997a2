/*
 * Fetches the stream server settings of the selected media server and returns them as JSON
 * filtered through the StreamServer model. prepareResults parses the response with Gson into that
 * model, serializes the model back to a string, and wraps the string in a JSONObject.
 */
package tv.simple.api.content;

import android.util.Pair;

import com.google.gson.Gson;
import com.caldavex.helpers.api.Response;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.simple.api.Constants;
import tv.simple.api.common.BaseApi;

public class StreamServer extends BaseApi
{
    public StreamServer(List<Pair<String, String>> params, String selectedServerId)
    {
        super(params, selectedServerId);
    }

    @Override
    public String generateRestUrl()
    {
        String selectedMediaServerId = getSelectedMediaServerId();
        String template = "%s/datasetjson/system/mediaservers/1/mediaserver/%s/streamserver/%s";
        // The selected server id fills both the mediaserver and streamserver slots of the path.
        return String.format(
                template,
                getBaseEndPoint(Constants.API_CODES.SYSTEM),
                selectedMediaServerId,
                selectedMediaServerId
            );
    }

    @Override
    public JSONObject prepareResults(Response result)
    {
        JSONObject _json = null;
        Gson gson = new Gson();
        tv.simple.api.models.system.StreamServer _streamServer = gson.fromJson(result.getResponseData(), tv.simple.api.models.system.StreamServer.class);

        // The round trip keeps only the five fields the model declares. Because Gson skips null
        // fields by default, keys missing from the response are absent here. A JSONException
        // yields null.
        try {
            gson = new Gson();
            _json  = new JSONObject( gson.toJson( _streamServer ) );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return _json;
    }
}
