/*
 * Fetches the event channel list from the system end point as XML and converts it to JSON.
 * prepareResults parses the body with a gson-xml builder into EventChannels, serializes that with
 * Gson and wraps the string in a JSONObject. Any failure along the way is rethrown as a
 * RuntimeException rather than swallowed, so callers see parse errors as unchecked exceptions.
 */
package tv.simple.api.event;

import com.google.gson.Gson;
import com.stanfy.gsonxml.GsonXmlBuilder;
import com.stanfy.gsonxml.XmlParserCreator;
import com.caldavex.helpers.api.Response;
import com.caldavex.helpers.utility.Helpers;

import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.simple.api.Constants;
import tv.simple.api.common.BaseApi;
import tv.simple.api.models.system.EventChannels;

public class Channels extends BaseApi
{
    private static final String TAG = "CHANNELS";

    public Channels(List params, String selectedServerId)
    {
        super(params, selectedServerId);
    }

    @Override
    public String generateRestUrl()
    {
        String baseEndPoint = getBaseEndPoint(Constants.API_CODES.SYSTEM);
        return String.format("%s/actions/eventchannels", baseEndPoint);
    }

    @Override
    public JSONObject prepareResults(Response result)
    {
        JSONObject _jsonObject = new JSONObject();
        Helpers.logAllVerbose(result.toString(), TAG);

        // gson-xml asks this creator for a pull parser. createParser declares no checked
        // exception, so a factory error is wrapped in an unchecked one.
        XmlParserCreator parserCreator = new XmlParserCreator() {
            @Override public XmlPullParser createParser() {
                try {
                    return XmlPullParserFactory.newInstance().newPullParser();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };

        try {
            // setSameNameLists(true) lets repeated elements of one name, such as several Channel
            // elements, fill a single List field. setPrimitiveArrays(true) allows those lists to
            // hold plain strings.
            EventChannels eventChannels = new GsonXmlBuilder().setXmlParserCreator(parserCreator).setSameNameLists(true).setPrimitiveArrays(true).create().fromXml(result.getResponseData(), EventChannels.class);
            Gson gson = new Gson();
            String _json = gson.toJson(eventChannels);
            _jsonObject = new JSONObject(_json);

        } catch (Exception ex) {
            throw  new RuntimeException(ex);
        }
        return _jsonObject;
    }
}
