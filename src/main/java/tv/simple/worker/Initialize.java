/*
 * Sets up app startup state and the initial data. startUp stores the device UUID in the shared app
 * data map. getInitData runs the category and source requests together and hands the category list
 * to a listener. The user authentication string is read, set and cleared through a LoginEditor
 * built from the same Base.
 */
package tv.simple.worker;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.config.AppData;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

import tv.simple.api.Constants;
import tv.simple.config.DeviceUuidFactory;
import tv.simple.model.Category;
import tv.simple.worker.sharedPreferences.LoginEditor;

public class Initialize {


    private final static String TAG = "SIMPLETV-WORKER-INITIALIZE";
    /**
     * Holds the authentication string storage that the three auth methods at the end delegate to.
     */
    private final LoginEditor mLoginEditor;

    final Base mBase;

    public Initialize(Base base) {
        mBase = base;

        mLoginEditor = new LoginEditor(base);

    }

    public void startUp() {
        // Get or create app uuid
        final DeviceUuidFactory uuidFactory = new DeviceUuidFactory(mBase);
        UUID uuid = uuidFactory.getDeviceUuid();

        // Add uuid to app_data
        final HashMap<Enum, Object> appDataMap = AppData.getInstance().getHashMapByKey(Constants.MAPS.APP_DATA);
        // The map is looked up with tv.simple.api.Constants, as imported, but the key comes from
        // tv.simple.config.Constants. These are two different classes.
        appDataMap.put(tv.simple.config.Constants.APP_DATA.UUID, uuid.toString());

    }

    public void getInitData(final IListener<ArrayList<Category>> listener, boolean showSpinner) {
        Log.d(TAG,"getInitData");

        // when joins both promises: done fires only after both resolve, and fail fires on the
        // first rejection.
        DeferredManager dm = new DefaultDeferredManager();
        Promise categoryPromise = new CategoryWorker(mBase).getCategories(showSpinner);
        Promise sourcePromise = new SourceWorker(mBase).getSources();
        dm.when(categoryPromise, sourcePromise).done(new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(MultipleResults oneResults) {
                // Index 0 holds the categories because their promise was passed to when first. The
                // sources result is not passed on.
                listener.onComplete((ArrayList<Category>) oneResults.get(0).getResult());
            }
        }).fail(new FailCallback<OneReject>() {
            @Override
            public void onFail(OneReject oneReject) {
                Log.d(TAG, "getInitData failed");
                // A null list tells the listener that initialization failed, so listeners must
                // accept null.
                listener.onComplete(null);
            }
        });
    }



    public String getUserAuthenticationString() {
        return mLoginEditor.getUserAuthenticationString();
    }

    public void clearUserAuthenticationString() {
        mLoginEditor.clearUserAuthenticationString();
    }

    public void setUserAuthenticationString(String providerId, String token) {
        mLoginEditor.setUserAuthenticationString(providerId, token);
    }


}
