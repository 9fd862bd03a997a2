/*
 * Base for the REST calls, where each subclass supplies its URL through generateRestUrl and its
 * success payload through prepareResults. makeRequest builds the request headers, logs an
 * equivalent curl command and starts a RestRequestTask. When the response arrives, it is packaged
 * into a JSON object with code, message and result fields, and the given deferred is settled with
 * it. Query-string helpers add "name=value&" pieces, and cleanUpURL later strips one trailing
 * ampersand. Caller parameters are also kept as a map with lowercased keys, which both URL
 * building and header lookup read.
 */
package tv.simple.api.common;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;

import com.caldavex.helpers.api.Response;
import com.caldavex.helpers.api.RestRequestTask;
import com.caldavex.helpers.config.AppData;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.jdeferred.impl.DeferredObject;
import org.json.JSONException;
import org.json.JSONObject;

import tv.simple.api.ApiCallList;
import tv.simple.api.Constants;
import tv.simple.api.R;
import tv.simple.api.Request;

public abstract class BaseApi {

	private static final String TAG = "API";

	/**
	 * Lowercased-key view of mParams, built on the first call to getParamHashMap and reused from
	 * then on.
	 */
	private HashMap<String, String> mParamHashMap;
	/**
	 * The task most recently started by makeRequest, kept so cancelRequest can reach it.
	 */
	private RestRequestTask mTask;

	private Hashtable mFilters;
	/**
	 * Default trange span in days; with the factor of 48 in addTRangeQueryStringParam it gives
	 * "0:672".
	 */
	public static final int DEFAULT_TRANGE_DAYS = 14;

	protected final List<Pair<String, String>> mParams;
	/**
	 * Any non-null value, even "", makes makeRequest send a POST task carrying this body and adds
	 * -X POST to the logged curl command.
	 */
	public final String mBody;
	/**
	 * When set, it is sent as the method-override header alongside the actual request.
	 */
	protected final Request.VERB mVerb;
	private final String mSelectedMediaServerId;

	public BaseApi(final List<Pair<String, String>> params, final String body, final Request.VERB verb, String mediaServerId) {
		mFilters = new Hashtable();
		mParams = params;
		mBody = body;
		mVerb = verb;
		mSelectedMediaServerId = mediaServerId;
	}

	/**
	 * Leaves both body and verb null, so the request carries no body and no override header.
	 */
	public BaseApi(final List<Pair<String, String>> params, final String mediaServerId) {
		this(params, null, mediaServerId);
	}

	public BaseApi(final List<Pair<String, String>> params, final String body, final String mediaServerId) {
		this(params, body, null, mediaServerId);
	}

	protected String getSelectedMediaServerId() {
		return mSelectedMediaServerId;
	}

	/**
	 * Keys are lowercased with Helpers.getLocale, so lookups must use lowercase names, and with
	 * duplicate names the last pair wins. A null mParams gives an empty map.
	 */
	protected HashMap<String, String> getParamHashMap() {
		if (mParamHashMap == null) {
			mParamHashMap = new HashMap<String, String>();
			if (mParams != null)
				for (Pair<String, String> header : mParams) {
					mParamHashMap.put(header.first.toLowerCase(Helpers.getLocale()), header.second);
				}
		}

		return mParamHashMap;
	}

