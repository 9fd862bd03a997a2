/*
 * Adapts the cast companion library's consumer callbacks for the sender: connection events become
 * Receiver.STATE values for the listener given at construction, remote metadata updates go to an
 * optional metadata listener, and failures become Sender.Error values for an optional error
 * listener. Device detection maps to AVAILABLE, the base connection to CONNECTING, the application
 * connecting or connectivity recovering to CONNECTED, suspension to SUSPENDED and disconnection to
 * DISCONNECTED_AND_AVAILABLE; the remaining callbacks only log.
 */
package tv.simple.bigscreen.chomecast;

import android.content.res.Resources;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import tv.simple.R;
import tv.simple.bigscreen.Receiver;
import tv.simple.bigscreen.Sender;

public class ChromeCastVideoCastReceiver implements IVideoCastConsumer {
    public static final String TAG = "CHROMECAST-VIDEO-CAST-RECEIVER";

    private IListener<tv.simple.bigscreen.Sender.Error> mOnErrorListener;
    /**
     * Required: the callbacks invoke it without a null check, so it must not be null.
     */
    private final IListener<Receiver.STATE> mOnChangeConnectionStateListener;
    /**
     * Optional; metadata updates are dropped while it is null.
     */
    private IListener<MediaInfo> mOnMetadataUpdatedListener;

    public ChromeCastVideoCastReceiver(IListener<Receiver.STATE> onChangeConnectionStateListener) {
        mOnChangeConnectionStateListener = onChangeConnectionStateListener;
    }

    public void setOnMetadataUpdatedListener(IListener<MediaInfo> onMetadataUpdatedListener) {
        mOnMetadataUpdatedListener = onMetadataUpdatedListener;
    }

    public void setOnErrorListener(IListener<Sender.Error> onErrorListener) {
        this.mOnErrorListener = onErrorListener;
    }

    @Override
    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
        Log.d(TAG, "onApplicationConnected");

        Log.d(TAG, "App Name: " + appMetadata.getName());
        Log.d(TAG, "App Id: " + appMetadata.getApplicationId());
        Log.d(TAG, "App sender ID: " + appMetadata.getSenderAppIdentifier());
        Log.d(TAG, "Session ID: " + sessionId);
        Log.d(TAG, "Was Launched: " + wasLaunched);

        // The logged metadata is for diagnostics only; the listener learns just that the
        // application is connected.
        mOnChangeConnectionStateListener.onComplete(Receiver.STATE.CONNECTED);
    }

    @Override
    public boolean onApplicationConnectionFailed(int errorCode) {
        Log.d(TAG, "onApplicationConnectionFailed");

        return false;
    }

    @Override
    public void onApplicationStopFailed(int errorCode) {
        Log.d(TAG, "onApplicationStopFailed");
    }

    @Override
    public void onApplicationStatusChanged(String appStatus) {
        Log.d(TAG, "onApplicationStatusChanged");
        Log.d(TAG, "App Status: " + appStatus);
    }

    @Override
    public void onVolumeChanged(double value, boolean isMute) {
        Log.d(TAG, "onVolumeChanged");
    }

    @Override
    public void onApplicationDisconnected(int errorCode) {
        Log.d(TAG, "onApplicationDisconnected");
    }

    @Override
    public void onRemoteMediaPlayerMetadataUpdated() {
        Log.d(TAG, "onRemoteMediaPlayerMetadataUpdated");

        // Stays null if the query throws, so the listener may receive null.
        MediaInfo info = null;

        try {
            // Queries the library's singleton manager rather than one passed to this class.
            info = VideoCastManager.getInstance().getRemoteMediaInformation();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        } catch (CastException e) {
            e.printStackTrace();
        }

        if(mOnMetadataUpdatedListener != null) {
            mOnMetadataUpdatedListener.onComplete(info);
        }
    }

    @Override
    public void onRemoteMediaPlayerStatusUpdated() {
        Log.d(TAG, "onRemoteMediaPlayerStatusUpdated");

    }

    @Override
    public void onRemovedNamespace() {
        Log.d(TAG, "onRemovedNamespace");

    }

    @Override
    public void onDataMessageSendFailed(int errorCode) {
        Log.d(TAG, "onDataMessageSendFailed");
    }

    @Override
    public void onDataMessageReceived(String message) {
        Log.d(TAG, "onDataMessageReceived");

    }

    @Override
    public void onConnected() {
        Log.d(TAG, "onConnected");

        // Reports CONNECTING here; CONNECTED is sent only from onApplicationConnected or
        // onConnectivityRecovered.
        mOnChangeConnectionStateListener.onComplete(Receiver.STATE.CONNECTING);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "onConnectionSuspended");

        mOnChangeConnectionStateListener.onComplete(Receiver.STATE.SUSPENDED);
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "onDisconnected");

        // Reported as DISCONNECTED_AND_AVAILABLE so the sender shows the device as available
        // without trying to reconnect.
        mOnChangeConnectionStateListener.onComplete(Receiver.STATE.DISCONNECTED_AND_AVAILABLE);
    }

    @Override
    public boolean onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "onConnectionFailed");

        return false;
    }

    @Override
    public void onCastDeviceDetected(MediaRouter.RouteInfo info) {
        Log.d(TAG, "onCastDeviceDetected");

        mOnChangeConnectionStateListener.onComplete(Receiver.STATE.AVAILABLE);
    }

    @Override
    public void onConnectivityRecovered() {
        Log.d(TAG, "onConnectivityRecovered");
        mOnChangeConnectionStateListener.onComplete(Receiver.STATE.CONNECTED);
    }

    @Override
    public void onFailed(int resourceId, int statusCode) {
        Log.d(TAG, "onFailed");

        // Without an error listener the failure is only logged.
        if(mOnErrorListener != null) {
            String message;

            // The resource id may not name a string; in that case the generic error message is
            // used instead.
            try {
                message = Helpers.getStringValue(resourceId);
            } catch(Resources.NotFoundException e) {
                message = Helpers.getStringValue(R.string.generic_error_message);
            }

            mOnErrorListener.onComplete(new Sender.Error(message));
        }
    }
}
