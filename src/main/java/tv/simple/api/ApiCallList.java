/*
 * Keeps one process-wide list of REST request tasks so they can be cancelled together; getInstance
 * drops finished tasks before returning the list.
 */
package tv.simple.api;

import android.os.AsyncTask;

import com.caldavex.helpers.api.RestRequestTask;

import java.util.ArrayList;

public class ApiCallList extends ArrayList<RestRequestTask> {

	private static ApiCallList mApiCallList;

	private ApiCallList() {

	}

	public static ApiCallList getInstance() {
		if (mApiCallList == null)
			mApiCallList = new ApiCallList();
		
		mApiCallList.cleanCompletedTasks();

		return mApiCallList;
	}
	
	private void cleanCompletedTasks() {
		// Walks from the end so removing index i never shifts entries not yet checked.
		for (int i = size() - 1; i >= 0; --i) {
			RestRequestTask task = get(i);
			
			if (task.getStatus() == AsyncTask.Status.FINISHED) remove(i);
		}
	}

	public ApiCallList cancelAll() {
		AsyncTask currentTask;

		for (RestRequestTask callTask : this) {
			currentTask = callTask;

			currentTask.cancel(true);
		}

		this.clear();

		return this;
	}
}
