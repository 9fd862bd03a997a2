/*
 * Writes record guard start and end values to a media server's system configuration by putting
 * them in the request path, with "{}" as the body. prepareResults returns null, so callers get no
 * parsed result.
 */
package tv.simple.api.content;

import android.util.Pair;

import com.caldavex.helpers.api.Response;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import tv.simple.api.Constants;
import tv.simple.api.common.BaseApi;

public class SaveRecordGuardValue extends BaseApi
{
    public SaveRecordGuardValue(List<Pair<String,String>> params, String selectedMediaServerId)
    {
        super(params, "{}", selectedMediaServerId);
    }

    @Override
    public String generateRestUrl()
    {
        HashMap<String, String> paramHashMap = getParamHashMap();

        String template = "%s/datasetjson/system/mediaservers/1/mediaserver/%s/sysconfig/%s/recordguards/start/%s/end/%s";
        // The server id comes from the "mediaserverid" parameter, not from
        // getSelectedMediaServerId, and that one value fills both the mediaserver and sysconfig
        // slots. For example, id "A", start "2" and end "5" give
        // .../mediaserver/A/sysconfig/A/recordguards/start/2/end/5.
        String myUrl = String.format(
                template,
                getBaseEndPoint(Constants.API_CODES.SYSTEM),
                paramHashMap.get("mediaserverid"),
                paramHashMap.get("mediaserverid"),
                paramHashMap.get("start"),
                paramHashMap.get("end")
            );
        return myUrl;
    }

    @Override
    public JSONObject prepareResults(Response result)
    {
        return null;
    }
}
