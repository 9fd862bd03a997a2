/*
 * A GET task decoding as ISO-8859-1 whose readStream(Response, HttpURLConnection) leaves the
 * response unchanged.
 */
package com.caldavex.helpers.api;

import java.io.IOException;
import java.net.HttpURLConnection;

public class XmlRestRequest extends RestRequestTask {
		
	public XmlRestRequest(RequestListener listener) {
		super(listener);
	}
	
	protected void readStream(Response response,HttpURLConnection httpURLConnection) throws IOException{
		return;
	}
}
