package com.caldavex.helpers.utility;

import java.util.Date;

import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Caches a fetched value. The cached value is returned for up to the time to
 * live seconds, after that the value is fetched again
 * 
 * @param <ReturnType>
 *            : The type that is retrieved
 */
public abstract class Cached<ReturnType> {
	private int mTimeToLive;
	private Date mLastCallTime;
	private ReturnType mCachedValue;

	public Cached(int timeToLive) {
		// Stored in milliseconds, e.g. 30 becomes 30000.
		mTimeToLive = timeToLive * 1000;
	}

	// Get the value
	public Promise<ReturnType, Void, Void> get() {
		// If there is a value, and it is fresh enough return it
		if (mCachedValue != null && new Date().getTime() <= mLastCallTime.getTime() + mTimeToLive) {
			DeferredObject<ReturnType, Void, Void> deferred = new DeferredObject<ReturnType, Void, Void>();
			deferred.resolve(mCachedValue);
			return deferred.promise();
		} else {
			// Freshness is timed from the start of the fetch, not its completion. Calls made while
			// a fetch is pending start another fetch. Null results are never cached.
			mLastCallTime = new Date();

			return fetch().done(new DoneCallback<ReturnType>() {
				@Override
				public void onDone(ReturnType result) {
					mCachedValue = result;
				}
			});
		}
	}

	/**
	 * Fetch the value
	 * 
	 * @return
	 */
	protected abstract Promise<ReturnType, Void, Void> fetch();

}
