// Stand-in for android.net.http.AndroidHttpClient (gone from the SDK): hands on to Apache httpclient's DefaultHttpClient.
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;

public final class AndroidHttpClient {
	private final DefaultHttpClient mClient = new DefaultHttpClient();

	/**
	 * Android's class disables redirects; this keeps DefaultHttpClient's default of following
	 * them.
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient client = new AndroidHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return client;
	}

	public HttpParams getParams() {
		return mClient.getParams();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mClient.execute(request);
	}

	public void close() {
		mClient.getConnectionManager().shutdown();
	}
}
