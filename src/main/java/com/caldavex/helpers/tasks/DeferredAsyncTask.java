/*
 * Runs a Callback on an AsyncTask and reports its outcome through a jdeferred DeferredObject. The
 * worker calls callInBackground with only the first parameter. On the UI thread, didSucceed then
 * decides whether the result resolves or rejects the deferred, and progress values are passed to
 * notify. Both execute methods start the one inner task and return the same deferred, so an
 * instance can be run only once, as AsyncTask allows.
 */
package com.caldavex.helpers.tasks;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;

import org.jdeferred.impl.DeferredObject;

public class DeferredAsyncTask<Params, Progress, Result> {

	public static abstract class Callback<CallbackResult, CallbackParams> {
		public abstract CallbackResult callInBackground(CallbackParams param);

		/**
		 * By default every result counts as success. Subclasses override this to turn some results
		 * into rejections.
		 */
		public boolean didSucceed(CallbackResult result) {
			return true;
		}
	}

	public static <ParamsUsed, ProgressUsed, ResultUsed> DeferredAsyncTask<ParamsUsed, ProgressUsed, ResultUsed> createDeferredAsyncTask(
			Callback<ResultUsed, ParamsUsed> callback) {
		return new DeferredAsyncTask<ParamsUsed, ProgressUsed, ResultUsed>(callback);
	}

	private final DeferredObject<Result, Result, Progress> mDeffered = new DeferredObject<Result, Result, Progress>();

	private final AsyncTask<Params, Progress, Result> mTask;

	private DeferredAsyncTask(final Callback<Result, Params> callback) {

		mTask = new AsyncTask<Params, Progress, Result>() {

			@Override
			protected Result doInBackground(Params... params) {
				// Only the first parameter is used, and calling execute with no parameters throws
				// ArrayIndexOutOfBoundsException.
				return callback.callInBackground(params[0]);
			}

			@Override
			protected void onProgressUpdate(Progress... values) {
				super.onProgressUpdate(values);
				// Only the first of several published progress values reaches listeners.
				mDeffered.notify(values[0]);
			}

			@Override
			protected void onPostExecute(Result res) {
				super.onPostExecute(res);
				if (callback.didSucceed(res)) {
					mDeffered.resolve(res);
				} else {
					// A rejection carries the same result value that would otherwise have resolved
					// the deferred.
					mDeffered.reject(res);
				}
			}

		};
	}

	public DeferredObject<Result, Result, Progress> execute(Params... params) {
		mTask.execute(params);
		return mDeffered;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final DeferredObject<Result, Result, Progress> executeOnExecutor(Executor exec,
			Params... params) {
		mTask.executeOnExecutor(exec, params);
		return mDeffered;
	}

}