	/**
	 * Packages a non-200 response with its own code and message; result is the data parsed as
	 * JSON, or "" when there is no data.
	 */
	private JSONObject packageResponse(Response result) {
		JSONObject response = new JSONObject();

		try {

			response.put("code", result.getResponseCode());

			response.put("message", result.getResponseMessage());

			if (result.getResponseData() != null) {
				response.put("result", result.getResponseDataAsJson());
			} else {
				response.put("result", "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Packages the prepareResults output under code 200 and "Success", then logs it. An
	 * OutOfMemoryError while logging is caught, so the response is still returned.
	 */
	private JSONObject packageSuccessfullResponse(JSONObject result) {
		JSONObject response = new JSONObject();
		try {
			response.put("code", 200);
			response.put("message", "Success");
			response.put("result", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.d(TAG, "JSON from api is:");
		try {
			Helpers.logAllVerbose(response.toString(), TAG);
		} catch (OutOfMemoryError oome) {
			System.gc();
			Log.d(TAG, "OUT OF MEMORY ERROR LOGGING RESPONSE");
		}

		return response;
	}

	protected String getBaseEndPoint(final Constants.API_CODES code) {

		return (String) AppData.getInstance().getValueByMapAndKey(Constants.MAPS.END_POINTS, code);
	}

	/**
	 * Does no URL encoding and adds a trailing ampersand so pieces chain, e.g. ("trange", "0:672")
	 * gives "trange=0:672&". A null second gives "", dropping the pair. Subclass overrides of this
	 * method are also used by addTRangeQueryStringParam.
	 */
	protected String getQueryStringParameter(final String first, final String second) throws UnsupportedEncodingException {

		final String queryString;

		if (second == null) {

			Log.d(TAG, "Sorry, you query string is being ignored. No second param provided");
			queryString = "";

		} else {
			queryString = first + "=" + second + "&";
		}

		return queryString;
	}

	protected String addTRangeQueryStringParam(String queryString) {
		return addTRangeQueryStringParam(queryString, DEFAULT_TRANGE_DAYS);
	}

	/**
	 * Appends a trange from 0 to numberOfDays * 48, so 14 days gives "trange=0:672&". It is
	 * skipped when the caller's params already hold a trange key.
	 */
	protected String addTRangeQueryStringParam(String queryString, int numberOfDays) {

		Log.d(TAG, "Query String = " + queryString);
		Log.d(TAG, "Param hash map contains trange = " + getParamHashMap().containsKey("trange"));

		// Only add a trange if one wasnt passed in already
		if (!getParamHashMap().containsKey("trange")) {
			try {
				queryString += getQueryStringParameter("trange",
						"0:" + (numberOfDays * 48));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return queryString;
	}

	protected void addFilter(String key, String value) {
		mFilters.put(key, value);
	}

	public void makeSyncRequest(final DeferredObject<JSONObject, JSONObject, Void> listener) {

	}

	/**
	 * Called on the AsyncTask background thread and only for code 200; its return value becomes
	 * the packaged "result".
	 */
	public abstract JSONObject prepareResults(Response response);

	/**
	 * Called once per makeRequest; cleanUpURL then removes at most one trailing ampersand.
	 */
	public abstract String generateRestUrl();

	public void makeRequest(final DeferredObject<JSONObject, JSONObject, Void> listener) {
		makeRequest(listener, null);
	}

	/**
	 * Builds the request, starts the task and registers it in ApiCallList. The listener settles
	 * the deferred only after the response has been packaged.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void makeRequest(final DeferredObject<JSONObject, JSONObject, Void> listener, Handler handler) {

		RestRequestTask.RequestListener requestListener = new RestRequestTask.RequestListener() {

			@Override
			public void requestDone(final Response result) {
				// prepareResults and packaging run in doInBackground; the deferred is then
				// resolved or rejected in onPostExecute, which runs on the UI thread.
				new AsyncTask<Response, Void, JSONObject>() {

					@Override
					protected JSONObject doInBackground(Response... params) {
						Response result = params[0];

						JSONObject packaged;

						// A 401 is packaged like an error but is resolved rather than rejected in
						// onPostExecute; every other non-200 code is rejected.
						if (result.getResponseCode() == 200) {
							Log.d("API", "requestListener resolve");
							packaged = packageSuccessfullResponse(prepareResults(result));
						} else if (result.getResponseCode() == 401) {
							Log.d("API", "requestListener resolve with 401 code");
							packaged = packageResponse(result);
						} else {
							Log.d("API", "requestListener reject");
							Log.d("API", "Code: " + result.getResponseCode());
							Log.d("API", "Data: " + result.getResponseData());
							Log.d("API", "Message: " + result.getResponseMessage());

							packaged = packageResponse(result);
						}

						return packaged;
					}

					@Override
					protected void onPostExecute(JSONObject packagedResult) {
						// If the packaged object has no code key, the deferred is neither resolved
						// nor rejected.
						if (packagedResult.has("code")) {
							try {
								if (packagedResult.getInt("code") == 200 || packagedResult.getInt("code") == 401) {
									listener.resolve(packagedResult);
								} else {
									listener.reject(packagedResult);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								listener.reject(packagedResult);
							}
						}
					}

				}.execute(result);
			}

		};

		String url = cleanUpURL(generateRestUrl());

		final com.caldavex.helpers.api.Request request = new com.caldavex.helpers.api.Request(url);

		// Auth headers are added only when an authorization value is stored. Client type and
		// player version are then read and converted with toString, so they must be stored too.
		final Object authorization = AppData.getInstance()
				.getValueByMapAndKey(Constants.MAPS.APP_DATA, Constants.APP_DATA.AUTHORIZATION);

		if (mVerb != null) {
			request.setHeader(Constants.REQUEST_HEADERS.METHODOVERRIDE.toString(), mVerb.toString());
		}

		if (authorization != null) {
			request.setHeader("X-RSSINC-AUTHTYPE", "User");
			request.setHeader(Constants.REQUEST_HEADERS.AUTHORIZATION.toString(), authorization.toString());
			request.setHeader(
					Constants.REQUEST_HEADERS.CLIENTTYPE.toString(),
					AppData.getInstance().getValueByMapAndKey(Constants.MAPS.APP_DATA, Constants.APP_DATA.CLIENTTYPE).toString()
					);
			request.setHeader(
					Constants.REQUEST_HEADERS.PLAYERVERSION.toString(),
					AppData.getInstance().getValueByMapAndKey(Constants.MAPS.APP_DATA, Constants.APP_DATA.PLAYERVERSION).toString()
					);
		}

		request.setHeader("X-RSSINC-API-ACCESSKEY", com.caldavex.helpers.utility.Helpers.getStringValue(R.string.access_key));
		// Map keys are lowercase, so the header name is lowercased for the lookup but sent in its
		// original case.
		final HashMap<String, String> paramHashMap = getParamHashMap();
		if (paramHashMap != null) {
			if (paramHashMap.containsKey("X-RSSINC-ACCESS-TYPE".toLowerCase())) {
				request.setHeader("X-RSSINC-ACCESS-TYPE", paramHashMap.get("X-RSSINC-ACCESS-TYPE".toLowerCase()));
			}
		}

		// Create and output curl command
		String curlCommand = ".\ncurl -is \\ \n";
		if (mBody != null) {
			curlCommand += "-X POST \\ \n";
			curlCommand += "-d '" + mBody + "' \\ \n";
		}
		// Every header already set is logged, with the authorization and access-key values
		// replaced by asterisks.
		for (Pair<String, String> header : request.getHeaders()) {
			String headerValue = header.second;
			// Credentials are masked in the logged command
			if (Constants.REQUEST_HEADERS.AUTHORIZATION.toString().equals(header.first)
					|| "X-RSSINC-API-ACCESSKEY".equals(header.first)) {
				headerValue = "***";
			}
			curlCommand += "-H '" + header.first + ": " + headerValue + "' \\ \n";
		}
		curlCommand += "'" + url + "'";
		Log.d(TAG, "Request cURL:");
		Log.d(TAG, curlCommand);

		// Only the body decides the task type: null gives the default task, while any non-null
		// body gives a POST with that body.
		if (mBody == null) {
			mTask = new RestRequestTask(requestListener, "UTF-8");
		} else {
			mTask = new RestRequestTask(requestListener, RestRequestTask.REQUEST_TYPE.POST, "UTF-8").setBody(mBody);
		}

		if (handler != null) {
			mTask.setTimeoutHandler(handler);
		}

		// On HONEYCOMB and later the thread-pool executor lets several requests run at once; older
		// versions use plain execute.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					request
					);
		} else {
			mTask.execute(request);
		}

		ApiCallList.getInstance().add(mTask);
	}

	/** Removes trailing & */
	private String cleanUpURL(String url) {
		// Only one trailing ampersand is removed. The url must be non-empty, since substring(-1)
		// would throw.
		final int lastCharacter = url.length() - 1;
		if (url.substring(lastCharacter).equals("&")) {
			Log.d(TAG, "CLEANING URL...");
			url = url.substring(0, lastCharacter);
		}

		Log.d(TAG, "CLEAN URL = " + url);
		return url;
	}

	/**
	 * Only the latest task started by this instance is cancelled, with thread interruption
	 * allowed.
	 */
	public void cancelRequest() {
		if (mTask != null && !mTask.isCancelled()) {
			mTask.cancel(true);
		}
	}

}
