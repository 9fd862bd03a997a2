package com.caldavex.helpers.api;

import android.util.Pair;

import java.util.ArrayList;

public class PostRequest extends Request {

	// The same list as the one setParam fills, so that both ways of adding reach the request
	private ArrayList<Pair<String,String>> params = super.getParams();
	
	public PostRequest(String urlString) {
		super(urlString);
	}
	
	public ArrayList<Pair<String, String>> getParams(){
		return this.params;
	}
	
	/**
	 * Add a parameter to the request
	 * @param key The name of the parameter to add
	 * @param value The value that the added parameter should have
	 */
	public void AddParam(String key, String value){
		params.add(new Pair<String, String>(key,value));
	}

}
