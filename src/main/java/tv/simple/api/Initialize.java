/*
 * Fetches the service directory XML for a chosen environment and records each listed service's URL
 * in the shared END_POINTS map under its API_CODES constant. generateRestUrl picks the directory
 * from the request params, and prepareResults does the parsing and storing.
 */
package tv.simple.api;

import android.util.Pair;

import com.stanfy.gsonxml.GsonXml;
import com.stanfy.gsonxml.GsonXmlBuilder;
import com.stanfy.gsonxml.XmlParserCreator;
import com.caldavex.helpers.api.Response;
import com.caldavex.helpers.config.AppData;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.simple.api.common.BaseApi;
import tv.simple.api.models.service.Service;
import tv.simple.api.models.service.ServiceDirectory;

public class Initialize extends BaseApi {

	public static final String ENDPOINT_DIRECTORY = "endpoint_directory";

	public Initialize(List<Pair<String, String>> params, String selectedServerId) {
		super(params, selectedServerId);
	}

	public String generateRestUrl() {
		// Reads the "endpoint_directory" param, e.g. "prod" selects PROD and its directory URL.
		return Constants.ENDPOINTS.fromString((String) getParamHashMap().get("endpoint_directory")).directoryUrl();
	}

	public JSONObject prepareResults(Response result) {
		JSONObject response = new JSONObject();

		String responseData = result.getResponseData();

		XmlParserCreator parserCreator = new XmlParserCreator() {
			@Override
			public XmlPullParser createParser() {
				try {
					return XmlPullParserFactory.newInstance().newPullParser();
				} catch (Exception e) {
					// Parser setup failures are rethrown unchecked, since this createParser
					// declares no checked exceptions.
					throw new RuntimeException(e);
				}
			}
		};

		GsonXml gsonXml = new GsonXmlBuilder().setXmlParserCreator(parserCreator).create();
		ServiceDirectory model = gsonXml.fromXml(responseData, ServiceDirectory.class);

		HashMap<Enum,Object> endPoints =  AppData.getInstance().getHashMapByKey(Constants.MAPS.END_POINTS);

		for(Service item : model.getServices()) {
			Enum code =  Constants.API_CODES.fromString(item.getCode());
			String url = item.getUrl();
			// Each code string becomes its API_CODES constant as the key, e.g. code 1007 stores
			// its url under SYSTEM.
			endPoints.put(code, url);
		}

		// Returned empty; the directory's data reaches callers only through AppData.
		return response;
	}
}
