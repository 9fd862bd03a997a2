/*
 * Bound service that signals its clients at every :00 and :30 of the wall clock. Binding schedules
 * a Handler callback for the next such boundary. Each time it fires, it calls notify on a shared
 * pending DeferredObject, whose progress callbacks are the clients' listeners, and then schedules
 * the next boundary. When Android calls onUnbind, the timer is cancelled and the deferred
 * resolved, so a later bind starts with a fresh one. The nested ServiceConnection attaches a
 * callback on connect and forwards only its current callback to onProgress.
 */
package tv.simple;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.caldavex.helpers.utility.Log;

import java.util.Calendar;

import org.jdeferred.ProgressCallback;
import org.jdeferred.impl.DeferredObject;

public class RefreshService extends Service {

    private static final String TAG = "REFRESH-SERVICE";

    /**
     * Pending while clients are bound; its progress callbacks are the listeners.
     */
    private DeferredObject<Void,Void,Void> mDeferred;

    private Handler mHandler;

    @Override
    public IBinder onBind(Intent intent) {
        // A bind while a deferred is still pending keeps the existing schedule.
        if (mDeferred == null || !mDeferred.isPending()) {
            setupTimer();
        }

        return new RefreshServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mHandler.removeCallbacks(mRunnable);

        mDeferred.resolve(null);

        return super.onUnbind(intent);
    }

    /*
	    * Setup the runnable
	    */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            notifyListeners();
        }
    };

    private void notifyListeners() {
        // A run left over after onUnbind resolved the deferred does nothing and schedules nothing.
        if (mDeferred != null && mDeferred.isPending()) {
            Log.d(TAG, "Notifying!");

            mDeferred.notify(null);

            setupTimer();
        }
    }

    private void setupTimer() {

        //Should be every half hour, first at 0 minutes after the hour, second at 30 minutes after the hour
        final long nextUpdate = timeUntilNextHalfHourMs();

        Log.d(TAG, "Setting up timer");
        Log.d(TAG, "next update in (min): " + (nextUpdate / 60000));

        // Removing queued runs first keeps at most one scheduled run.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        } else {
            mHandler = new Handler();
        }

        // Only a resolved deferred is replaced, so callbacks on a pending one carry over to the
        // next period.
        if (mDeferred == null || mDeferred.isResolved()) {
            mDeferred = new DeferredObject<>();
        }

        mHandler.postDelayed(mRunnable, timeUntilNextHalfHourMs());
    }

    private void roundDate(Calendar originalCal) {
        originalCal.set(Calendar.MINUTE, originalCal.get(Calendar.MINUTE) < 30 ? 0 : 30);
        originalCal.set(Calendar.SECOND, 0);
    }

    /**
     * Adding 30 minutes and rounding down to :00 or :30 gives the next boundary: 10:17:45 becomes
     * 10:47:45, then 10:30:00, so about 12m15s; 10:40:10 becomes 11:10:10, then 11:00:00.
     * Milliseconds are kept, so the target lands up to a second after the boundary.
     */
    private long timeUntilNextHalfHourMs() {
        Calendar nextUpdate = Calendar.getInstance();
        nextUpdate.add(Calendar.MINUTE, 30);

        roundDate(nextUpdate);

        Calendar now = Calendar.getInstance();

        return nextUpdate.getTimeInMillis() - now.getTimeInMillis();
    }

    public class RefreshServiceBinder extends Binder {

        /**
         * Restarts the timer if nothing is pending, then adds the callback.
         */
        public void onProgress(ProgressCallback<Void> progressCallback) {
            Log.d(TAG, "New listener added");

            if (mDeferred == null || !mDeferred.isPending()) {
                setupTimer();
            }

            mDeferred.progress(progressCallback);
        }

    }

    public static abstract class ServiceConnection implements android.content.ServiceConnection {

        // The callback of the current binding; the service keeps older ones while other clients stay bound
        private ProgressCallback<Void> mCallback;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            ((RefreshServiceBinder) binder).onProgress(mCallback = new ProgressCallback<Void>() {
                @Override
                public void onProgress(Void v) {
                    // Callbacks from earlier connections stay registered on the deferred, so only
                    // the latest one forwards ticks.
                    if (mCallback == this) {
                        ServiceConnection.this.onProgress();
                    }
                }
            });
        }

        /**
         * Unbinds and silences this connection's callback, as the service only drops its callbacks
         * once every client has unbound
         */
        public void unbind(Context context) {
            // Cleared before unbinding so no tick reaches onProgress after this call.
            mCallback = null;
            context.unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        public abstract void onProgress();
    }
}
