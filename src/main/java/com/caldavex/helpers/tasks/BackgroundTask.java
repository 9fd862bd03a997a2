package com.caldavex.helpers.tasks;

import android.os.AsyncTask;

import com.caldavex.helpers.utility.Log;

/**
 * Runs every given task one after another on a single background thread. An exception in one task
 * skips all the tasks after it.
 */
public class BackgroundTask extends AsyncTask<BackgroundTask.BackgroundTodo, Void, Void> {

	// The actual task. To be executed in the background
	public interface BackgroundTodo {
		void run();
	}

	// Accept vararg ( No Limit on how many background tasks you want to run consecutively )
	@Override
	protected Void doInBackground(BackgroundTodo... tasks) {
		for (BackgroundTodo bgTask : tasks) {
			bgTask.run();
			Log.d("BG_TASKS", "Bg task done on type: " + bgTask.getClass().toString());

		}

		return null;
	}

}
