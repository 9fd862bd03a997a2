/*
 * Shows segments as rows of thumbnail cells in a ListView, using a SegmentListGridAdapter that is
 * created once the list exists and then receives the segment data. Data calls update mSegments and
 * hand the whole list to the adapter again, and removeFirstSegment lets the adapter drop the first
 * segment before scrolling back to the row that was visible. The quick-detail animation hooks find
 * the row that holds the clicked cell, then pick which rows slide and which sibling cells fade.
 * Scroll events are forwarded to every registered listener.
 */
package tv.simple.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.FunctionalList;
import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.view.ListViewHelpers;
import com.caldavex.helpers.view.ViewHelpers;

import java.util.ArrayList;
import java.util.List;

import tv.simple.R;
import tv.simple.adapter.SegmentListGridAdapter;
import tv.simple.model.Group;
import tv.simple.model.SegmentList;
import tv.simple.model.Thumbnail;
import tv.simple.ui.fragment.quickDetail.AnimationBuilder;
import tv.simple.ui.view.ThumbnailView;
import tv.simple.ui.view.dynamic.GridListItemView;

public class SegmentListGridFragment extends LiveTVSegmentFragment implements View.OnClickListener, AbsListView.OnScrollListener {

    private static final String TAG = "THUMB-GRID-LIST";
    private SegmentListGridAdapter mSegmentListAdapter;
    private AnimationBuilder mAnimationBuilder;
    private IListener<Void> mOnCreateViewListener;
    private IListener<Integer> mDataSetChangedListener;
    /**
     * Duplicates are not filtered, so a listener registered twice is called twice per event.
     */
    private ArrayList<AbsListView.OnScrollListener> mOnScrollListeners = new ArrayList<AbsListView.OnScrollListener>();

    public SegmentListGridFragment() {
    }

    public SegmentListGridFragment(IListener<Void> onCreateViewListener) {
        this();
        mOnCreateViewListener = onCreateViewListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRootView is set before super runs, and super's view is returned once setup is done.
        mRootView = inflater.inflate(R.layout.fragment_live_tv_grid, container, false);
        View out = super.onCreateView(inflater, container, savedInstanceState);
        // getListView reads the view cache, so the scroll listener is attached only after
        // super.onCreateView; the creation listener runs after that.
        getListView().setOnScrollListener(this);
        if (mOnCreateViewListener != null) {
            mOnCreateViewListener.onComplete(null);
        }
        return out;
    }

    @Override
    protected ListView getListView() {
        return (getViewCache() == null? null : (ListView)getViewCache().getView(R.id.segment_list));
    }

    @Override
    protected BaseAdapter getAdapter() {
        // Reads whatever adapter the list view holds, which is the one getGridListAdapter
        // attached.
        return (BaseAdapter)ListViewHelpers.getAdapter(getListView());
    }

    @Override
    protected View getRow(View clickedView) {
        return getListItemContainingView(clickedView);
    }

    @Override
    protected FunctionalList<AnimationViewPair> getViewsToSlideUp(FunctionalList<AnimationViewPair> animationViewPairs, View clickedView) {
        // Keeps only the pairs that the inherited getViewsBelow predicate accepts for the row
        // holding the clicked cell; the slide-down hook uses the same selection.
        return animationViewPairs.filter(getViewsBelow(getListItemContainingView(clickedView)));
    }

    @Override
    protected FunctionalList<AnimationViewPair> getViewsToSlideDown(FunctionalList<AnimationViewPair> animationViewPairs, View clickedView) {
        return animationViewPairs.filter(getViewsBelow(getListItemContainingView(clickedView)));
    }

    @Override
    protected FunctionalList<AnimationViewPair> getViewsToFadeOut(FunctionalList<AnimationViewPair> animationViewPairs, View clickedView) {
        // Each row pair is expanded into one pair per visible cell, and the clicked cell is then
        // filtered out, so only its siblings fade.
        return animationViewPairs.selectAll(getThumbnails())
                .filter(getUnclickedViews(clickedView));
    }

    @Override
    protected FunctionalList<AnimationViewPair> getViewsToFadeIn(FunctionalList<AnimationViewPair> animationViewPairs, View clickedView) {
        return animationViewPairs.selectAll(getThumbnails())
                .filter(getUnclickedViews(clickedView));
    }

    private FunctionalList.Select<AnimationViewPair, AnimationViewPair> getThumbnails() {
        return new FunctionalList.Select<AnimationViewPair, AnimationViewPair>() {
            @Override
            public List<AnimationViewPair> run(AnimationViewPair argument) {
                List<AnimationViewPair> out = new ArrayList<AnimationViewPair>();
                // Rows that are not GridListItemView produce no pairs and so drop out of the fade
                // set.
                if (argument.view instanceof GridListItemView) {
                    List<ThumbnailView> cells = ((GridListItemView) argument.view).getCells();
                    for (int i=0;i<cells.size();i++) {
                        // Cells that are not VISIBLE are skipped, but i is still the cell's
                        // position in the row: with cells 0 and 2 visible, the pairs carry indexes
                        // 0 and 2.
                        if (cells.get(i).getVisibility() == View.VISIBLE) {
                            out.add(
                                    new AnimationViewPair(getQuickDetailAnimationBuilder().getAnimationSet(),
                                            cells.get(i),
                                            i));
                        }
                    }

                }
                return out;
            }
        };
    }

