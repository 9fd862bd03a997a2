/*
 * Opens Settings with freshly fetched system data rather than the model passed to the constructor.
 * startActivity requests the user authentication string through the Initialize worker, then asks
 * SystemWorker for the system data. When the data arrives, onSystemInfoRetrieved replaces mData
 * and starts the activity.
 */
package tv.simple.mixins.activities.starters;

import com.caldavex.helpers.activity.ActivityStartWithData;
import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.listener.Listener;

import tv.simple.config.Constants;
import tv.simple.ui.activity.Settings;
import tv.simple.worker.Initialize;
import tv.simple.worker.SystemWorker;

public class SettingsActivityStarter extends ActivityStartWithData<tv.simple.model.system.System> {
    private final Initialize mInitWorker;
    public SettingsActivityStarter(Base activity, tv.simple.model.system.System system) {
        super(activity, system, Settings.class, Constants.STORAGE_KEYS.SETTINGS.toString());
        this.mInitWorker = new Initialize(mActivity);
    }

    public void startActivity() {
        this.mInitWorker.getUserAuthenticationString();
    	
    	// Server info is retrieved asynchronously; the activity starts in the callback
    	new SystemWorker(this.mActivity).getSystemData(new Listener(this, "onSystemInfoRetrieved"));
    }
    
    /**
     * This method is named by a string in the Listener that startActivity passes, so renaming it
     * means changing that string as well.
     */
    public void onSystemInfoRetrieved(tv.simple.model.system.System system) {
    	mData = system;
    	super.startActivity();
    }
}
