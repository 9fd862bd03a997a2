/*
 * Wraps one Request in a promise that resolves with the response JSON or rejects with an
 * ApiCall.Error, and adds an optional delayed loading spinner and a timeout. Callers set params,
 * body, verb and spinner options through chained setters, then call make. make shows the spinner,
 * starts the request against the current media server id, and schedules a timeout check on the
 * same Handler. On failure, the device's connectivity decides between a server error and a
 * no-connection error. On any outcome, onDone hides the spinner that setSpinner stored, so every
 * setter must run before make.
 */
package tv.simple.mixins.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.activity.LoadingSpinner;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONObject;

import tv.simple.R;
import tv.simple.api.Request;
import tv.simple.worker.SplashScreenWorker;
import tv.simple.worker.SystemWorker;

public class ApiCall {
    private static final long DEFAULT_TIMEOUT_MS = 30 * 1000; // 30 seconds
    private static final String TAG = "API_CALL";

    public enum ERROR_TYPE {
        NO_CONNECTION,
        SERVER_ERROR
    }

    /**
     * Serves as the spinner host and as the Context for connectivity checks, broadcasts and the
     * timeout dialog; a spinner only appears when this is a Base.
     */
    private final Context mSpinnerActivity;
    private final Request.Methods mRequestMethod;
    /**
     * The caller's list is kept as given, so addParam appends to that same list.
     */
    private final List<Pair<String, String>> mRequestParams;

    // default spinner values but can be overridden
    private int mSpinnerDelay = Helpers.getIntegerValue(R.integer.spinner_delay);
    private String mSpinnerMessage = null;
    private boolean mSpinnerIsOn = true;
    /**
     * Assigned only when setSpinner actually shows a spinner; it stays null otherwise, which
     * onDone checks for.
     */
    private LoadingSpinner mSpinner;
    private Request.VERB mVerb;
    private String mBody;

    /**
     *  new ApiCall(Request.Methods, this)
     *      .addParam(String key, String value)
     *      .setBody(String)
     *      .setVerb(Request.VERB)
     *      .setSpinnerValues(int delay, String message)
     *          or .setSpinnerValues(String message)
     *      .turnOffSpinner()
     *      .make();
     *
     * @param method Method
     * @param activity
     */
    public ApiCall(final Request.Methods method, final Context activity) {
        this(method, new ArrayList<Pair<String, String>>(), activity);
    }

    public ApiCall(final Request.Methods method, final List<Pair<String, String>> params, final Context activity) {
        mRequestMethod = method;
        mRequestParams = params;
        mSpinnerActivity = activity;
    }

    public ApiCall addParam(final String one, final String two) {
        mRequestParams.add(new Pair<>(one, two));
        return this;
    }

    public ApiCall setBody(final String body) {
        mBody = body;
        return this;
    }

    public ApiCall setVerb(final Request.VERB verb) {
        mVerb = verb;
        return this;
    }

    public ApiCall turnOffSpinner() {
        mSpinnerIsOn = false;
        return this;
    }

    public Promise<JSONObject, Error, Void> make() {
        return make(true, DEFAULT_TIMEOUT_MS);
    }

    public Promise<JSONObject, Error, Void> make(boolean showSpinner) {
        return make(showSpinner, DEFAULT_TIMEOUT_MS);
    }

