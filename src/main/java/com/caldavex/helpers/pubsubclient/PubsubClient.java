/*
 * Implements a publish/subscribe client over HTTP long polling. connect starts a background thread
 * that POSTs to the connect URL until the server returns a client id header. That thread then
 * builds the remaining endpoint URLs, subscribes the stored channels and repeatedly GETs messages,
 * handing each one to the receiver. The client id and the current loop flag are shared between
 * caller threads and polling threads: clearing either one makes a running loop stop, and each
 * failure recovery starts a new thread with a fresh flag. initialize must run before any other
 * call.
 */
package com.caldavex.helpers.pubsubclient;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

final class PubsubClient implements IPubsubClient {
	/**
	 * Stores the settings only; initialize must run afterwards to build the URLs, channel list,
	 * flags and authorization header, which the factory does.
	 */
	public PubsubClient(String pubsubUrl, String userName, String password, String affinityId, String authType,
			boolean authConnectPublishOnly) {
		this.pubsubUrl = pubsubUrl;
		this.userName = userName;
		this.password = password;
		this.affinityId = affinityId;
		this.authType = authType;
		this.authConnectPublishOnly = authConnectPublishOnly;
	}

	/**
	 * Uses empty credentials, auth type "User", no affinity id and authentication on every
	 * request; the given auth value is set after delegating so that initialize uses it instead of
	 * forming a Basic header.
	 */
	public PubsubClient(String pubsubUrl, String auth) {
		this(pubsubUrl, "", "", null, "User", false);
		this.auth = auth;
	}

	void initialize() throws UnsupportedEncodingException {
		this.uriConnect = joinPaths(this.pubsubUrl, PathConnect);
		this.uriPublish = joinPaths(this.pubsubUrl, PathPublish);
		this.channels = new ArrayList<String>();
		this.connected = new AtomicBoolean(false);
		this.loopEnabled = new AtomicBoolean(false);
		this.authorizationHeaderValue = this.auth != null ? this.auth
				: PubsubClient.formAuthorizationHeader(this.userName, this.password);
	}

	/**
	 * Returns true and does nothing when already connected; otherwise stores the receiver, starts
	 * a polling thread and returns false at once, without waiting for the server.
	 */
	public synchronized boolean connect(IPubsubReceiver receiver) {
		boolean result = false;

		// If we are already connected, then return without doing
		// anything.
		if (this.connected.getAndSet(true)) {
			result = true;
		} else {
			this.receiver = receiver;

			// Because we got disconnected, we need to create a new loop
			// enabled.
			this.loopEnabled = new AtomicBoolean(true);
			// Each thread holds its own flag, so a flag that disconnect switched off stays off for
			// the old thread while this thread runs on the new one.
			this.runLongPollingThread(this.loopEnabled);
		}

		return result;
	}

	/**
	 * Returns true if already disconnected; otherwise stops the current polling loop, tells the
	 * server when a client id was obtained, and returns false.
	 */
	public synchronized boolean disconnect() throws MalformedURLException, IOException {
		boolean result = false;

		if (!this.connected.getAndSet(false)) {
			// If we are already disconnected, return without doing anything.
			result = true;
		} else {
			// Disable the loop.
			this.loopEnabled.set(false);

			if (this.id != null) {
				String idToDisconnect = this.id;
				// Clearing the id before the request makes running poll loops return at their next
				// id check and keeps a repeated disconnect from reusing it.
				this.id = null;

				// Make a network call to disconnect.
				PubsubClient.this.makeDisconnectRequest(idToDisconnect);
			}
		}

		return result;
	}

	/**
	 * Sends the message as a UTF-8 body with channel and length headers, adding the client id only
	 * when one exists, so publishing does not depend on connect. The stream and connection are
	 * closed even on failure, and I/O errors reach the caller.
	 */
	public boolean publish(String message, String channel) throws MalformedURLException, IOException {
		boolean result = true;

		URL url = new URL(this.uriPublish);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		connection.setRequestProperty(PubsubClient.HeaderAuthorization, this.authorizationHeaderValue);
		connection.setRequestProperty(PubsubClient.HeaderAuthType, this.authType);
		// The length header counts encoded bytes, not characters, so "é" counts as 2.
		byte[] payload = message.getBytes(PubsubClient.CharsetNameUTF8);
		connection.setRequestProperty(PubsubClient.HeaderChannel, channel);
		connection.setRequestProperty(PubsubClient.HeaderContentLength, Integer.toString(payload.length));
		String eid = this.id;
		if (eid != null) {
			connection.setRequestProperty(PubsubClient.HeaderEid, eid);
		}
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);

