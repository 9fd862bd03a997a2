/*
 * Runs one HTTP GET or POST off the main thread with the Apache DefaultHttpClient and hands the
 * resulting Response to a RequestListener. doInBackground picks the method from mRequestType,
 * tryPostRequest or tryGetRequest builds it, and sendRequest copies headers, executes it and fills
 * the Response with status code, reason phrase and body decoded in mEncoding. Network and read
 * failures become 500 responses instead of exceptions. setBody should be called before execute so
 * the background work sees it.
 */
package com.caldavex.helpers.api;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Pair;

import com.caldavex.helpers.utility.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Class meant to be instantiated and used to make a http 
 * REST request to any RESTful API.
 */
public class RestRequestTask extends AsyncTask<Request, String, Response> {

	public enum REQUEST_TYPE{
		GET,
		POST
	}
	

	/**
	 * Optional raw POST body; when non-null it takes precedence, and the request's params are then
	 * not sent.
	 */
	private String mBody;
	
	/**
	 * Charset for both the form entity and decoding the response; constructors without one use
	 * ISO-8859-1.
	 */
	private final String mEncoding;

	/**
	 * Used only in onCancelled, where all its pending callbacks and messages are removed.
	 */
	private Handler mTimeoutHandler;
		
	private RequestListener mListener;
	
	public final REQUEST_TYPE mRequestType;
		
	/**
	 * Returns this so it can be chained before execute.
	 */
	public RestRequestTask setBody(String body){
		mBody = body;
		return this;
	}
	
	public RestRequestTask(RequestListener requestListener) {
		this(requestListener,REQUEST_TYPE.GET,"ISO-8859-1");
	}
	
	public RestRequestTask(RequestListener requestListener, String encoding){
		this(requestListener,REQUEST_TYPE.GET,encoding);
	}
	
	public RestRequestTask(RequestListener requestListener, REQUEST_TYPE requestType){
		this(requestListener, requestType, "ISO-8859-1");
	}
	
	/**
	 * Every other constructor delegates here, with GET as the default type.
	 */
	public RestRequestTask(RequestListener requestListener, REQUEST_TYPE requestType, String encoding){
		mListener = requestListener;
		mRequestType = requestType;
		mEncoding = encoding;
	}
	
	public void setTimeoutHandler(Handler timeoutHandler){
		mTimeoutHandler = timeoutHandler;
	}

	/**
	 * This is run in the background as an AsyncTask 
	 *  
	 * @param params A {@link Request} object containing all info about the request
	 * @return A {@link Response} object containing all info about the response to your original {@link Request}
	 */
	@Override
	protected Response doInBackground(Request... params) {
		Response response = new Response();

		// Any IOException from building or sending becomes a 500 response carrying the exception
		// message, so a Response is still returned.
		try {
			switch(mRequestType){
			case POST:
				Log.d(TAG, "Request method: POST");
				tryPostRequest(response,params);
				break;
			case GET:
			default:
				Log.d(TAG, "Request method: GET");
				tryGetRequest(response,params);
			}
		} catch (IOException e) {
			e.printStackTrace();

			//SET GENERIC NETWORK ERROR
			response.setResponseCode(500);
			response.setResponseMessage(e.getMessage());
			response.setResponseData(e.getStackTrace().toString());
		}

		return response;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if(mTimeoutHandler != null){
			mTimeoutHandler.removeCallbacksAndMessages(null);
		}
	}

	protected void tryPostRequest(Response response, Request... params) throws IOException {
		// Only the first Request passed to execute is used; any others are ignored.
		String url = params[0].getUrlString();

		HttpPost method = new HttpPost(url);
		if(mBody != null) {
			method.setEntity(new StringEntity(mBody));
		} else if(!params[0].getParams().isEmpty()) {
			// Without a body, the request's params are its form
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			// For example, params ("a","1") and ("b","x y") give the url-encoded body a=1&b=x+y in
			// mEncoding.
			for (Pair<String, String> param : params[0].getParams()) {
				form.add(new BasicNameValuePair(param.first, param.second));
			}
			method.setEntity(new UrlEncodedFormEntity(form, mEncoding));
		}

		sendRequest(response,method,params);
	}

	protected void tryGetRequest(Response response, Request... params) throws IOException {
		String url = params[0].getUrlString();
		HttpGet method = new HttpGet(url);
		sendRequest(response,method,params);
	}

	protected void sendRequest(Response response, HttpRequestBase method, Request... params) throws IOException {
		// setHeader replaces an earlier header of the same name, so a repeated name keeps its last
		// value.
		if(params[0].getHeaders() != null){
			for (Pair<String, String> header : params[0].getHeaders()) {
				method.setHeader(header.first,header.second);
			}
		}

		DefaultHttpClient client = new DefaultHttpClient();
		InputStream in;
		try {
			// readStream wraps read failures in IllegalStateException, which the catch below turns
			// into a 500 with empty data; IOExceptions from execute go up to doInBackground
			// instead.
			HttpResponse resp = client.execute(method);
			in = resp.getEntity().getContent();
			response.setResponseCode(resp.getStatusLine().getStatusCode());
			response.setResponseMessage(resp.getStatusLine().getReasonPhrase());
			String data = readStream(in);
			response.setResponseData(data);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			//set a generic ISE
			response.setResponseCode(500);
			response.setResponseMessage(e.getMessage());
			response.setResponseData("");
		}
	}

	/**
	 * Reads the connection's whole input stream into the response data.
	 */
	protected void readStream(Response response,HttpURLConnection httpURLConnection) throws IOException{
		response.setResponseData(readStream(httpURLConnection.getInputStream()));
	}

	public static final String TAG = "REQUEST";

	@Override
	protected void onPostExecute(Response result) {
		super.onPostExecute(result);

		// Runs on the UI thread after doInBackground; if the task is cancelled, AsyncTask calls
		// onCancelled instead and the listener is not told.
		mListener.requestDone(result);
	}

	protected String readStream(InputStream in) {

		BufferedReader reader = null;
		String result = "";
		try {
			reader = new BufferedReader(new InputStreamReader(in,this.mEncoding));
			String line = "";
			// readLine strips line terminators, so lines are joined with no separator: "a\nb"
			// becomes "ab".
			while((line = reader.readLine()) != null) {
				result += line;
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (OutOfMemoryError e) {
			//Still haven't learned how to recover, 
			//but don't crash
			e.printStackTrace();
			// On OutOfMemoryError the partial text is dropped and an empty string is returned.
			System.gc();
			result = "";
		} finally {
			// Closing the reader also closes the wrapped response content stream.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}

	/**
	 * Interface definition for a callback to act on completed api {@link Request}s
	 */
	public static interface RequestListener{
		/**
		 * Receives the finished Response.
		 */
		public void requestDone(Response request);
	}
}
