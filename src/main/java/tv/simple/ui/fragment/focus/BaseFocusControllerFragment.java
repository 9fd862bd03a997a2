/*
 * Loads group lists for a category through the abstract fetchGroups and keeps them in mCategory.
 * The three public fetch methods differ only in what they do with the result: append it to
 * mCategory.Groups, replace mCategory.Groups, or pass it through untouched. Each one sets
 * mLoadingTitles before the fetch and clears it in its callback. Each one skips the caller's
 * listener when that listener is null or the Focus activity reports it is no longer active.
 */
package tv.simple.ui.fragment.focus;

import android.support.v4.app.Fragment;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Log;

import tv.simple.model.Category;
import tv.simple.model.GroupList;
import tv.simple.ui.activity.Focus;

public abstract class BaseFocusControllerFragment extends Fragment {

    private final static String TAG = "BASE-FOCUS-CONTROLLER-FRAGMENT";

    protected boolean mLoadingTitles;
    protected Category mCategory;

    /**
     * Retaining the instance lets a fetch in progress and the accumulated category survive
     * activity recreation.
     */
    public BaseFocusControllerFragment() {
        setRetainInstance(true);
    }

    public BaseFocusControllerFragment(Category category) {
        this();
        mCategory = category;
    }

    public void setCategory(Category category) {
        mCategory = category;
    }

    public Category getCategory() {
        return mCategory;
    }

    @Override
    public void onPause() {
        // Retention is dropped and the category released only when the activity is actually
        // finishing, not on a pause caused by recreation.
        if (getActivity().isFinishing()) {
            setRetainInstance(false);
            mCategory = null;
        }
        super.onPause();
    }

    /**
     * Subclasses run the load and must call onComplete with the fetched list; the public fetch
     * methods supply that callback.
     */
    protected abstract void fetchGroups(IListener<GroupList> onComplete);

    public boolean isLoadingTitles() {
        return mLoadingTitles;
    }

    public void fetchMoreGroups(final IListener<GroupList> onComplete, final Focus activity) {
        mLoadingTitles = true;
        Log.d(TAG, "fetchMoreGroups");
        // The category and its Groups list are created on demand, so appending works even if no
        // category was ever set; the caller receives only the newly fetched list, not the
        // accumulated one.
        fetchGroups(new IListener<GroupList>() {
            @Override
            public void onComplete(GroupList result) {
                Log.d(TAG, "fetchMoreGroups done");
                if (mCategory == null) {
                    mCategory = new Category();
                }
                if (mCategory.Groups == null) {
                    mCategory.Groups = new GroupList();
                }
                mCategory.Groups.addAll(result);
                if (onComplete != null && activity.isActive()) {
                    onComplete.onComplete(result);
                }
                // The flag is cleared after the listener runs, so inside the listener
                // isLoadingTitles() still returns true.
                mLoadingTitles = false;
            }
        });
    }

    public void fetchAndResetGroups(final IListener<GroupList> onComplete, final Focus activity) {
        mLoadingTitles = true;
        Log.d(TAG, "fetchAndResetGroups");
        fetchGroups(new IListener<GroupList>() {
            @Override
            public void onComplete(GroupList result) {
                Log.d(TAG, "fetchAndResetGroups done");
                if (onComplete != null && activity.isActive()) {
                    // With no category the fetched list is discarded and the listener gets an
                    // empty GroupList; the replacement happens only when a listener is present and
                    // the activity is active.
                    if (mCategory != null) {
                        mCategory.Groups = result;
                        onComplete.onComplete(mCategory.Groups);
                    } else {
                        onComplete.onComplete(new GroupList());
                    }
                }
                mLoadingTitles = false;
            }
        });
    }

    public void fetchAndReturnGroups(final IListener<GroupList> onComplete, final Focus activity) {
        mLoadingTitles = true;
        Log.d(TAG, "fetchAndReturnGroups");
        fetchGroups(new IListener<GroupList>() {
            @Override
            public void onComplete(GroupList result) {
                Log.d(TAG, "fetchAndReturnGroups done");
                // Nothing is stored, and mCategory is left as it was.
                if (onComplete != null && activity.isActive()) {
                    onComplete.onComplete(result);
                }
                mLoadingTitles = false;
            }
        });
    }

    /**
     * Overridden to control spinner
     *
     * @param showSpinner
     */
    public void setShowSpinner(boolean showSpinner) {
    }

    /**
     * Overridden to control spinner
     *
     * @param delay
     */
    public void setSpinnerDelay(int delay) {
    }

    /**
     * Clears the cache
     */
    public void clearSourceCache() {
    }
}
