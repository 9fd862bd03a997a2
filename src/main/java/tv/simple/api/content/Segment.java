/*
 * Requests the segment groups of the selected media server's content map and returns the
 * "segments" array of the response as JSON. Each inherited parameter pair becomes a query-string
 * parameter, except a "categoryid" pair whose value equals the live TV id.
 */
package tv.simple.api.content;

import android.util.Pair;

import com.caldavex.helpers.api.Response;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONObject;

import tv.simple.api.Constants;
import tv.simple.api.common.BaseApi;

public class Segment extends BaseApi {


    public Segment(List params, String selectedServerId) {
        super(params, selectedServerId);

    }

    @Override
    public String generateRestUrl() {
        String baseEndPoint = getBaseEndPoint(Constants.API_CODES.CONTENT);
        String selectedMediaServerId =  getSelectedMediaServerId();

        String myUrl = baseEndPoint + "/ond/contentmap/" + selectedMediaServerId + "/groups/segment";
        String toAppend = "";
        // An empty list leaves the URL without a query string. So does a list whose only entries
        // are skipped, because of the length check below. For example, [("categoryid", live TV
        // id), ("page", "1")] appends only the page parameter.
        if (mParams.size()>0) {


            // the live TV category is not sent as a query parameter
            for (Pair<String,String> param : mParams){

                try {
                    if("categoryid".equals(param.first)) {
                        if(Constants.LIVE_TV.ID.toString().equals(param.second)) {
                            continue;
                        }
                    }
                    toAppend += getQueryStringParameter(param.first, param.second);


                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
            if (toAppend.length()>0)
                myUrl += "?" + toAppend;
        }

        return myUrl;
    }

    @Override
    public JSONObject prepareResults(Response result) {
        return result.getResponseDataAsJsonFromArray("segments");
    }
}
