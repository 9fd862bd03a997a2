// Stand-in for the Cast Companion Library's VideoCastConsumerImpl: every callback does nothing.
package com.google.sample.castcompanionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.common.ConnectionResult;

public class VideoCastConsumerImpl implements IVideoCastConsumer {
	@Override
	public void onConnected() {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public boolean onConnectionFailed(ConnectionResult result) {
		return true;
	}

	@Override
	public void onCastDeviceDetected(MediaRouter.RouteInfo info) {
	}

	@Override
	public void onConnectivityRecovered() {
	}

	@Override
	public void onFailed(int resourceId, int statusCode) {
	}

	@Override
	public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
	}

	@Override
	public boolean onApplicationConnectionFailed(int errorCode) {
		return true;
	}

	@Override
	public void onApplicationStopFailed(int errorCode) {
	}

	@Override
	public void onApplicationStatusChanged(String appStatus) {
	}

	@Override
	public void onVolumeChanged(double value, boolean isMute) {
	}

	@Override
	public void onApplicationDisconnected(int errorCode) {
	}

	@Override
	public void onRemoteMediaPlayerMetadataUpdated() {
	}

	@Override
	public void onRemoteMediaPlayerStatusUpdated() {
	}

	@Override
	public void onRemovedNamespace() {
	}

	@Override
	public void onDataMessageSendFailed(int errorCode) {
	}

	@Override
	public void onDataMessageReceived(String message) {
	}
}
