// Stand-in for Play services' RemoteMediaPlayer (2014 API, whose commands threw IOException); VideoCastManager hands out one that stops its receiver.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;

public abstract class RemoteMediaPlayer {
	public abstract void stop(GoogleApiClient client) throws IOException;
}
