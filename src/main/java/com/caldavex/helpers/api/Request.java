package com.caldavex.helpers.api;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Class meant to be instantiated and used to make a http request
 */
public class Request {
	
	private String url;
	
	private ArrayList<Pair<String,String>> params;
	private ArrayList<Pair<String,String>> headers;
	
	private static final String HTTPS = "https";
	private static final String TAG = "REQUEST_FACTORY";
		
	/**
	 * The url is stored as given and is not checked here.
	 */
	public Request(String urlString) {
		this.url = urlString;
		this.headers = new ArrayList<Pair<String,String>>();
		this.params = new ArrayList<Pair<String,String>>();
	}
	
	/**
	 * Gets the urlString that was set when this instance of Request was made
	 * @return the urlString
	 */
	public String getUrlString(){
		return this.url;
	}
	
	
	/**
	 * Set a header for this request
	 * @param key name of the header to set
	 * @param value value of the header
	 */
	public void setHeader(String key, String value){
		// Appends rather than replaces, so a repeated key gives two entries. RestRequestTask
		// applies them in order, so the last one wins.
		this.headers.add(new Pair<String,String>(key,value));
	}
	
	/**
	 * Set a param for this request
	 * @param key name of the param to set
	 * @param value value of the param
	 */
	public void setParam(String key, String value){
		this.params.add(new Pair<String,String>(key,value));
	}
	
	/**
	 * Gets the headers that were set for this request
	 * @return headers of this request
	 */
	public ArrayList<Pair<String, String>> getHeaders(){
		// The stored list itself is returned, so changes made by the caller change this request.
		return this.headers;
	}
	

	/**
	 * Gets the params that were set for this request
	 * @return latest request params
	 */
	public ArrayList<Pair<String, String>> getParams(){
		return this.params;
	}
}
