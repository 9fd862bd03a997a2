/*
 * Settles only after afterCount calls to resolve or reject, whichever kind they are, and rejects
 * if any call was a reject. With afterCount 3, the calls resolve, reject, resolve give a rejection
 * on the third call.
 */
package com.caldavex.helpers.utility;

import org.jdeferred.Deferred;
import org.jdeferred.impl.DeferredObject;

public class AfterDeferred extends DeferredObject<Void, Void, Void> {
	int mCurrentCount = 0;
	final int mAfterCount;

	boolean hadError = false;

	public AfterDeferred(int afterCount) {
		mAfterCount = afterCount;
	}

	@Override
	public Deferred<Void, Void, Void> resolve(Void resolve) {
		mCurrentCount++;
		// An exact match is needed, so calls after the count only increment it.
		if (mCurrentCount == mAfterCount) {
			if (hadError) {
				return super.reject(resolve);
			}
			return super.resolve(resolve);
		}
		return this;
	}

	@Override
	public Deferred<Void, Void, Void> reject(Void reject) {
		mCurrentCount++;
		hadError = true;
		if (mCurrentCount == mAfterCount) {
			return super.reject(reject);
		}
		return this;
	}
}
