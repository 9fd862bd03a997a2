/*
 * Concrete controller that loads a category's groups through FocusWorker using the category's
 * filter. A wrapper callback invalidates the filter when fewer groups come back than the filter's
 * page span. It also turns a null result into an empty GroupList before passing it on.
 */
package tv.simple.ui.fragment.focus;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.listener.IListener;

import tv.simple.model.Category;
import tv.simple.model.GroupList;
import tv.simple.worker.FocusWorker;

public class FocusControllerFragment extends BaseFocusControllerFragment {

    public FocusControllerFragment() {
        super();
    }

    public FocusControllerFragment(Category category) {
        super(category);
    }

    @Override
    protected void fetchGroups(final IListener<GroupList> onComplete) {
        final IListener<GroupList> checkResultSizeOnComplete = new IListener<GroupList>() {
            @Override
            public void onComplete(GroupList result) {
                if (mCategory != null && mCategory.filter != null) {
                    // For pages 2 to 5 the span is 3, so two results would invalidate the filter.
                    int numPagesRequested = mCategory.filter.getLastPageNumber() - mCategory.filter.getFirstPageNumber();
                    if (result != null && result.size() < numPagesRequested) {
                        // Fewer results than requested pages: invalidate the filter
                        mCategory.filter.invalidate();
                    }
                }

                if (result != null) {
                    onComplete.onComplete(result);
                } else {
                    onComplete.onComplete(new GroupList());
                }
                // The base class callbacks also clear this flag, and they run just before this
                // line.
                mLoadingTitles = false;
            }
        };

        mLoadingTitles = true;
        new FocusWorker((Base) getActivity()).getShowsByCategory(checkResultSizeOnComplete, mCategory.filter, false);
    }
}
