/*
 * Entry screen that starts app initialization through a headless controller fragment and ends with
 * an alert when no network is available or start-up times out. On each resume it reuses the
 * controller already in the fragment manager or builds a new one with its two workers, then
 * installs a timeout listener on it.
 */
package tv.simple.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Helpers;

import org.jdeferred.DoneCallback;

import tv.simple.R;
import tv.simple.api.ApiCallList;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;
import tv.simple.ui.fragment.SplashScreenController;
import tv.simple.worker.Initialize;
import tv.simple.worker.SplashScreenWorker;

/**
 * Splash screen which initializes Simple TV
 */
public class SplashScreen extends SimpleTvActivity {

    private static final String TAG = "SPLASH";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow();
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splashscreen);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SplashScreenController controller =
                (SplashScreenController)getSupportFragmentManager().findFragmentByTag(
                        "SPLASH-SCREEN-CONTROLLER"
                );

        // Looking the controller up by tag stops startUp from running again on later resumes once
        // the fragment has been committed.
        if(controller == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            controller = new SplashScreenController();
            controller.setWorkers(new Initialize(this),
                    new SplashScreenWorker(this));
            transaction.add(controller, "SPLASH-SCREEN-CONTROLLER");

            // startUp runs before the commit, so when it throws for lack of network the controller
            // is never added, and the next resume builds and starts a new one.
            try {
                controller.startUp();
                // If network is unavailable for any reason,
                // do not commit the transaction
                transaction.commit();

            } catch (SplashScreenWorker.NetworkConnectionException e) {
                alertNoNetworkConnection();
            }
        }

        // On timeout the alert is shown and then all outstanding API calls are cancelled.
        controller.setTimeoutListener(new IListener<Void>() {
            @Override
            public void onComplete(Void aVoid) {
                alertTimeout();
                // cancel all outstanding requests
                ApiCallList.getInstance().cancelAll();
            }
        });
    }

    /**
     * Activity fails to start. Timeout occurred
     */
    private void alertTimeout() {
        showFatalAlert(R.string.web_service_timeout_message);
    }

    /**
     * Activity fails to start. No network connection available
     */
    private void alertNoNetworkConnection() {
        showFatalAlert(R.string.no_internet_connection_alert);
    }

    /**
     * Shows a fatal alert which results in activity ending
     * @param id the message to show
     */
    private void showFatalAlert(int id) {

        // When isActive reports false, no dialog is built and the activity is not finished here.
        if (!isActive()) {
            return;
        }

        new SimpleTvConfirmationDialog(SplashScreen.this)
                .showAlert(
                        Helpers.getStringValue(id),
                        Helpers.getStringValue(R.string.okay)
                )
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void aVoid) {
                        SplashScreen.this.finish();
                    }
                });
    }
}
