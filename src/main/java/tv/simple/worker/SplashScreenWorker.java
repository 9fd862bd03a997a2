/*
 * Drives the splash screen's startup sequence: after checking for a network connection it sends
 * the INIT API call, then reads the stored user token. With a token it sets the shared request
 * parameters and fetches system data through SystemWorker; a usable response caches the first
 * media server, loads the content categories and opens the live TV focus screen. A missing token
 * or a failed system call sends the user to the Authorization activity, held back so the splash
 * stays up for at least the configured delay measured from initApi. A response with no media
 * servers shows an alert, then clears the token and restarts the splash screen.
 */
package tv.simple.worker;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Pair;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.listener.ApiListener;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.utility.Timer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

import tv.simple.R;
import tv.simple.api.Constants;
import tv.simple.api.Request;
import tv.simple.mixins.activities.ApiCall;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;
import tv.simple.mixins.activities.starters.FocusActivityStarter;
import tv.simple.mixins.activities.starters.SplashScreenActivityStarter;
import tv.simple.model.Category;
import tv.simple.model.system.MediaServer;
import tv.simple.model.system.MediaServers;
import tv.simple.ui.activity.Authorization;

public class SplashScreenWorker {
    private static final String TAG = "SPLASH_WORKER";

    private final SystemWorker mSystemWorker;
    private final Initialize mInitWorker;
    private final Base mSplashScreen;
    /**
     * The splash_delay resource is read as milliseconds, converted to nanoseconds and increased by
     * 1000 ns; for example a value of 2000 gives 2,000,000,000 + 1000 = 2,000,001,000 ns.
     */
    private final long DELAY_IN_NS = TimeUnit.NANOSECONDS.convert(Helpers.getIntegerValue(R.integer.splash_delay), TimeUnit.MILLISECONDS) + 1000; //delay time in nanoseconds
    // for measuring time elapsed
    private Timer mTimer;

    /**
     * The given activity is the context for every API call, dialog and activity start made here,
     * and the Initialize and SystemWorker helpers are bound to it once.
     */
    public SplashScreenWorker(Base context) {
        mSplashScreen = context;
        mInitWorker = new Initialize(mSplashScreen);
        mSystemWorker = new SystemWorker(mSplashScreen);
    }

    /**
     * Must run before any path that reaches startDelayedAuthorizationActivity, because the timer
     * started here is the reference point for the splash delay; with no active connection it
     * throws before any request is sent.
     */
    public void initApi() throws NetworkConnectionException {
        mTimer = new Timer();
        if (!hasInternetConnection()) {
            throw new NetworkConnectionException();
        }
        sendInitRequest();
    }

    public class NetworkConnectionException extends Exception {
    }

