package tv.simple.utilities;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts to a Handler on the given looper, or runs at once when there is none
 */
public class HandlerWrapper {
	private final Handler mHandler;

	public HandlerWrapper(Looper looper) {
		// With no looper, post runs the runnable at once on the caller's thread.
		mHandler = looper != null ? new Handler(looper) : null;
	}

	public void post(Runnable runnable) {
		if (mHandler != null) {
			mHandler.post(runnable);
		} else {
			runnable.run();
		}
	}
}
