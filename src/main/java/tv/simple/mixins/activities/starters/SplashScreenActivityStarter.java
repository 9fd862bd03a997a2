/*
 * Returns to the splash screen on logout. It first sends a local tv.simple.LOGOUT broadcast to
 * receivers in this process, then starts SplashScreen with clear-top, single-top and new-task
 * flags. No data is carried, so the model is null under a placeholder key.
 */
package tv.simple.mixins.activities.starters;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.caldavex.helpers.activity.ActivityStartWithData;
import com.caldavex.helpers.activity.Base;

import tv.simple.ui.activity.SplashScreen;

public class SplashScreenActivityStarter extends ActivityStartWithData<java.io.Serializable> {

	public SplashScreenActivityStarter(Base activity) {
		super(activity, null, SplashScreen.class, "EMPTY_KEY");
	}
	
	@Override
	public void startActivity() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("tv.simple.LOGOUT");
		LocalBroadcastManager.getInstance(mActivity).sendBroadcast(broadcastIntent);
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		super.startActivity();
	}

}