    /**
     * Passing false skips the spinner whatever turnOffSpinner says; passing true still needs
     * mSpinnerIsOn and a Base context. For example, make() waits 30000 ms before the timeout
     * check.
     */
    public Promise<JSONObject, Error, Void> make(boolean showSpinner, long timeoutMS) {
        final DeferredObject<JSONObject, Error, Void> deferredObject = new DeferredObject<>();

        if (showSpinner) {
            setSpinner();
        }

        // The Handler binds to the calling thread's Looper, so make must run on a thread that has
        // one; the same Handler goes to Request and carries the timeout post.
        final Handler handler = new Handler();
        final Request request = new Request(handler);

        request.make(mRequestMethod, mRequestParams, mBody, mVerb, SystemWorker.getCurrentMediaServerId())
            .done(new DoneCallback<JSONObject>() {
                @Override public void onDone(JSONObject result) {
                    deferredObject.resolve(result);
                }
            })
            .fail(new FailCallback<JSONObject>() {
                @Override public void onFail(JSONObject result) {
                    // Connectivity is sampled at failure time: an active network that is connected
                    // or connecting means the server failed, so the response JSON is kept in the
                    // error.
                    ConnectivityManager cm = (ConnectivityManager) mSpinnerActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

                    if (isConnected) {
                        deferredObject.reject(new Error(ERROR_TYPE.SERVER_ERROR, Helpers.getStringValue(R.string.generic_error_message), result));

                    } else {
                        // A local broadcast lets other components react to lost connectivity
                        // before the promise is rejected; no response JSON is attached in this
                        // case.
                        LocalBroadcastManager.getInstance(mSpinnerActivity).sendBroadcast(new Intent("NO_INTERNET_CONNECTION"));
                        deferredObject.reject(new Error(ERROR_TYPE.NO_CONNECTION, Helpers.getStringValue(R.string.no_internet_connection_alert)));

                    }
                }
            })
            .always(new AlwaysCallback<JSONObject, JSONObject>() {
                // Runs after both success and failure, so the spinner is hidden however the
                // request ends.
                @Override
                public void onAlways(Promise.State state, JSONObject jsonObject, JSONObject jsonObject2) {
                    onDone();
                }
            });

        setTimeout(request, deferredObject, timeoutMS, handler);

        return deferredObject.promise();
    }

    /**
     * Checks the returned deferred, not the Request's own promise. If it is still pending when the
     * delay elapses, the request is cancelled and a dialog appears; if it has settled, the posted
     * runnable does nothing.
     */
    private void setTimeout(final Request request, final Promise requestPromise, long timeout, final Handler handler) {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (requestPromise.isPending()) {
                    request.cancel();
                    alertTimeoutError();
                }
            }
        }, timeout);
    }

    /**
     * Any exception from building or showing the dialog is caught and printed, so it does not
     * escape the Handler callback.
     */
    private void alertTimeoutError() {
        try {
            new SimpleTvConfirmationDialog(mSpinnerActivity).showAlert(getTimeoutMessage(), Helpers.getStringValue(R.string.okay));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only a Base context can be asked about connectivity through SplashScreenWorker, and without
     * internet the no-connection text replaces the timeout text; any other context always gets the
     * timeout text.
     */
    private String getTimeoutMessage() {
        final String s;

        if (mSpinnerActivity instanceof Base) {
            SplashScreenWorker splashWorker = new SplashScreenWorker((Base) mSpinnerActivity);

            if (splashWorker.hasInternetConnection()) {
                s = Helpers.getStringValue(R.string.web_service_timeout_message);

            } else {
                s = Helpers.getStringValue(R.string.no_internet_connection_alert);

            }

        } else {
            s = Helpers.getStringValue(R.string.web_service_timeout_message);

        }

        return s;
    }

    public void onDone() {
        Log.d(TAG, "onDone: " + mRequestMethod);
        if (mSpinner != null) {
            Log.d(TAG, "hiding spinner");
            mSpinner.hideSpinner();
        }
    }

    public ApiCall setSpinnerValues(int delay, String message) {
        mSpinnerDelay = delay;
        mSpinnerMessage = message;
        return this;
    }

    /**
     * Resets the delay to the resource default, overwriting any delay set earlier through the
     * two-argument overload.
     */
    public ApiCall setSpinnerValues(String message) {
        setSpinnerValues(Helpers.getIntegerValue(R.integer.spinner_delay), message);
        return this;
    }

    private void setSpinner() {
        if (mSpinnerIsOn && (mSpinnerActivity instanceof Base)) {
            mSpinner = new SimpleTvLoadingSpinner((Base) mSpinnerActivity).showSpinnerWithDelay(mSpinnerMessage, mSpinnerDelay);
        }
    }

    /**
     * A non-static inner class, so each instance belongs to an ApiCall; the one-argument
     * constructor gives an empty message and a null response JSON.
     */
    public class Error {
        private final ERROR_TYPE mType;
        private final String mMessage;
        private final JSONObject mJSON;

        public Error(ERROR_TYPE type) {
            this(type, "", null);
        }

        public Error(ERROR_TYPE type, String message) {
            this(type, message, null);
        }

        public Error(ERROR_TYPE type, String message, JSONObject responseJSON) {
            mType = type;
            mMessage = message;
            mJSON = responseJSON;
        }

        public ERROR_TYPE getType() {
            return mType;
        }

        public String getMessage() {
            return mMessage;
        }

        public JSONObject getResponseJSON() {
            return mJSON;
        }
    }
}
