/*
 * Opens the MyShows screen for a fixed My Shows category built from constants, loading the user's
 * library first when the category has no groups. When a fetch is needed, FocusWorker.getMyLibrary
 * calls back into addGroupsAndStart, which stores the groups and starts the activity. Otherwise
 * the activity starts at once. Both paths add the same reset-task and reorder-to-front flags
 * before starting.
 */
package tv.simple.mixins.activities.starters;

import android.content.Intent;

import com.caldavex.helpers.activity.ActivityStartWithData;
import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.listener.IListener;

import tv.simple.api.Constants;
import tv.simple.model.Category;
import tv.simple.model.GroupList;
import tv.simple.ui.activity.MyShows;
import tv.simple.worker.FocusWorker;
import tv.simple.worker.filter.GroupFilter;

public class MyShowsActivityStarter extends ActivityStartWithData<Category> {
	
	public MyShowsActivityStarter(Base activity) {
		super(activity, 
				new Category(Constants.MY_SHOWS.ID.toString(), Constants.MY_SHOWS.NAME.toString(), Constants.MY_SHOWS.TOTAL_GROUPS.toInteger()), 
				MyShows.class, 
				tv.simple.config.Constants.STORAGE_KEYS.MY_SHOWS.toString());
	}
	
	@Override
	public void startActivity() {
		startActivity(true);
	}
	
	public void startActivity(boolean showSpinner) {
		if (mData.Groups == null || mData.Groups.size() == 0) {
			// The filter gets a null ID and an empty name, and it is kept on mData, so the opened
			// screen receives the filter that was used for the fetch.
			mData.filter = new GroupFilter(null, "");
			new FocusWorker(mActivity).getMyLibrary(
				new IListener<GroupList>() {public void onComplete(GroupList result) { addGroupsAndStart(result);}},
				mData.filter,
				showSpinner);
		}
		else {
			addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			super.startActivity();
		}
	}
	
	/**
	 * Also the completion path of the library fetch above. It overwrites any existing groups and
	 * then starts the activity.
	 */
	public void addGroupsAndStart(GroupList groups) {
		mData.Groups = groups;
		addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		super.startActivity();
	}
}
