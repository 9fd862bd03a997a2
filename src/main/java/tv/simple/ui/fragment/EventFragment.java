/*
 * Keeps one EventWorker alive across activity recreation by acting as a retained fragment that
 * hands out the worker on demand. The worker is created lazily with the latest activity's
 * application context. It is disconnected on destroy, when that context changes, or 2000 ms after
 * a pause unless onAttach cancels the delay first, so a quick recreation keeps the connection and
 * leaving the screen drops it.
 */
package tv.simple.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.caldavex.helpers.utility.Log;

import tv.simple.worker.EventWorker;
import tv.simple.worker.IGenericContextEventWorker;

public class EventFragment extends Fragment {

    private static final String TAG = "EVENT-FRAGMENT";
    /**
     * Null while disconnected; getEventWorkerInternal recreates it on the next request.
     */
    private EventWorker mEventWorker;
    private Context mContext;
    private Activity mActivity;
    /**
     * Created lazily, so the Handler binds to the looper of the first thread that asks for it.
     */
    private Handler mRotationHandler;

    /**
     * Required constructor
     */
    public EventFragment() {
        
    }

    /**
     * Creates a retained event fragment bound to the given activity
     * @param context the activity to bind to
     */
    public EventFragment(Activity context) {
        Log.d(TAG,"New event fragment created");
        setActivity(context);
        // Retaining the instance across configuration changes is what lets the worker survive
        // recreation.
        setRetainInstance(true);
    }

    /**
     * Retrieves the event worker
     * @param context the activity to bind to
     * @return the event worker
     */
    public IGenericContextEventWorker getEventWorker(Activity context) {
        // Rebinding first means a changed application context tears down the old worker before one
        // is returned.
        setActivity(context);
        return getEventWorkerInternal();
    }

    /**
     * Compares activities by identity and needs a non-null activity. The worker is disconnected
     * only if it exists and the application context differs.
     */
    private void setActivity(Activity context) {
        if(context != mActivity) {
            mActivity = context;
            Context appContext = context.getApplicationContext();
            if(mEventWorker != null && appContext != mContext) {
                disconnect();
            }
            mContext = appContext;
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG,"onPause");
        getRotationHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"Sending delayed disconnect request");
                disconnect();
            }}, 2000);
        super.onPause();
    }

    protected Handler getRotationHandler() {
        if(mRotationHandler == null) {
            mRotationHandler = new Handler();
        }
        return mRotationHandler;
    }

    @Override
    public void onAttach(Activity activity) {

        Log.d(TAG,"onAttach");

        super.onAttach(activity);

        // Removes the pending delayed disconnect posted in onPause.
        getRotationHandler().removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        disconnect();
        super.onDestroy();
    }

    private EventWorker getEventWorkerInternal() {

        if(mEventWorker == null) {
            mEventWorker = new EventWorker(mContext);
        }

        return mEventWorker;
    }

    private void disconnect()
    {
        // Clears any queued disconnect so it cannot fire after this one has run.
        getRotationHandler().removeCallbacksAndMessages(null);

        if(mEventWorker != null) {
            Log.d(TAG,"Disconnecting from the event worker");
            mEventWorker.disconnect();
            mEventWorker = null;
        }
        else {
            Log.d(TAG,"already disconnected");
        }
    }

}
