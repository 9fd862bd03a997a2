// Stand-in for the Cast Companion Library's VideoCastManager (the app's own v1.x copy), with a pretend receiver behind it:
// the device the MediaRouter offers, which connects when selected and plays what loadMedia sends.
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoCastManager {
	public static final int FEATURE_DEBUGGING = 1;
	public static final int FEATURE_LOCKSCREEN = 2;
	public static final int FEATURE_NOTIFICATION = 4;

	// how long every stream lasts on the pretend receiver, in milliseconds
	private static final long DURATION = 30 * 60 * 1000;

	private static VideoCastManager sInstance;

	private final String mApplicationId;
	private final Class<?> mTargetActivity;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Set<IVideoCastConsumer> mConsumers = new CopyOnWriteArraySet<>();
	private final MediaRouter mMediaRouter;
	private final MediaRouteSelector mMediaRouteSelector = new MediaRouteSelector();

	private String mDeviceName;
	private boolean mConnected;
	private MediaInfo mMediaInfo;
	private int mState = MediaStatus.PLAYER_STATE_IDLE;
	private int mIdleReason = MediaStatus.IDLE_REASON_NONE;
	private long mPosition;
	private long mPositionTime;
	private double mVolume = 1;

	private final MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
		@Override
		public void onRouteAdded(MediaRouter router, final MediaRouter.RouteInfo route) {
			mHandler.post(new Notice() {
				@Override
				void tell(IVideoCastConsumer consumer) {
					consumer.onCastDeviceDetected(route);
				}
			});
		}

		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
			mDeviceName = route.getName();
			mConnected = true;
			final String sessionId = UUID.randomUUID().toString();
			mHandler.post(new Notice() {
				@Override
				void tell(IVideoCastConsumer consumer) {
					consumer.onConnected();
				}
			});
			mHandler.post(new Notice() {
				@Override
				void tell(IVideoCastConsumer consumer) {
					// The library passes on the metadata, session id and launch flag that the
					// receiver reports. Here the name is fixed, the session id is new at each
					// selection, and wasLaunched is always true.
					consumer.onApplicationConnected(new ApplicationMetadata(mApplicationId, "Simple.TV"), sessionId, true);
				}
			});
		}
	};

	private final RemoteMediaPlayer mRemoteMediaPlayer = new RemoteMediaPlayer() {
		@Override
		public void stop(GoogleApiClient client) {
			update(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED, getPosition());
		}
	};

	private final Runnable mFinish = new Runnable() {
		@Override
		public void run() {
			update(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED, DURATION);
		}
	};

	// a message from the receiver to every registered consumer, delivered on the main thread
	private abstract class Notice implements Runnable {
		@Override
		public void run() {
			for (IVideoCastConsumer consumer : mConsumers) {
				tell(consumer);
			}
		}

		abstract void tell(IVideoCastConsumer consumer);
	}

	private VideoCastManager(Context context, String applicationId, Class<?> targetActivity) {
		mApplicationId = applicationId;
		mTargetActivity = targetActivity;
		mMediaRouter = MediaRouter.getInstance(context);
		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback);
	}

	/**
	 * dataNamespace is ignored here, while the library's manager uses it to open a data channel to
	 * the receiver.
	 */
	public static synchronized VideoCastManager initialize(Context context, String applicationId, Class<?> targetActivity, String dataNamespace) {
		if (sInstance == null) {
			sInstance = new VideoCastManager(context, applicationId, targetActivity);
		}
		return sInstance;
	}

	public static VideoCastManager getInstance() throws CastException {
		if (sInstance == null) {
			throw new CastException();
		}
		return sInstance;
	}

	// notifications, lock screen and debug logging are not pretended
	public final void setStopOnDisconnect(boolean stopOnDisconnect) {
	}

	public void enableFeatures(int capabilities) {
	}

	public void setContext(Context context) {
	}

	public void addVideoCastConsumer(IVideoCastConsumer consumer) {
		mConsumers.add(consumer);
	}

	public void removeVideoCastConsumer(IVideoCastConsumer consumer) {
		mConsumers.remove(consumer);
	}

	// a visible UI scans for devices again; the scan goes on when it is gone
	public void incrementUiCounter() {
		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback);
	}

	public void decrementUiCounter() {
	}

	public MediaRouteSelector getMediaRouteSelector() {
		return mMediaRouteSelector;
	}

	public String getDeviceName() {
		return mDeviceName;
	}

	public boolean isConnected() {
		return mConnected;
	}

	// the pretend receiver keeps no session from an earlier run to go back to
	public void reconnectSessionIfPossible(Context context, boolean showDialog) {
	}

	public void disconnect() {
		if (mConnected) {
			mConnected = false;
			mMediaInfo = null;
			mState = MediaStatus.PLAYER_STATE_IDLE;
			mHandler.removeCallbacks(mFinish);
			mHandler.post(new Notice() {
				@Override
				void tell(IVideoCastConsumer consumer) {
					consumer.onDisconnected();
				}
			});
		}
	}

	public void loadMedia(MediaInfo media, boolean autoPlay, int position) throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		mMediaInfo = media;
		mHandler.post(new Notice() {
			@Override
			void tell(IVideoCastConsumer consumer) {
				consumer.onRemoteMediaPlayerMetadataUpdated();
			}
		});
		update(autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE, position);
	}

	// starts the target activity (RemoteControl) with the given extras, as the app's copy of the library did
	public void onTargetActivityInvoked(Context context, HashMap<String, Serializable> extras) throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		Intent intent = new Intent(context, mTargetActivity);
		// the media itself is read back through getRemoteMediaInformation()
		intent.putExtra("media", new Bundle());
		for (Map.Entry<String, Serializable> extra : extras.entrySet()) {
			intent.putExtra(extra.getKey(), extra.getValue());
		}
		context.startActivity(intent);
	}

	public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		return mMediaInfo;
	}

	public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		return getPosition();
	}

	public long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		// The library returns the stream duration that the receiver reports. Here any loaded
		// stream lasts DURATION, and no loaded media gives 0.
		return mMediaInfo == null ? 0 : DURATION;
	}

	public boolean isRemoteMoviePlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		return mState == MediaStatus.PLAYER_STATE_PLAYING || mState == MediaStatus.PLAYER_STATE_BUFFERING;
	}

	public int getPlaybackStatus() {
		return mState;
	}

	public int getIdleReason() {
		return mIdleReason;
	}

	public final RemoteMediaPlayer getRemoteMediaPlayer() {
		return mRemoteMediaPlayer;
	}

	public void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
		checkMediaSession();
		update(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE, getPosition());
	}

	public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
		checkMediaSession();
		update(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE, getPosition());
	}

	public void stop() throws TransientNetworkDisconnectionException, NoConnectionException, IOException {
		checkMediaSession();
		mRemoteMediaPlayer.stop(null);
	}

	public void seek(int position) throws TransientNetworkDisconnectionException, NoConnectionException {
		checkMediaSession();
		update(mState, mIdleReason, position);
	}

	public void setVolume(double volume) throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		mVolume = volume;
		mHandler.post(new Notice() {
			@Override
			void tell(IVideoCastConsumer consumer) {
				consumer.onVolumeChanged(mVolume, false);
			}
		});
	}

	public double getVolume() throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		return mVolume;
	}

	/**
	 * Only NoConnectionException is thrown here. The library's check throws
	 * TransientNetworkDisconnectionException instead while a suspended connection may still
	 * recover.
	 */
	private void checkConnectivity() throws NoConnectionException {
		if (!mConnected) {
			throw new NoConnectionException();
		}
	}

	// play, pause, seek and stop need loaded media, as on a real receiver
	private void checkMediaSession() throws NoConnectionException {
		checkConnectivity();
		if (mMediaInfo == null) {
			throw new IllegalStateException("No current media session");
		}
	}

	// the position moves on with the clock while playing, up to the end of the stream
	private long getPosition() {
		if (mState != MediaStatus.PLAYER_STATE_PLAYING) {
			return mPosition;
		}
		// The library asks the remote player for its approximate position; here it comes from the
		// clock. Playing from 60000 ms for 5000 ms gives 65000, never past DURATION, which is
		// 1800000.
		return Math.min(DURATION, mPosition + SystemClock.elapsedRealtime() - mPositionTime);
	}

	// the receiver's new player state; it reports it, and reports the end of the stream when playing reaches it
	private void update(int state, int idleReason, long position) {
		mState = state;
		mIdleReason = idleReason;
		mPosition = Math.max(0, Math.min(DURATION, position));
		mPositionTime = SystemClock.elapsedRealtime();
		mHandler.removeCallbacks(mFinish);
		if (state == MediaStatus.PLAYER_STATE_PLAYING) {
			// The end of the stream comes from this timer, not from a receiver. Playing from
			// 1500000 ms reports FINISHED 300000 ms later, unless another update cancels it first.
			mHandler.postDelayed(mFinish, DURATION - mPosition);
		}
		mHandler.post(new Notice() {
			@Override
			void tell(IVideoCastConsumer consumer) {
				consumer.onRemoteMediaPlayerStatusUpdated();
			}
		});
	}
}
