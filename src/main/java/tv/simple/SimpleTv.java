/*
 * Application entry point that turns on logging from a resource flag, gives the helper library the
 * application context and starts a Chromecast scan at launch. It also holds a process-wide
 * VideoCastManager, built lazily on first request, and at most one registered cast consumer, both
 * kept in static fields shared by all callers.
 */
package tv.simple;

import android.app.Application;
import android.content.Context;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import tv.simple.bigscreen.Receiver;
import tv.simple.bigscreen.SenderFactory;

public class SimpleTv extends Application {
	private static final String TAG = "APPLICATION";
    private static VideoCastManager sCastManager;
    private static IVideoCastConsumer sVideoCastConsumer;

	@Override
	public void onCreate() {
		super.onCreate();

		// Read first so that log calls made later during startup already follow the configured
		// flag.
		Log.LOGGING = getResources().getBoolean(R.bool.logging);

		// getCastManager reads the receiver app id through Helpers without passing a context, so
		// the context is registered here before the scan starts.
		Helpers.setContext(getApplicationContext());

        startChromecastScan();
	}

    private void startChromecastScan() {
        SenderFactory.get(this, Receiver.TYPE.CHROMECAST).getButton();
    }

    public static VideoCastManager getCastManager(Context context) {
        // Initialization runs once; if getInstance throws, the field stays null, this call returns
        // null and the next call tries again.
        if (null == sCastManager) {
            String appId = Helpers.getStringValue(R.string.chromecast_receiver_app_id);
            Log.d(TAG, "Receiver app id: " + appId);

            VideoCastManager.initialize(context, appId, RemoteControl.class, null);
            try {
                sCastManager = VideoCastManager.getInstance();
                sCastManager.setStopOnDisconnect(true);
                sCastManager.enableFeatures(
                        VideoCastManager.FEATURE_DEBUGGING
                                | VideoCastManager.FEATURE_NOTIFICATION
                                | VideoCastManager.FEATURE_LOCKSCREEN);
            } catch (CastException e) {
                e.printStackTrace();
            }
        }
        if (null != sCastManager) {
            // Runs on every call, so the manager always points at the most recent caller's
            // context.
            sCastManager.setContext(context);
        }
        return sCastManager;
    }

    public static void setVideoCastConsumer(IVideoCastConsumer consumer) {
        // Relies on getCastManager having set sCastManager; the previous consumer is unregistered
        // so only one stays attached, and passing null just detaches it.
        if (null != sVideoCastConsumer) {
            sCastManager.removeVideoCastConsumer(sVideoCastConsumer);
        }
        sVideoCastConsumer = consumer;
        if (sVideoCastConsumer != null) {
            sCastManager.addVideoCastConsumer(sVideoCastConsumer);
        }
    }
}
