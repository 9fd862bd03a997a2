/*
 * Passes values to the subclass's exec at most once per duration. The first set runs exec at once.
 * After that, a set with no run pending schedules one delayed run. Sets made while that run is
 * pending only replace the value it will deliver.
 */
package com.caldavex.helpers.utility;

import android.os.Handler;

public abstract class Throttled<ValueType> {

	private Handler mHandler;
	private boolean mTimerIsRunning = false;
	private boolean mHasRunOnce = false;
	
	private final int mDuration;
	private ValueType mValue;
	
	public Throttled(int durationMS) {
		mDuration = durationMS;
	}
	
	public void set(ValueType value) {
		mValue = value;
		if (!mHasRunOnce) {
			mHasRunOnce = true;
			exec(mValue);
		} else if (!mTimerIsRunning) {
			// later calls are batched; the latest value is delivered when the timer fires
			getHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// The flag is cleared before exec, so a set made from inside exec can schedule
					// the next run. Example with a 500 ms duration: set(a) runs exec(a) at once,
					// set(b) at 100 ms schedules a run, and set(c) at 300 ms replaces b, so
					// exec(c) fires at 600 ms.
					mTimerIsRunning = false;
					exec(mValue);
				}
				
			}, mDuration);
			mTimerIsRunning = true;
		}
	}
	
	protected abstract void exec(ValueType value);
	
	/**
	 * Created on the first delayed set, so that call must come from a thread with a Looper, which
	 * the no-argument Handler binds to.
	 */
	private Handler getHandler() {
		if (mHandler == null) {
			mHandler = new Handler();
		}
		return mHandler;
	}
	
}
