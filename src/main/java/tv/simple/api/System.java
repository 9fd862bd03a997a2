/*
 * Requests the system dataset from the SYSTEM service endpoint, parses the XML reply into the
 * system model, stores that model in AppData's DEVICE_DATA map under SYSTEM_INFO and returns it
 * converted to JSON.
 */
package tv.simple.api;

import android.util.Pair;

import com.google.gson.Gson;
import com.stanfy.gsonxml.GsonXml;
import com.stanfy.gsonxml.GsonXmlBuilder;
import com.stanfy.gsonxml.XmlParserCreator;
import com.caldavex.helpers.api.Response;
import com.caldavex.helpers.config.AppData;
import com.caldavex.helpers.utility.Helpers;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.simple.api.common.BaseApi;

public class System extends BaseApi {

	private static final String TAG = "SYSTEM";

	public System(List<Pair<String, String>> params, String selectedServerId) {
		super(params, selectedServerId);
	}

	public String generateRestUrl() {
		// Appends the dataset path to whatever getBaseEndPoint returns for the SYSTEM code.
		return getBaseEndPoint(Constants.API_CODES.SYSTEM) + "/dataset/system";
	}

	public JSONObject prepareResults(Response result) {

		JSONObject response = new JSONObject();

		Helpers.logAllVerbose(result.toString(), TAG);

		XmlParserCreator parserCreator = new XmlParserCreator() {
			@Override
			public XmlPullParser createParser() {
				try {
					return XmlPullParserFactory.newInstance().newPullParser();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};

		try{
			final GsonXml gsonXml = new GsonXmlBuilder().setXmlParserCreator(parserCreator).
					setSameNameLists(true).
					setPrimitiveArrays(true).
					create();

			// The model class is named in full because the simple name System here means this
			// class itself.
			final tv.simple.api.models.system.System model = gsonXml.fromXml(result.getResponseData(), tv.simple.api.models.system.System.class);
			HashMap<Enum,Object> systemModel = AppData.getInstance().getHashMapByKey(Constants.MAPS.DEVICE_DATA);
			// Stored before JSON conversion, so the model stays in AppData even if building the
			// JSONObject fails.
			systemModel.put(Constants.DEVICE_DATA.SYSTEM_INFO, model);

			Gson gson = new Gson();
			String json = gson.toJson(model);

			response = new JSONObject(json);
		}
		catch(Exception ex){
				Helpers.logAllVerbose(ex.toString(), TAG);
		}

		return response;
	}
}