    private View getListItemContainingView(View view) {
        // Searches only the child rows currently attached, last to first, and returns null when
        // none of them contains the view.
        for (int i=getListView().getChildCount()-1; i>=0; i--) {
            if (containsView(getListView().getChildAt(i), view)) {
                return getListView().getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first search by identity through all descendants; containerView itself is not
     * compared, and a non-ViewGroup always returns false.
     */
    private boolean containsView(View containerView, View viewToFind) {
        if (containerView instanceof ViewGroup) {
            ViewGroup container = (ViewGroup)containerView;
            for (int i=container.getChildCount()-1;i>=0;i--) {
                if (container.getChildAt(i) == viewToFind) {
                    return true;
                }
                if (containsView(container.getChildAt(i), viewToFind)) {
                    return true;
                }
            }
        }
        return false;
    }

    public SegmentListGridAdapter getGridListAdapter() {
        // Returns null until the list view exists, which is why callers test the result; once
        // created, the adapter is attached and reused.
        if (mSegmentListAdapter == null && getListView() != null) {
            mSegmentListAdapter = new SegmentListGridAdapter(mSegments, this);
            getListView().setAdapter(mSegmentListAdapter);
        }
        return mSegmentListAdapter;
    }

    public IThumbGridFragment setThumbData(SegmentList segments) {
        mSegments = segments;
        // Before the view exists only mSegments is stored, and the adapter receives it in its
        // constructor when it is first created.
        if (getGridListAdapter() != null) {
            getGridListAdapter().setSegments(mSegments, true);
        }
        return this;
    }

    public IThumbGridFragment appendThumbData(SegmentList segments) {
        // mSegments must already be set, since the new segments are added to it in place before
        // the whole list is passed again.
        mSegments.addAll(segments);
        if (getGridListAdapter() != null) {
            getGridListAdapter().setSegments(mSegments, true);
        }
        return this;
    }

    @Override
    public IThumbGridFragment customizeView() {
        Log.d(TAG, "customizing grid view");
        if (getGridListAdapter() != null) {
            // Does nothing before the list exists.
            getGridListAdapter().setGridType();
        }
        return this;
    }

    @Override
    public IThumbGridFragment registerGridOnScrollListener(AbsListView.OnScrollListener listener) {
        mOnScrollListeners.add(listener);
        return this;
    }

    @Override
    public IThumbGridFragment unregisterGridOnScrollListeners() {
        mOnScrollListeners.clear();
        return this;
    }

    @Override
    public IThumbGridFragment makeSelectable(boolean selectable) {
        return this;
    }

    @Override
    public List<String> getSelectedThumbnailIds() {
        return null;
    }

    @Override
    public SegmentListGridFragment removeThumbs(List<String> selectedThumbIds) {
        return this;
    }

    @Override
    public IThumbGridFragment removeFirstSegment() {
        ListView listView = getListView();
        int firstVisibleRow = 0;
        if (listView != null) {
            firstVisibleRow = getListView().getFirstVisiblePosition();
        }
        if (mSegmentListAdapter != null) {
            // Removal is delegated to the adapter.
            mSegmentListAdapter.removeFirstSegment();
        }
        // Row 0 needs no scroll, and a non-zero row can only come from a non-null listView; the
        // listener gets the first row from before the removal.
        if (firstVisibleRow != 0) {
            listView.smoothScrollToPosition(firstVisibleRow);
        }
        if (mDataSetChangedListener != null) {
            mDataSetChangedListener.onComplete(firstVisibleRow);
        }
        return this;
    }

    @Override
    public IThumbGridFragment setSelectedThumbnails(ArrayList<String> selectedThumbnails) {
        return this;
    }

    @Override
    public IThumbGridFragment setScrollPosition(int scrollPosition, Integer pixelOffsetTop) {
        if (getListView() != null) {
            Integer topOffset = pixelOffsetTop;
            // without an explicit offset, keep the current offset of the first row
            if (topOffset == null) {
                // Example: if the first child sits at top -40 pixels, passing null keeps that row
                // scrolled 40 pixels up; with no children the offset is 0.
                topOffset = 0;
                if(getListView().getChildCount() > 0) {
                    View firstChild = getListView().getChildAt(0);
                    if (firstChild != null) {
                        topOffset = firstChild.getTop();
                    }
                }
            }
            Log.d(TAG, "setScrollPosition(" + scrollPosition + ", " + pixelOffsetTop + ")");
            getListView().setSelectionFromTop(scrollPosition, topOffset);
        }
        return this;
    }
    
    @Override
    public void onClick(View view) {
        // The clicked cell's tag must be the Group it shows; it is read as a Thumbnail and then
        // cast.
        Thumbnail thumbnail = (Thumbnail)ViewHelpers.getTag(view);
        openQuickDetail(view, (Group)thumbnail);
    }

    @Override
    public IThumbGridFragment addDataSetChangedListener(IListener<Integer> onDataSetChanged) {
        this.mDataSetChangedListener = onDataSetChanged;
        return this;
    }

    @Override
    public int getRemainingThumbnailCountThreshold() {
        return 6;
    }

    @Override
    public void onMediaServerChanged(String mediaServerId) {

    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // State changes and scroll events are both forwarded to every listener in registration
        // order, even when the list is empty.
        for (AbsListView.OnScrollListener mOnScrollListener : mOnScrollListeners) {
            mOnScrollListener.onScrollStateChanged(absListView, scrollState);
        }

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleRow, int totalVisibleRows, int totalRows) {
        for (AbsListView.OnScrollListener mOnScrollListener : mOnScrollListeners) {
            mOnScrollListener.onScroll(absListView, firstVisibleRow, totalVisibleRows, totalRows);
        }
    }
}
