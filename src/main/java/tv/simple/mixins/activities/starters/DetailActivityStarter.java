/*
 * Opens a show's detail screen, first fetching the full group detail and its upcoming items when
 * only a thumbnail is known. The thumbnail constructor marks the model incomplete. In that case
 * startActivity shows a spinner and runs getData, which pipes the detail request into
 * getItemsForGroup through a DonePipe, and it starts the activity for result only once both
 * requests resolve. A starter built from a full GroupDetail skips loading and starts at once. The
 * spinner and group worker are created on first use and reused for the starter's life.
 */
package tv.simple.mixins.activities.starters;

import com.caldavex.helpers.activity.ActivityStartWithData;
import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.api.ApiCallList;
import tv.simple.config.Constants;
import tv.simple.mixins.activities.ApiCall;
import tv.simple.mixins.activities.SimpleTvLoadingSpinner;
import tv.simple.model.GroupDetail;
import tv.simple.model.Item;
import tv.simple.model.Thumbnail;
import tv.simple.ui.activity.Detail;
import tv.simple.ui.activity.DetailMyShows;
import tv.simple.ui.activity.MyShows;
import tv.simple.worker.GroupWorker;

public class DetailActivityStarter extends ActivityStartWithData<GroupDetail> {

	private static final String TAG = "DETAIL-ACTIVITY-STARTER";
	/**
	 * True only while mData holds just the thumbnail's fields. The thumbnail constructor sets it,
	 * and it is cleared once the detail request succeeds.
	 */
	private boolean mModelIsIncomplete = false;
	private SimpleTvLoadingSpinner mSpinner;
    private GroupWorker mGroupWorker;

    public DetailActivityStarter(Base fromActivity, Thumbnail thumbnail) {
		// Coming from MyShows opens DetailMyShows; any other source activity opens Detail.
		this(fromActivity, new GroupDetail(thumbnail), fromActivity.getClass() == MyShows.class ? DetailMyShows.class : Detail.class);
		// Set after the delegated constructor because this(...) must be the first statement; the
		// other constructor leaves it false.
		mModelIsIncomplete = true;
	}

	public DetailActivityStarter(Base fromActivity, GroupDetail groupDetail, Class activityToStart) {
		super(fromActivity, groupDetail, activityToStart, Constants.STORAGE_KEYS.THUMBNAIL.toString());
	}
	
	public Promise<GroupDetail, ApiCall.Error, Void> getData(boolean cancelPendingCalls) {
		// Loads the group detail, then its upcoming items.
		final DeferredObject<GroupDetail, ApiCall.Error, Void> deferredObject = new DeferredObject<GroupDetail, ApiCall.Error, Void>();
		// When true, every call pending in the shared ApiCallList is cancelled, not only calls
		// made by this starter.
		if (cancelPendingCalls) {
			ApiCallList.getInstance().cancelAll();
		}
		// startActivity shows its own spinner around this call, so the worker's spinner is turned
		// off.
		getGroupWorker().setShowSpinner(false)
		.getDetail(mData.ID)
		.fail(new FailCallback<ApiCall.Error>() {
			@Override
			public void onFail(ApiCall.Error error) {
				deferredObject.reject(error);
			}
		})
		.then(new DonePipe<GroupDetail, List<Item>, ApiCall.Error, Void>() {

			@Override
			public Deferred<List<Item>, ApiCall.Error, Void> pipeDone(GroupDetail result) {
				Log.d(TAG, "Done getting group detail. Now getting upcoming items");
				// mData is replaced before getItemsForGroup runs, so that call reads the ID of the
				// fetched detail. The flag is cleared even if the items request later fails.
				mData = result;
				mModelIsIncomplete = false;
				return getItemsForGroup(result);
			}
		})
		.done(new DoneCallback<List<Item>>() {
			@Override
			public void onDone(List<Item> items) {
				Log.d(TAG, "Done getting upcoming items.");
				// The caller receives the same mData object, now holding both the detail and its
				// items.
				mData.Items = items;
				deferredObject.resolve(mData);
			}
		})
		.fail(new FailCallback<ApiCall.Error>() {
			@Override
			public void onFail(ApiCall.Error error) {
				deferredObject.reject(error);
			}
		});
		
		return deferredObject.promise();
	}

	/**
	 * Adapts the worker's instances promise into a fresh DeferredObject so pipeDone can return it.
	 * Items are looked up by mData.ID, which must already hold the group being loaded.
	 */
	public DeferredObject<List<Item>, ApiCall.Error, Void> getItemsForGroup(final GroupDetail result) {
		final DeferredObject<List<Item>, ApiCall.Error, Void> deferred = new DeferredObject<List<Item>, ApiCall.Error, Void>();
        getGroupWorker().getInstances(mData.ID, null).done(new DoneCallback<List<Item>>() {
			@Override
			public void onDone(List<Item> result) {
				deferred.resolve(result);
			}
		}).fail(new FailCallback<ApiCall.Error>() {
			@Override
			public void onFail(ApiCall.Error error) {
				deferred.reject(error);
			}
		});
		return deferred;
	}

	public Promise<Void, ApiCall.Error, Void> startActivity(boolean cancelPendingApiCalls) {
		// If we only have a thumbnail, we need to do api calls to get more data before starting the
		// activity. Otherwise just start the activity.
		final DeferredObject<Void, ApiCall.Error, Void> deferredObject = new DeferredObject<Void, ApiCall.Error, Void>();
		// When the model is incomplete, show a spinner while things load.
		if (mModelIsIncomplete) {
			getSpinner().showSpinner(null, Helpers.getStringValue(tv.simple.R.string.loading));
			getData(cancelPendingApiCalls)
			.done(new DoneCallback<GroupDetail>() {
				@Override
				public void onDone(GroupDetail result) {
					// Callbacks on the returned promise run before startActivityForResult is
					// called.
					deferredObject.resolve(null);
					// The qualified super call reaches the base class's start-for-result from
					// inside the anonymous callback.
					DetailActivityStarter.super.startActivityForResult();
					getSpinner().hideSpinner();
				}
			}).fail(new FailCallback<ApiCall.Error>() {
				@Override
				public void onFail(ApiCall.Error error) {
					deferredObject.reject(null);
				}
			}).always(new AlwaysCallback<GroupDetail, ApiCall.Error>() {
				@Override
				public void onAlways(Promise.State state, GroupDetail result, ApiCall.Error reject) {
					// Hides the spinner on failure too; on success it has already been hidden once
					// in onDone.
					getSpinner().hideSpinner();
				}
			});
		}
		else {
			// A complete model starts immediately, and on this path the returned promise is left
			// pending.
			super.startActivityForResult();
		}
		return deferredObject.promise();
	}
	
	@Override
	public void startActivity() {
		// The no-argument start always cancels pending API calls before loading.
		startActivity(true);
	}
	
	/**
	 * Created on first use, so the same instance is both shown and hidden.
	 */
	private SimpleTvLoadingSpinner getSpinner() {
		if (mSpinner == null) {
			mSpinner = new SimpleTvLoadingSpinner(mActivity);
		}
		return mSpinner;
	}

    private GroupWorker getGroupWorker() {
        if (mGroupWorker == null) {
            mGroupWorker = new GroupWorker(this.mActivity);
        }
        return mGroupWorker;
    }
}