    public boolean hasInternetConnection() {
        // Returns true only when an active network exists and is connected or connecting; no
        // active network yields false.
        ConnectivityManager cm = (ConnectivityManager) mSplashScreen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public void sendInitRequest() {
        Log.d(TAG, "initApi");
        new ApiListener<>(this, "onInitCallComplete");
        List<Pair<String, String>> additionalParams = new ArrayList<Pair<String, String>>();
        additionalParams.add(new Pair("endpoint_directory", Helpers.getStringValue(R.string.endpoint_directory)));
        // The init call carries the endpoint_directory resource as an extra parameter, and only
        // its success is handled here, continuing to onInitCallComplete.
        new ApiCall(Request.Methods.INIT, additionalParams, mSplashScreen)
                .setSpinnerValues(Helpers.getStringValue(R.string.program_info))
                .make(false)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject jsonObject) {
                        onInitCallComplete(jsonObject);
                    }
                });
    }

    /**
     * The init response body is not inspected; completion alone moves the flow on.
     */
    public void onInitCallComplete(JSONObject json) {
        Log.d("SPLASH_WORKER", "onInitCallComplete ---");
        onApiInitializedComplete();
    }

    public void onApiInitializedComplete() {
        Log.d(TAG, "process system data outside 1");
        final String token = mInitWorker.getUserAuthenticationString();
        Log.d(TAG, "process system data outside 2");
        // A null or empty stored token skips the system call and goes straight to the delayed
        // authorization screen.
        if (token != null && !token.equals("")) {
            Log.d(TAG, "process system data");
            // The token must be written to the shared app data before the system call is made, so
            // the Basic authorization value is already in place for it.
            mSystemWorker.setRequestParams(token);
            mSystemWorker.getSystemData(false)
                    .done(new DoneCallback<tv.simple.model.system.System>() {
                        @Override
                        public void onDone(tv.simple.model.system.System json) {
                            processSystemData(json);
                        }
                    })
                    .fail(new FailCallback<SystemWorker.Error>() {
                        @Override
                        public void onFail(SystemWorker.Error json) {
                            // Any rejection of the system call, including a 401 body, is treated
                            // as an unusable token: it is cleared before the authorization screen
                            // is shown.
                            mInitWorker.clearUserAuthenticationString();
                            startDelayedAuthorizationActivity();
                        }
                    });

        } else {
            startDelayedAuthorizationActivity();
        }
    }

    private void startDelayedAuthorizationActivity() {
        // Holds the time still to wait, not the time elapsed: for a 2,000,001,000 ns delay and
        // 500,000,000 ns already passed, 1,500,001,000 ns remain and are posted as 1500 ms because
        // the conversion truncates; zero or less starts authorization at once.
        long elapsed = DELAY_IN_NS - mTimer.getElapsedNanoseconds();
        Log.d(TAG, "DA elapsed: " + elapsed);
        if (elapsed <= 0) {
            Log.d(TAG, "insta");
            startAuthorizationActivity();
        } else {
            // The no-argument Handler posts onto the calling thread's Looper, so this must run on
            // a thread that has one.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    Log.d(TAG, "run run run");
                    startAuthorizationActivity();
                }
            }, TimeUnit.MILLISECONDS.convert(elapsed, TimeUnit.NANOSECONDS));
        }
    }

    private void startAuthorizationActivity() {
        Log.d(TAG, "startAuthorizationActivity");
        Intent intent = new Intent(mSplashScreen, Authorization.class);
        mSplashScreen.startActivity(intent);
    }

    public void processSystemData(tv.simple.model.system.System json) {
        Log.d(TAG, "processSystemData");
        // A null response and a null or empty server list both end in the alert; only the first
        // server of a valid list is cached, through SystemWorker.setCachedMediaServer.
        if (json != null && json.getMediaServers() != null) {
            MediaServers mediaServers = json.getMediaServers();
            // make sure we got a valid response
            if (haveMediaServer(mediaServers)) {
                //cache for future use for other requests
                SystemWorker.setCachedMediaServer(mediaServers.getMediaServer());
                //now that we have the authorization token set as a global variable,
                //we can start making the http requests. let's get the available categories
                getAvailableCategories();
            } else {
                alertNoMediaServer();
            }
        } else {
            alertNoMediaServer();
        }
    }

    private void alertNoMediaServer() {
        // Dismissing the alert clears the stored token through a fresh Initialize and restarts the
        // splash activity.
        new SimpleTvConfirmationDialog(mSplashScreen)
                .showAlert(Helpers.getStringValue(R.string.no_media_servers_attached),
                        Helpers.getStringValue(R.string.close))
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void aVoid) {
                        new Initialize(mSplashScreen).clearUserAuthenticationString();
                        new SplashScreenActivityStarter(mSplashScreen).startActivity();
                    }
                });
    }

    /**
     * True only for a non-null wrapper holding a non-null, non-empty list.
     */
    private boolean haveMediaServer(MediaServers mediaServers) {
        if (mediaServers != null) {
            List<MediaServer> mediaServersList = mediaServers.getMediaServer();
            if (mediaServersList != null && mediaServersList.size() > 0) {
                return true;
            }
        }
        return false;
    }

    public void getAvailableCategories() {
        Log.d(TAG, "getAnimation a cat");
        // The false flag is passed through to Initialize.getInitData, and the category list it
        // delivers is handed to navigateToLastLoadedScreen.
        mInitWorker.getInitData(new IListener<ArrayList<Category>>() {
            @Override
            public void onComplete(ArrayList<Category> json) {
                navigateToLastLoadedScreen(json);
            }
        }, false);
    }

    public void navigateToLastLoadedScreen(ArrayList<Category> json) {
        Log.d(TAG, "nav to last");
        // The fetched categories are stored through CategoryWorker, but the screen opened is
        // always the focus screen for a category built from the LIVE_TV constants, whatever the
        // list holds.
        CategoryWorker.setContentCategories(json);
        Category topShowsCategory = new Category(Constants.LIVE_TV.ID.toString(),
                Constants.LIVE_TV.NAME.toString(),
                Constants.LIVE_TV.TOTAL_GROUPS.toInteger());
        new FocusActivityStarter(mSplashScreen, topShowsCategory).startActivity(false);
    }
}
