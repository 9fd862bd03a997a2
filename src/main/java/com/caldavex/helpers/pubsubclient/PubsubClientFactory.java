/*
 * Creates clients for either credential style and calls initialize on each one before returning
 * it, so callers get a ready client.
 */
package com.caldavex.helpers.pubsubclient;

import java.io.UnsupportedEncodingException;

public final class PubsubClientFactory {
private PubsubClientFactory() {
	// Do not allow objects of this class to be created.
}
	public static IPubsubClient createClient(String pubsubUrl, String userName, String password, String affinityId,
			String authType, boolean authConnectPublishOnly) throws UnsupportedEncodingException {
		PubsubClient client = new PubsubClient(pubsubUrl, userName, password, affinityId,
				authType, authConnectPublishOnly);
		client.initialize();
		return client;
	}

	/**
	 * The auth value is used as the authorization header unchanged.
	 */
	public static IPubsubClient createClient(String pubsubUrl, String auth)
			throws UnsupportedEncodingException {
		PubsubClient client = new PubsubClient(pubsubUrl, auth);
		client.initialize();
		return client;
	}
}
