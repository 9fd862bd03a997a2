// Stand-in for the Cast Companion Library's IVideoCastConsumer (with IBaseCastConsumer and OnFailedListener folded in), v1.x callbacks.
package com.google.sample.castcompanionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.common.ConnectionResult;

public interface IVideoCastConsumer {
	void onConnected();

	void onConnectionSuspended(int cause);

	void onDisconnected();

	boolean onConnectionFailed(ConnectionResult result);

	void onCastDeviceDetected(MediaRouter.RouteInfo info);

	void onConnectivityRecovered();

	void onFailed(int resourceId, int statusCode);

	void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);

	boolean onApplicationConnectionFailed(int errorCode);

	void onApplicationStopFailed(int errorCode);

	void onApplicationStatusChanged(String appStatus);

	void onVolumeChanged(double value, boolean isMute);

	void onApplicationDisconnected(int errorCode);

	void onRemoteMediaPlayerMetadataUpdated();

	void onRemoteMediaPlayerStatusUpdated();

	void onRemovedNamespace();

	void onDataMessageSendFailed(int errorCode);

	void onDataMessageReceived(String message);
}
