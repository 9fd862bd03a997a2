/*
 * Controller for the live TV focus view. It loads groups through a FocusWorker, using the category
 * filter and the current spinner settings, and loads the source list through a SourceWorker behind
 * a cache. fetchAndReturnGroups raises mLoadingTitles for the length of the request and passes
 * results on only while the activity is active. Source results, whether success or failure, are
 * dropped if the current media server changed while the request was in flight.
 */
package tv.simple.ui.fragment.focus;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Log;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

import tv.simple.model.Category;
import tv.simple.model.GroupList;
import tv.simple.model.SourceList;
import tv.simple.ui.activity.Focus;
import tv.simple.worker.FocusWorker;
import tv.simple.worker.SourceWorker;
import tv.simple.worker.SystemWorker;
import tv.simple.worker.filter.GroupFilter;

public class LiveTVControllerFragment extends BaseFocusControllerFragment {
    private static final String TAG = "LIVE-TV-CONTROLLER-FRAGMENT";

    /**
     * Filled only by a successful fetch whose server id still matches; cleared only through
     * clearSourceCache.
     */
    private SourceList mCachedSources;

    private boolean mShowSpinner;

    private int mSpinnerDelay;

    public LiveTVControllerFragment(Category category) {
        super(category);
    }

    public LiveTVControllerFragment() {
        super();
    }

    public void fetchAndReturnGroups(final IListener<GroupList> onComplete, final GroupFilter filter, final Focus activity) {
        // Raised before the request and lowered in the callback whether or not the result is
        // passed on; activity must be non-null when the callback runs.
        mLoadingTitles = true;
        Log.d(TAG, "fetchAndReturnGroups");
        fetchGroups(new IListener<GroupList>() {

            @Override
            public void onComplete(GroupList groups) {
                Log.d(TAG, "fetchAndReturnGroups done");
                if (onComplete != null && activity.isActive()) {
                    onComplete.onComplete(groups);
                }
                mLoadingTitles = false;
            }
        }, filter);

    }

    @Override
    protected void fetchGroups(IListener<GroupList> onComplete) {
        fetchGroups(onComplete, mCategory.filter);
    }

    protected void fetchGroups(IListener<GroupList> onComplete, GroupFilter filter) {
        // A new worker is made for each call, and the spinner fields are read at that moment, so
        // setShowSpinner and setSpinnerDelay affect only later fetches.
        FocusWorker wkr = new FocusWorker((Base)getActivity());
        wkr.getLiveTV(onComplete, filter, mShowSpinner, mSpinnerDelay);
    }

    @Override
    public void clearSourceCache() {
        mCachedSources = null;
    }

    public void getSources(final IListener<SourceList> onComplete, boolean showSpinner) {
        // The server id is captured before the request so that each callback can tell whether the
        // user switched servers meanwhile.
        final String mediaServerId = SystemWorker.getCurrentMediaServerId();

        if (mCachedSources != null) {
            // On a cache hit onComplete runs synchronously, before this method returns.
            onComplete.onComplete(mCachedSources);
        } else {
            SourceWorker wkr = new SourceWorker((Base)getActivity());
            wkr.getSources(showSpinner).done(new DoneCallback<SourceList>() {
                @Override
                public void onDone(SourceList sources) {
                    if (mediaServerId.equals(SystemWorker.getCurrentMediaServerId())) {
                        mCachedSources = sources;
                        onComplete.onComplete(sources);
                    }
                }
            }).fail(new FailCallback<Void>() {
                @Override
                public void onFail(Void result) {
                    if (mediaServerId.equals(SystemWorker.getCurrentMediaServerId())) {
                        // On failure the caller gets a SourceList built from null, and nothing is
                        // cached, so the next call fetches again.
                        onComplete.onComplete(new SourceList(null));
                    }
                }
            });
        }
    }

    @Override
    public void setShowSpinner(boolean showSpinner) {
        mShowSpinner = showSpinner;
    }

    @Override
    public void setSpinnerDelay(int delay) {
        mSpinnerDelay = delay;
    }
}
