package com.caldavex.helpers.api;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class meant to be instantiated and returned by a RequestTask after executing
 *
 */
public class Response {

	private Map<String,List<String>> mResponseHeaders;
	/**
	 * Until a setter runs, the code is 0 and the message and data are the text "null", not a null
	 * reference.
	 */
	private Integer mResponseCode = 0;
	private String mResponseMessage = "null";
	private String mResponseData = "null";
	
	public Integer getResponseCode(){
		return this.mResponseCode;
	}
	
	public void setResponseCode(Integer responseCode){
		this.mResponseCode = responseCode;
	}
	
	public String getResponseMessage(){
		return this.mResponseMessage;
	}
	
	public void setResponseMessage(String responseMessage){
		this.mResponseMessage = responseMessage;
	}
	
	public String getResponseData(){
		return this.mResponseData;
	}
	
	public void setResponseData(String responseData){
		this.mResponseData = responseData;
	}
	
	/**
	 * When the data is not a JSON object, including the default "null", the stack trace is printed
	 * and an empty object is returned.
	 */
	public JSONObject getResponseDataAsJson(){
		JSONObject toReturn = new JSONObject();
		
		try {
			toReturn = new JSONObject(this.mResponseData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return toReturn;
	}
	
	/**
	 * Wraps a top-level array under the given key. For example, data "[1,2]" with key "items"
	 * gives {"items":[1,2]}. On a parse failure the result is an empty object.
	 */
	public JSONObject getResponseDataAsJsonFromArray(String parentKeyName){
		JSONObject toReturn = new JSONObject();
		try {
			toReturn.put(parentKeyName, new JSONArray(this.mResponseData));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return toReturn;
	}
	
	/**
	 * Get the response headers for this Api {@link Response} 
	 * @return a map containing the headers
	 */
	public Map<String, List<String>> getResponseHeaders() {
		return mResponseHeaders;
	}

	/**
	 * Set the response headers for this Api {@link Response} 
	 * @param responseHeaders a map containing the headers
	 */
	public void setResponseHeaders(Map<String, List<String>> responseHeaders) {
		this.mResponseHeaders = responseHeaders;
	}

	@Override 
	public String toString(){
		String toReturn = "";
		
		toReturn += "CODE: " + mResponseCode + "\n";
		toReturn += "MSG: " + mResponseMessage + "\n";
		toReturn += "HEADERS: " + mResponseHeaders + "\n";
		toReturn += "DATA: " + mResponseData;
		
		return toReturn;
	}
}