		try {
			try {
				OutputStream os = connection.getOutputStream();

				try {
					// Write the bytes out.
					os.write(payload);
					os.flush();
				} finally {
					os.close();
				}

				int responseCode = connection.getResponseCode();

				if (responseCode != 200) {
					result = true;
				} else {
					result = false;
				}
			} finally {
				connection.disconnect();
			}
		} catch (MalformedURLException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}

		return result;
	}

	/**
	 * Stores the full new list, which a later reconnect resubscribes as a whole; only when a
	 * client id exists does it send the difference to the server.
	 */
	public synchronized void updateSubscription(String[] channels) throws IOException, InterruptedException {
		ArrayList<String> oldChannels = new ArrayList<String>(this.channels);
		int len = channels.length;
		this.channels.clear();
		for (int i = 0; i < len; i++) {
			this.channels.add(channels[i]);
		}

		if (this.id != null) {
			Collections.sort(oldChannels);
			// This also reorders the caller's array in place.
			Arrays.sort(channels);

			int size = oldChannels.size();
			int i = 0;
			int j = 0;

			// Below is a standard merge procedure over the two sorted lists.
			ArrayList<String> newChannelsList = new ArrayList<String>();
			ArrayList<String> oldChannelsToRemove = new ArrayList<String>();
			// Example: old [a, b] and new [b, c]. "b" is greater than "a", so a is removed; "b"
			// equals "b", so both advance; the leftover "c" is added. The result is subscribe [c]
			// and unsubscribe [a].
			while (i < channels.length && j < size) {
				String str = oldChannels.get(j);
				int diff = channels[i].compareTo(str);
				if (diff == 0) {
					i += 1;
					j += 1;
				} else if (diff < 0) {
					newChannelsList.add(channels[i]);
					i += 1;
				} else {
					oldChannelsToRemove.add(str);
					j += 1;
				}
			}

			while (i < channels.length) {
				newChannelsList.add(channels[i]);
				i += 1;
			}

			while (j < size) {
				oldChannelsToRemove.add(oldChannels.get(j));
				j += 1;
			}

			// Now, we subscribe to the new channels and unsubscribe from the old channels.
			boolean disconnectCalled = false;
			int newChannelsCount = newChannelsList.size();

			if (newChannelsCount > 0) {
				// A true result means subscribing failed and a new polling thread was started;
				// that thread resubscribes the whole stored list after reconnecting, so
				// unsubscribing with the old id is skipped.
				disconnectCalled = this
						.subscribeToChannels(newChannelsList.toArray(new String[newChannelsCount]));
			}

			int oldChannelsCount = oldChannelsToRemove.size();
			if (!disconnectCalled && oldChannelsCount > 0) {
				this.unsubscribeFromChannels(oldChannelsToRemove.toArray(new String[oldChannelsCount]));
			}
		}
	}

	/**
	 * Runs on the polling thread after a 200 connect response. A non-blank id ends the connect
	 * retry loop, while a null id from a missing header makes it try again.
	 */
	private synchronized void setIdAndSubscribe(String id) throws MalformedURLException, IOException,
			InterruptedException {
		this.id = id;

		int len = channels.size();
		if (len > 0) {
			subscribeToChannels(this.channels.toArray(new String[len]));
		}
	}

	/**
	 * Returns false only on a 200 response; any other status or an I/O failure returns true, and
	 * only a malformed URL propagates. The disconnect URL exists only after a successful connect.
	 */
	private boolean makeDisconnectRequest(String id) throws MalformedURLException, IOException {
		URL url = new URL(this.uriDisconnect);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		// When authentication is configured for connect and publish only,
		// avoid adding other headers.
		if (!authConnectPublishOnly) {
			connection.setRequestProperty(PubsubClient.HeaderAuthorization, this.authorizationHeaderValue);
			connection.setRequestProperty(PubsubClient.HeaderAuthType, this.authType);
		}

		connection.setRequestProperty(PubsubClient.HeaderEid, id);
		connection.setRequestMethod("POST");

		try {
			int responseCode = connection.getResponseCode();

			if (responseCode != 200) {
				return true;
			} else {
				return false;
			}
		} catch (MalformedURLException e) {
			throw e;
		} catch (IOException e) {
			// Ignore the exception.
			return true;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The thread first connects, then polls until the given flag is cleared or the id becomes
	 * null; an interrupt during a sleep ends it with a RuntimeException.
	 */
	private void runLongPollingThread(final AtomicBoolean loopEnabled) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() throws RuntimeException {
				try {
					PubsubClient.this.tryToConnectUntilConnected(loopEnabled);
					PubsubClient.this.runLongPollingLoop(loopEnabled, PubsubClient.this.receiver);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		});

		// Start the thread.
		thread.start();
	}

	/**
	 * Loops while no non-blank id exists and the flag is set. The first attempt is immediate and
	 * later ones wait 5 seconds. Any exception from an attempt is printed and the attempt is
	 * retried.
	 */
	private void tryToConnectUntilConnected(final AtomicBoolean loopEnabled)
			throws InterruptedException {
		boolean first = false;

		while ((this.id == null || this.id.trim().length() == 0) && loopEnabled.get()) {
			// Sleep for a specified delay before reconnecting.
			if (first) {
				Thread.sleep(5000);
			}

			try {
				URL url = new URL(this.uriConnect);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();

				if (this.affinityId != null) {
					connection.setRequestProperty(PubsubClient.HeaderAffinityId, this.affinityId);
				}

				connection.setRequestProperty(PubsubClient.HeaderAuthorization, this.authorizationHeaderValue);
				connection.setRequestProperty(PubsubClient.HeaderAuthType, this.authType);
				connection.setRequestMethod("POST");

				try {
					int responseCode = connection.getResponseCode();

					// Only a successful response carries the client id and the base url.
					if (responseCode == 200) {
						String host = connection.getHeaderField("x-clientid");
						String pubsubUrl2 = connection.getHeaderField("u");

						if (pubsubUrl2 == null) {
							pubsubUrl2 = this.pubsubUrl;
						}

						this.uriDisconnect = joinPaths(pubsubUrl2, PathDisconnect);
						this.uriGetMessage = joinPaths(pubsubUrl2, PathGetMessage);
						this.uriSubscribe = joinPaths(pubsubUrl2, PathSubscribe);
						this.uriUnsubscribe = joinPaths(pubsubUrl2, PathUnsubscribe);
						this.setIdAndSubscribe(host);
					}
				} finally {
					connection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			first = true;
		}
	}

	/**
	 * Each pass sends one GET carrying the client id, with a 120 second read timeout. A 200
	 * response with a body delivers a message, and a 403 reconnects at once. A 400, a connect
	 * failure or an early timeout reconnects after a random delay, and other failures may pause 3
	 * seconds.
	 */
	private void runLongPollingLoop(final AtomicBoolean loopEnabled, IPubsubReceiver receiver)
			throws InterruptedException {
		// Reused across requests; grown when a message does not fit.
		byte[] buffer = new byte[PubsubClient.InitialBufferSize];

		while (loopEnabled.get()) {
			long startTime = 0;
			try {
				URL url = new URL(this.uriGetMessage);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();

				// When authentication is configured for connect and publish only,
				// avoid adding other headers.
				if (!authConnectPublishOnly) {
					connection.setRequestProperty(PubsubClient.HeaderAuthorization, this.authorizationHeaderValue);
					connection.setRequestProperty(PubsubClient.HeaderAuthType, this.authType);
				}

				connection.setDoInput(true);
				connection.setDoOutput(false);
				connection.setConnectTimeout(PubsubClient.ConnectTimeout);
				connection.setReadTimeout(PubsubClient.ReadTimeout);
				connection.setRequestMethod("GET");
				String eid = this.id;

				// The id is null after disconnect or a restart elsewhere, so a replaced thread
				// stops instead of polling with a stale id.
				if (eid == null) {
					return;
				}

				if (!loopEnabled.get()) {
					return;
				}

				connection.setRequestProperty(PubsubClient.HeaderEid, eid);

				try {
					startTime = System.nanoTime();
					int responseCode = connection.getResponseCode();

					if (responseCode == 200) {
						String channelName = connection.getHeaderField(PubsubClient.HeaderChannel);
						int contentLength = connection.getContentLength();

						// A missing length arrives as -1, and such a response is skipped without
						// reading the body.
						if (contentLength >= 0) {
							if (contentLength > buffer.length) {
								buffer = new byte[contentLength];
							}

							boolean success = PubsubClient.readContent(connection, contentLength, buffer);

							if (success) {
								// Only contentLength bytes are decoded because the buffer may
								// still be larger from an earlier message.
								String message = new String(buffer, 0, contentLength, PubsubClient.CharsetNameUTF8);

								if (channelName != null) {
									if (channelName.trim().length() > 0) {
										try {
											// Receiver exceptions are swallowed so that a failing
											// handler cannot end polling.
											receiver.receivedMessage(channelName, message);
										} catch (Exception e) {
											// Ignore the exception.
										}
									}
								}
							}
						}
					} else if (responseCode == 403) {
						// Clearing the id lets the connect loop run again; polling then continues
						// in this same thread with the new id.
						this.id = null;
						tryToConnectUntilConnected(loopEnabled);
					} else if (responseCode == 400) {
						// Only a 400 that arrives within 9 seconds triggers the delay and
						// reconnect; a slower one just polls again. The delay runs from 8000 ms to
						// just under 200000 ms, for example 8000 + 96000 = 104000 ms when the
						// random value is 0.5.
						if (System.nanoTime() - startTime < PubsubClient.MaxRegularReqTimeoutNano) {
							int delay = PubsubClient.ReconnectMinDelay
									+ (int) Math.floor(ReconnectDelayRange * Math.random());
							Thread.sleep(delay);

							// Nullify the client-id to indicate to already running request threads
							// to stop as soon as possible.
							this.id = null;

							// Attempt to reconnect to the pubsub server.
							this.tryToConnectUntilConnected(loopEnabled);
						}
					} else {
						// Other statuses that come back within 3 seconds wait 3 seconds, so quick
						// repeated failures do not spin.
						if (System.nanoTime() - startTime < PubsubClient.MaxClientSideReqImmediateFailureTimeoutNano) {
							Thread.sleep(PubsubClient.ClientSideFailureRetryDelay);
						}
					}
				} finally {
					connection.disconnect();
				}
			} catch (SocketTimeoutException e) {
				// A timeout well before the read timeout points at a network problem.
				if (System.nanoTime() - startTime <= PubsubClient.MinReadTimeoutNano) {
					int delay = PubsubClient.ReconnectMinDelay + (int)
							Math.floor(PubsubClient.ReconnectDelayRange * Math.random());
					Thread.sleep(delay);

					// Nullify the client-id to indicate to already running request threads
					// to stop as soon as possible.
					this.id = null;

					// Attempt to reconnect to the pubsub server.
					this.tryToConnectUntilConnected(loopEnabled);
				}
			} catch (java.net.ConnectException e) {
				// The server could not be reached: wait a random delay and reconnect.
				int delay = PubsubClient.ReconnectMinDelay + (int)
						Math.floor(PubsubClient.ReconnectDelayRange * Math.random());
				Thread.sleep(delay);

				// Nullify the client-id to indicate to already running request threads
				// to stop as soon as possible.
				this.id = null;

				// Attempt to reconnect to the pubsub server.
				this.tryToConnectUntilConnected(loopEnabled);
			} catch (Exception e) {
				// Ignore the exception.
				if (System.nanoTime() - startTime
						< PubsubClient.MaxClientSideReqImmediateFailureTimeoutNano) {
					Thread.sleep(PubsubClient.ClientSideFailureRetryDelay);
				}
			}
		}
	}

	/**
	 * Posts the newline-joined names and returns false on a 200 response. A 403 replaces the
	 * polling thread without a server disconnect, while an I/O error first disconnects the old id.
	 * Both return true. Callers pass non-empty arrays.
	 */
	private boolean subscribeToChannels(String[] channels)
			throws MalformedURLException, IOException, InterruptedException {
		boolean result = false;
		URL url = new URL(this.uriSubscribe);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		// When authentication is configured for connect and publish only,
		// avoid adding other headers.
		if (!authConnectPublishOnly) {
			connection.setRequestProperty(PubsubClient.HeaderAuthorization, this.authorizationHeaderValue);
			connection.setRequestProperty(PubsubClient.HeaderAuthType, this.authType);
		}

		byte[] payload = join(channels, "\n").getBytes(PubsubClient.CharsetNameUTF8);
		connection.setRequestProperty(PubsubClient.HeaderContentLength, Integer.toString(payload.length));
		connection.setRequestProperty(PubsubClient.HeaderEid, this.id);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);

		try {
			OutputStream os = connection.getOutputStream();

			try {
				// Write the bytes out.
				os.write(payload);
				os.flush();
			} finally {
				os.close();
			}

			int responseCode = connection.getResponseCode();

			if (responseCode != 200) {
				if (responseCode == 403) {
					// Switching off the old flag before replacing it stops the old thread; the new
					// thread reconnects and resubscribes every stored channel.
					this.loopEnabled.set(false);
					id = null;
					this.loopEnabled = new AtomicBoolean(true);

					// Start listening in another thread.
					this.runLongPollingThread(this.loopEnabled);
				}

				result = true;
			}
		} catch (MalformedURLException e) {
			throw e;
		} catch (IOException e) {
			result = true;
			this.loopEnabled.set(false);
			String disconnectId = this.id;
			this.id = null;
			this.makeDisconnectRequest(disconnectId);
			this.loopEnabled = new AtomicBoolean(true);
			this.runLongPollingThread(this.loopEnabled);
		} finally {
			connection.disconnect();
		}

		return result;
	}

	/**
	 * Follows the same protocol as subscribing, against the unsubscribe URL, with the same 403 and
	 * I/O error recovery and the same return values.
	 */
	private boolean unsubscribeFromChannels(String[] channels) throws MalformedURLException, IOException,
			InterruptedException {
		boolean result = false;

		URL url = new URL(this.uriUnsubscribe);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		// When authentication is configured for connect and publish only,
		// avoid adding other headers.
		if (!authConnectPublishOnly) {
			connection.setRequestProperty(PubsubClient.HeaderAuthorization, this.authorizationHeaderValue);
			connection.setRequestProperty(PubsubClient.HeaderAuthType, this.authType);
		}

		byte[] payload = join(channels, "\n").getBytes(PubsubClient.CharsetNameUTF8);
		connection.setRequestProperty(PubsubClient.HeaderContentLength, Integer.toString(payload.length));
		connection.setRequestProperty(PubsubClient.HeaderEid, this.id);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);

		try {
			OutputStream os = connection.getOutputStream();

			try {
				// Write the bytes out.
				os.write(payload);
				os.flush();
			} finally {
				os.close();
			}

			int responseCode = connection.getResponseCode();

			if (responseCode != 200) {
				if (responseCode == 403) {
					this.loopEnabled.set(false);
					id = null;
					this.loopEnabled = new AtomicBoolean(true);

					// Start listening in another thread.
					this.runLongPollingThread(this.loopEnabled);
				}

				result = true;
			}
		} catch (MalformedURLException e) {
			throw e;
		} catch (IOException e) {
			result = true;
			this.loopEnabled.set(false);
			String disconnectId = this.id;
			this.id = null;
			this.makeDisconnectRequest(disconnectId);
			this.loopEnabled = new AtomicBoolean(true);
			this.runLongPollingThread(this.loopEnabled);
		} finally {
			connection.disconnect();
		}

		return result;
	}

	/**
	 * Returns null, not an empty string, for an empty array; ["a", "b"] with "\n" gives "a\nb".
	 */
	public String join(String[] strings, String separator) {
		String joinedString = null;
		int len = strings.length;

		if (len == 0) {
			// Well, joined string stays as null if there are no input strings;
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(strings[0]);

			for (int i = 1; i < len; i++) {
				sb.append(separator).append(strings[i]);
			}

			joinedString = sb.toString();
		}

		return joinedString;
	}

	static String formAuthorizationHeader(String user, String password)
			throws UnsupportedEncodingException {
		String authx = user + ":" + password;
		// NO_WRAP keeps the encoded value free of line breaks so it fits in one header.
		String auth = "Basic " + Base64.encodeToString(authx.getBytes(PubsubClient.CharsetNameUTF8), Base64.NO_WRAP);
		return auth;
	}

	static String joinPaths(String p1, String p2) {
		String result;

		if (p1.length() == 0) {
			result = p2;
		} else if (p2.length() == 0) {
			result = p1;

		} else if (p1.charAt(p1.length() - 1) == '/') {
			if (p2.charAt(0) == '/') {
				result = p1 + p2.substring(1);
			} else {
				result = p1 + p2;
			}
		} else {
			if (p2.charAt(0) == '/') {
				result = p1 + p2;
			} else {
				result = p1 + '/' + p2;
			}
		}

		return result;
	}

	/**
	 * Reads exactly contentLength bytes into the start of the buffer, which must be at least that
	 * long. Returns false if the stream ends early or if any extra byte follows. A zero length
	 * only checks that the stream is at its end.
	 */
	static boolean readContent(HttpURLConnection connection, int contentLength, byte[] buffer)
			throws IOException {
		int readBytes = 0;
		int leftBytes = contentLength;
		InputStream is = connection.getInputStream();

		try {
			while (leftBytes > 0) {
				int lastLen = is.read(buffer, readBytes, leftBytes);
				if (lastLen <= 0) {
					break;
				}

				readBytes += lastLen;
				leftBytes -= lastLen;
			}

			if (leftBytes != 0) {
				return false;
			} else {
				return is.read() == -1;
			}
		} finally {
			is.close();
		}
	}

	private IPubsubReceiver receiver;
	private String pubsubUrl;
	private String uriConnect;
	private String uriDisconnect;
	private String uriPublish;
	private String uriGetMessage;
	private String uriSubscribe;
	private String uriUnsubscribe;
	/**
	 * Client id from the connect response; null or blank means no server session, and clearing it
	 * tells running loops to stop.
	 */
	private String id;
	/**
	 * Flag of the current polling thread; each restart replaces it instead of reusing it.
	 */
	private AtomicBoolean loopEnabled;
	/**
	 * Desired channels, kept across reconnects and resubscribed after each one.
	 */
	private ArrayList<String> channels;
	private String userName;
	private String password;
	private String affinityId;
	private String authType;
	private String auth;
	private String authorizationHeaderValue;
	/**
	 * When true, only the connect and publish requests carry authorization headers.
	 */
	private boolean authConnectPublishOnly;
	/**
	 * Tracks calls to connect that have no matching disconnect, whether or not the server
	 * handshake has succeeded.
	 */
	private AtomicBoolean connected;

	private static final String HeaderAuthorization = "authorization";
	private static final String HeaderAuthType = "x-rssinc-authtype";
	private static final String HeaderPubsubUrl = "u";
	private static final String HeaderEid = "x-clientid";
	private static final String HeaderChannel = "x-channelname";
	private static final String HeaderContentLength = "content-length";
	private static final String HeaderAffinityId = "a";
	private static final String PathDisconnect = "/d";
	private static final String PathPublish = "/";
	private static final String PathGetMessage = "/";
	private static final String PathSubscribe = "/s";
	private static final String PathUnsubscribe = "/u";
	private static final String PathConnect = "/c";
	private static final String CharsetNameUTF8 = "UTF-8";
	private static final int ConnectTimeout = 10000;
	private static final int ReadTimeout = 120000;
	/**
	 * 120000 ms equals 120,000,000,000 ns.
	 */
	private static final long ReadTimeoutNano = (long) PubsubClient.ReadTimeout * 1000000L;
	private static final long MaxReadTimeoutErrorNano = 30000000000L;
	/**
	 * 120 seconds minus 30 seconds, so 90 seconds in nanoseconds.
	 */
	private static final long MinReadTimeoutNano = PubsubClient.ReadTimeoutNano - PubsubClient.MaxReadTimeoutErrorNano;
	private static final int ClientSideFailureRetryDelay = 3000;
	// Below two constants represent the retry timings if mobile goes out of the
	// network. We currently keep the range between 8 to 200 seconds.
	private static final int ReconnectMinDelay = 8000;
	private static final int ReconnectDelayRange = 192000;
	// A 400 response received within this period triggers a delayed reconnect.
	private static final long MaxRegularReqTimeoutNano = 9000000000L;
	// Requests failing faster than this are followed by a retry delay.
	private static final long MaxClientSideReqImmediateFailureTimeoutNano = 3000000000L;
	/**
	 * Starting size of the poll buffer; a larger message replaces it with an array of exactly its
	 * length.
	 */
	private static final int InitialBufferSize = 4096;
}
