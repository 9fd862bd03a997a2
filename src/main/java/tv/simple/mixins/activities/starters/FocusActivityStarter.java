/*
 * Opens a category screen after making sure the category has its groups loaded, choosing LiveTv
 * for the Live TV category and Focus otherwise. startActivity hands the My Shows category to
 * MyShowsActivityStarter. For any other category it cancels pending API calls, runs the static
 * getData, and starts the activity once the returned promise resolves, or shows an alert if it
 * rejects. getData fetches groups through FocusWorker, and AddGroupsListener writes the fetched
 * groups and filter onto the category before resolving.
 */
package tv.simple.mixins.activities.starters;

import android.content.Intent;

import com.caldavex.helpers.activity.ActivityStartWithData;
import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Helpers;

import java.util.Date;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.R;
import tv.simple.api.ApiCallList;
import tv.simple.api.Constants;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;
import tv.simple.model.Category;
import tv.simple.model.GroupList;
import tv.simple.ui.activity.Focus;
import tv.simple.ui.activity.LiveTv;
import tv.simple.worker.FocusWorker;
import tv.simple.worker.filter.GroupFilter;

public class FocusActivityStarter extends ActivityStartWithData<Category> {

	GroupFilter mFilter;
	
	public FocusActivityStarter(Base fromActivity, Category data) {
		// A null category targets Focus. The ID is compared with the string form of the Live TV
		// constant.
		super(fromActivity, data, data != null && data.ID.equals(Constants.LIVE_TV.ID.toString()) ? LiveTv.class : Focus.class, tv.simple.config.Constants.STORAGE_KEYS.CATEGORY.toString());
	}


	public void startActivityAndClearHistory() {
		// These flags are added on top of the ones startActivity adds on success, so a successful
		// launch carries all four.
		addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity();
	}
	
	@Override
	public void startActivity() {
		startActivity(true);
	}
	
	public void startActivity(boolean showSpinner) {
		// The "My Shows" category is handled by its own starter.
		if (this.mData != null && Constants.MY_SHOWS.ID.toString().equals(mData.ID)) {
			new MyShowsActivityStarter(mActivity).startActivity(showSpinner);
		} else {
			// Go ahead and cancel any pending API requests
			ApiCallList.getInstance().cancelAll();
			getData(mActivity, mData, showSpinner)
			.done(new DoneCallback<Category>() {
				@Override public void onDone(Category result) {
					// The flags are added inside the callback, so a failed load leaves the
					// starter's flags unchanged.
					addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					FocusActivityStarter.super.startActivity();
				}
			})
			.fail(new FailCallback<Void>() {
				@Override public void onFail(Void result) {
					// Reached when getData rejects, which in this code happens only for a null
					// category.
					new SimpleTvConfirmationDialog(mActivity).showAlert(Helpers.getStringValue(R.string.generic_error_message), Helpers.getStringValue(R.string.okay));
				}
			});
		}
	}

	/**
	 * Resolves with the same Category instance, now populated; a rejection carries no value.
	 */
	public static Promise<Category, Void, Void> getData(Base fromActivity, final Category category, boolean showSpinner) {
		final DeferredObject<Category, Void, Void> deferred = new DeferredObject<Category, Void, Void>();
		if (category == null) {
			deferred.reject(null);
		} else {
			GroupFilter filter = new GroupFilter(category.ID, category.Name);
			// Live TV is always fetched again, with paging reset and a T range built from the
			// current date, whatever groups the category already holds.
			if (category.ID.equals(Constants.LIVE_TV.ID.toString())) {					
				filter.resetPaging()
				.setTRange(new Date(), 4);
				new FocusWorker(fromActivity).getLiveTV(new AddGroupsListener(category, filter, deferred), filter, showSpinner, Helpers.getIntegerValue(R.integer.spinner_delay));
			}
			else {
				// Other categories are fetched only when they have no groups; a category that
				// already carries groups resolves immediately without a request.
				if (category.Groups == null || category.Groups.size() == 0) {
					new FocusWorker(fromActivity).getShowsByCategory(new AddGroupsListener(category, filter, deferred), filter,  showSpinner);
				}
				else {
					deferred.resolve(category);
				}
			}
		}
		return deferred.promise();
	}

    /**
     * {@link com.caldavex.helpers.listener.IListener} used to add the list of groups to
     * the category.
     */
	private static class AddGroupsListener implements IListener<GroupList>{
		private final Category mCategory;
		private final GroupFilter mFilter;
		private final DeferredObject<Category, Void, Void> mDeferred;

		public AddGroupsListener(Category category, GroupFilter filter, DeferredObject<Category, Void, Void> deferred) {
			mCategory = category;
			mFilter = filter;
			mDeferred = deferred;
		}

		@Override
		public void onComplete(GroupList result) {
			// The filter is stored alongside the groups it produced.
			mCategory.Groups = result;
			mCategory.filter = mFilter;
			mDeferred.resolve(mCategory);
		}
	}

}
