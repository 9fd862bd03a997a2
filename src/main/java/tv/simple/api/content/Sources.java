/*
 * Lists the sources of the selected media server's content map and returns the "sources" array of
 * the response as JSON.
 */
package tv.simple.api.content;

import android.util.Pair;

import com.caldavex.helpers.api.Response;

import java.util.List;

import org.json.JSONObject;

import tv.simple.api.Constants;
import tv.simple.api.common.BaseApi;

public class Sources extends BaseApi
{

    public Sources(List<Pair<String, String>> params, String selectedMediaServerId)
    {
        super(params, selectedMediaServerId);
    }

    @Override
    public String generateRestUrl()
    {
        // The page range is fixed at 1-200, and the constructor's parameters play no part in this
        // URL.
        return String.format("%s/ond/contentmap/%s/sources?page=1-200", getBaseEndPoint(Constants.API_CODES.CONTENT), getSelectedMediaServerId());
    }

    @Override
    public JSONObject prepareResults(Response result)
    {
        return result.getResponseDataAsJsonFromArray("sources");
    }
}
