/*
 * Fetches one source from the selected media server's content map, named by the "sourceid"
 * parameter in the path, and returns the whole response body as JSON.
 */
package tv.simple.api.content;

import com.caldavex.helpers.api.Response;

import java.util.List;

import org.json.JSONObject;

import tv.simple.api.Constants;
import tv.simple.api.common.BaseApi;

public class Source extends BaseApi {
    public Source(List params, String selectedServerId) {
        super(params, selectedServerId);
    }

    @Override
    public String generateRestUrl() {
        // Without a "sourceid" entry, the last path segment becomes the text "null".
        return String.format(
                "%s/ond/contentmap/%s/source/%s",
                getBaseEndPoint(Constants.API_CODES.CONTENT),
                getSelectedMediaServerId(),
                getParamHashMap().get("sourceid")
        );
    }

    @Override
    public JSONObject prepareResults(Response result) {
        return result.getResponseDataAsJson();
    }
}
