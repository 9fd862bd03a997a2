/*
 * Runs the startup sequence once and raises a timeout if the activity is still active 30 seconds
 * later, moving from IDLE to RUNNING to TIMED_OUT. setWorkers must be called before startUp. The
 * fragment is retained across a non-finishing pause so that its state and timer survive, and a
 * timeout that fired with no listener set is delivered when one is set.
 */
package tv.simple.ui.fragment;

import android.os.Handler;

import com.caldavex.helpers.listener.IListener;

import tv.simple.worker.Initialize;
import tv.simple.worker.SplashScreenWorker;
import tv.simple.worker.SystemWorker;

public class SplashScreenController extends BaseFragment {

    public static final String TAG = "SPLASH-SCREEN-CONTROLLER";
    public static final int DELAY_MILLIS = 30000;
    private IListener<Void> mTimeoutListener;
    private Handler mTimeoutHandler;
    private enum STATE{IDLE, RUNNING, TIMED_OUT};
    private STATE mState = STATE.IDLE;
    private Initialize mInitializeWorker;
    private SplashScreenWorker mSplashScreenWorker;

    @Override
    public void onPause() {
        // A finishing activity stops retention and cancels pending timeout callbacks; otherwise
        // the fragment is retained, and retention is dropped again if the activity is still
        // inactive 2 seconds later.
        if (getBaseActivity().isFinishing()) {
            setRetainInstance(false);
            if (mTimeoutHandler != null) {
                mTimeoutHandler.removeCallbacksAndMessages(null);
            }
        } else {
            setRetainInstance(true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (! getBaseActivity().isActive()) {
                        setRetainInstance(false);
                    }
                }
            }, 2000);
        }
        super.onPause();
    }

    public void setWorkers(Initialize initializeWorker, SplashScreenWorker splashScreenWorker) {
        this.mInitializeWorker = initializeWorker;
        this.mSplashScreenWorker = splashScreenWorker;
    }

    public void startUp() throws SplashScreenWorker.NetworkConnectionException {
        if (mState == STATE.IDLE) {
            SystemWorker.clearStaticCache();
            // If either worker call throws, mState stays IDLE, so startUp can be retried.
            mInitializeWorker.startUp();
            mSplashScreenWorker.initApi();
            mState = STATE.RUNNING;
            mTimeoutHandler = new Handler();
            mTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mTimeoutListener != null && !(mState == STATE.TIMED_OUT) && getBaseActivity().isActive()) {
                        mTimeoutListener.onComplete(null);
                    }
                    // Set even when no listener ran, so that setTimeoutListener can deliver the
                    // timeout later.
                    mState = STATE.TIMED_OUT;
                }
            }, DELAY_MILLIS);
        }
    }

    public void setTimeoutListener(IListener<Void> iListener) {
        this.mTimeoutListener = iListener;
        if (mState == STATE.TIMED_OUT && getBaseActivity().isActive()) {
            mTimeoutListener.onComplete(null);
        }
    }

}
