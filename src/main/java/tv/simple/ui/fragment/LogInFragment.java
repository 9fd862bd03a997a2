/*
 * Runs the login flow in a retained fragment so it can survive activity recreation. login stores
 * the credentials, asks the system worker for system data, and returns a promise that
 * processSystemData later settles. When a media server is attached, the server list is cached,
 * categories are loaded and the promise resolves with a Live TV category; otherwise it is
 * rejected. login must run before restore or processSystemData, because they use the deferred it
 * creates.
 */
package tv.simple.ui.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Helpers;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.R;
import tv.simple.api.Constants;
import tv.simple.model.Category;
import tv.simple.model.system.MediaServer;
import tv.simple.model.system.MediaServers;
import tv.simple.worker.CategoryWorker;
import tv.simple.worker.Initialize;
import tv.simple.worker.SystemWorker;

public class LogInFragment extends Fragment {
    // The fragment manager restores the fragment through this one, which leaves the workers to onAttach
    public LogInFragment() {
        // Keeping the instance means the workers and the pending deferred live on across
        // configuration changes, which is what lets restore hand back an in-flight login.
        setRetainInstance(true);
    }

    public LogInFragment(Initialize initWorker, SystemWorker systemWorker) {
        setRetainInstance(true);
        mInitWorker = initWorker;
        mSystemWorker = systemWorker;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Workers are built only when the no-argument constructor left them null, so ones passed
        // to the other constructor are kept.
        if (mInitWorker == null) {
            mInitWorker = new Initialize((Base) activity);
            mSystemWorker = new SystemWorker((Base) activity);
        }
    }

    public Promise<Category, String, Void> login(final String emailAddress, final String password) {
        // Each call replaces the deferred, so restore only ever returns the latest login.
        mLoginDeferred = new DeferredObject<>();
        mInitWorker.setUserAuthenticationString(emailAddress, password);

        // Give the SystemWorker the user auth string for the system call
        mSystemWorker.setRequestParams(mInitWorker.getUserAuthenticationString());
        mSystemWorker.getSystemData(false).done(new DoneCallback<tv.simple.model.system.System>() {
                    @Override
                    public void onDone(tv.simple.model.system.System result) {
                        mInitWorker.setUserAuthenticationString(emailAddress, password);
                        processSystemData(result);
                    }
                })
                .fail(new FailCallback<SystemWorker.Error>() {
                    @Override
                    public void onFail(SystemWorker.Error result) {
                        // The guard skips rejecting a deferred that has already settled. The null
                        // reason gives fail callbacks no message to show.
                        if(mLoginDeferred.isPending()) {
                            mLoginDeferred.reject(null);
                        }
                    }
                });

        return mLoginDeferred.promise();
    }

    public Promise<Category, String, Void> restore() {
        // Returns null before any login or after reset. The deferred itself is returned, so
        // callers can attach callbacks to it.
        return mLoginDeferred;
    }

    public void reset() {
        mLoginDeferred = null;
    }

    public void processSystemData(tv.simple.model.system.System system) {
        if (system != null && system.getMediaServers() != null) {
            MediaServers mediaServers = system.getMediaServers();
            if (haveMediaServer(mediaServers)) {
                // The whole server list is cached, not a single server.
                SystemWorker.setCachedMediaServer(mediaServers.getMediaServer());
                navigateToLiveTV();
            } else {
                // Only this case rejects with a user-facing message; a missing system or server
                // list rejects with null.
                mLoginDeferred.reject(Helpers.getStringValue(R.string.no_media_servers_attached));
            }
        } else {
            mLoginDeferred.reject(null);
        }
    }

    private boolean haveMediaServer(MediaServers mediaServers) {
        if (mediaServers != null) {
            List<MediaServer> mediaServerList = mediaServers.getMediaServer();

            // An empty list counts the same as having no servers.
            if (mediaServerList != null && mediaServerList.size() > 0) {
                return true;
            }
        }

        return false;
    }

    public void getAvailableCategories(final IListener<ArrayList<Category>> onGetCategoriesListener) {
        mInitWorker.getInitData(onGetCategoriesListener, false);
    }

    public void navigateToLiveTV() {
        getAvailableCategories(new IListener<ArrayList<Category>>() {
            @Override
            public void onComplete(ArrayList<Category> param) {
                // Categories are stored before resolving, so done callbacks can already read them.
                CategoryWorker.setContentCategories(param);
                mLoginDeferred.resolve(new Category(Constants.LIVE_TV.ID.toString(), Constants.LIVE_TV.NAME.toString(), Constants.LIVE_TV.TOTAL_GROUPS.toInteger()));
            }
        });
    }
    /**
     * Shared by login, its callbacks, restore and processSystemData.
     */
    private DeferredObject<Category, String, Void> mLoginDeferred;

    private Initialize mInitWorker;
    private SystemWorker mSystemWorker;
}
