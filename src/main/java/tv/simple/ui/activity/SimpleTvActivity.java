/*
 * Base activity for the app's screens: it finishes itself on a local logout broadcast, shows an
 * alert on a local no-internet broadcast, turns enter and back keys from a keyboard or remote into
 * clicks and back navigation, and lazily supplies an event worker held by a headless fragment. The
 * logout receiver lives from onCreate to onDestroy, while the no-internet receiver is registered
 * only between onResume and onPause.
 */
package tv.simple.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import java.io.Serializable;

import tv.simple.R;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;
import tv.simple.ui.fragment.EventFragment;
import tv.simple.utilities.KeyboardControls;
import tv.simple.worker.IGenericContextEventWorker;

public abstract class SimpleTvActivity<T extends Serializable> extends Base<T> {

    private final static String TAG = "SIMPLE-TV-BASE-ACTIVITY";

    public final static String EVENT_FRAGMENT_TAG = "EVENT-FRAGMENT";
    /**
     * Sending this action through LocalBroadcastManager finishes every instance of this activity
     * that is between its onCreate and onDestroy.
     */
    public static final String LOGOUT_ACTION = "tv.simple.LOGOUT";


    /**
     * Created on the first resume and then reused; onResume and onPause only register and
     * unregister it.
     */
    private BroadcastReceiver mNoInternetConnectionreceiver;
    private BroadcastReceiver mBroadcastReceiver;
    private IGenericContextEventWorker mEventWorker;

    /**
     * The {@link KeyboardControls} instance to use for any behavior
     * related to button clicks from an external keyboard/remote
     */
    private KeyboardControls mKeyboardControls;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LOGOUT_ACTION);

        // Each instance registers its own receiver, so one broadcast finishes each activity still
        // registered.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Logging out...");
                SimpleTvActivity.this.finish();
            }
        };

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mBroadcastReceiver, intentFilter);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so the no-internet alert is not raised for a
        // paused activity.
        if (mNoInternetConnectionreceiver != null) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(mNoInternetConnectionreceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mNoInternetConnectionreceiver == null) {
            mNoInternetConnectionreceiver = new NoNetworkConnectivityReceiver();
        }

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(
                        mNoInternetConnectionreceiver,
                        new IntentFilter("NO_INTERNET_CONNECTION")
                );
    }

    /**
     * Broadcast Receiver when we don't have an internet connection
     */
    private class NoNetworkConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // isShowing is static, so a burst of broadcasts yields one alert instead of a stack of
            // dialogs.
            if(SimpleTvConfirmationDialog.isShowing()) {
                return;
            }

            new SimpleTvConfirmationDialog(SimpleTvActivity.this)
                    .showAlert(
                            Helpers.getStringValue(R.string.no_internet_connection_alert),
                            Helpers.getStringValue(R.string.okay)
                    );
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate; without it the broadcast manager would keep a
        // reference to the destroyed activity.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter clicks the focused view and consumes the key; with nothing focused it falls
        // through to the default handling below, while back is always consumed.
        if (getKeyboardControls().isEnterKey(event.getKeyCode())) {
            if(getCurrentFocus() != null) {
                getCurrentFocus().performClick();
                return true;
            }
        } else if (getKeyboardControls().isBackKey(event.getKeyCode())) {
            this.onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private KeyboardControls getKeyboardControls() {
        if (mKeyboardControls == null) {
            mKeyboardControls = new KeyboardControls();
        }
        return mKeyboardControls;
    }

    /**
     * Returns the cached worker, or reuses a fragment already in the manager under
     * EVENT_FRAGMENT_TAG, adding a new one only when none exists.
     */
    public IGenericContextEventWorker getEventWorker() {
        if(mEventWorker == null) {
            Fragment eventFragment = getSupportFragmentManager()
                    .findFragmentByTag(EVENT_FRAGMENT_TAG);

            if(eventFragment == null) {
                Log.d(TAG, "Creating a new event fragment");

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                eventFragment = new EventFragment(this);
                transaction.add(eventFragment, EVENT_FRAGMENT_TAG);
                transaction.commit();
                // Runs the add at once, so the fragment is attached before getEventWorker is
                // called on it.
                getSupportFragmentManager().executePendingTransactions();
            } else {
                Log.d(TAG, "Returning existing fragment");
            }

            mEventWorker =
                    ((EventFragment)eventFragment).getEventWorker(this);

        }

        return mEventWorker;
    }
}
