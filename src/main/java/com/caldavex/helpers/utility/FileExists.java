package com.caldavex.helpers.utility;

import com.caldavex.helpers.tasks.DeferredAsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Synchronously check if a file exists. Meant to be ran from a background
 * thread
 * 
 */
public class FileExists extends DeferredAsyncTask.Callback<Boolean, String> {
	/**
	 * Defaults are 1 s to connect and 5 s to wait for data.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 1000; // ms
	public static final int DEFAULT_SO_TIMEOUT = 5000; // ms
	private final int mConnectionTimeout;
	private final int mSoTimeout;
	private static final String TAG = "FILE_EXISTS";

	public FileExists() {
		this(DEFAULT_CONNECTION_TIMEOUT, DEFAULT_SO_TIMEOUT);

	}

	/**
	 * @param connectionTimeout
	 *            : The fetch of the FILE will be cancelled if the connection
	 *            cannot be established within this amount of time
	 * @param soTimeout
	 *            : Similar to connection timeout, except it will cancel if the
	 *            file doesn't fetch within this time after establishing
	 *            connection
	 */
	public FileExists(int connectionTimeout, int soTimeout) {
		mConnectionTimeout = connectionTimeout;
		mSoTimeout = soTimeout;
	}

	@Override
	public Boolean callInBackground(String fileString) {
		return fileExists(fileString);
	}

	// Only succeed if file does exist
	@Override
	public boolean didSucceed(Boolean result) {
		// A false result makes DeferredAsyncTask reject the promise, with false as the value.
		return result;
	}

	/**
	 * Synchronously checks to see if a file exists
	 * 
	 * @param url
	 * @return
	 */
	private boolean fileExists(String url) {
		boolean retVal = false;
		Log.d(TAG, "Checking for " + url);
		// A null or empty URL gives false without any request.
		if (url != null && !"".equals(url)) {
			DefaultHttpClient client = new DefaultHttpClient();
			// Set the timeout in milliseconds until a connection is
			// established.
			// The default value is zero, that means the timeout is not used.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), mConnectionTimeout);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(client.getParams(), mSoTimeout);

			HttpGet getRequest = new HttpGet(url);

			HttpResponse response;
			try {
				// Any IOException, including a timeout, is reported as "does not exist".
				response = client.execute(getRequest);
			} catch (IOException e) {
				Log.d(TAG, "file does not exist: " + url);
				return retVal;
			}
			// Only 404 means missing. Any other status, e.g. 403 or 500, counts as existing.
			if ((response != null) && (404 != response.getStatusLine().getStatusCode())) {
				Log.d(TAG, "It Exists!");
				retVal = true;
			}
		}
		return retVal;
	}
}
