/*
 * Builds a publish-subscribe client from two values in the app data store: the EVENT entry of the
 * end-point map and the authorization entry of the app-data map. getInstance calls the library
 * factory each time, with no caching here. It returns null when that factory throws
 * UnsupportedEncodingException, so callers must check for null.
 */
package tv.simple.api.event;

import com.caldavex.helpers.config.AppData;
import com.caldavex.helpers.pubsubclient.IPubsubClient;

import java.io.UnsupportedEncodingException;

import tv.simple.api.Constants;

public class PubsubClientFactory
{
    public static IPubsubClient getInstance()
    {
        IPubsubClient _client = null;

        try
        {
            _client = com.caldavex.helpers.pubsubclient.PubsubClientFactory.createClient(getBaseEndPoint(), getAuthString());
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return _client;
    }

    private static String getBaseEndPoint()
    {
        return (String) AppData.getInstance().getValueByMapAndKey(
                Constants.MAPS.END_POINTS,
                Constants.API_CODES.EVENT
        );
    }

    private static String getAuthString()
    {
        return (String) AppData.getInstance().getValueByMapAndKey(
                Constants.MAPS.APP_DATA,
                Constants.APP_DATA.AUTHORIZATION
        );
    }

}
