/*
 * Shows segments as a vertical ListView of groups: the inner SegmentThumbnailList flattens every
 * segment's group list into one row sequence, which SegmentListAdapter reads and a view factory
 * binds into SegmentListItemView rows with day dividers. Callers feed and trim data through the
 * IThumbGridFragment methods, which change the shared mSegments list and then refresh the adapter.
 * Scroll events from the list go to registered listeners, and a row tap opens quick detail for
 * that row's group. The adapter is built in onViewCreated, after the creation listener has run.
 */
package tv.simple.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.FunctionalList;
import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.view.ViewHelpers;

import java.util.ArrayList;
import java.util.List;

import tv.simple.R;
import tv.simple.model.Group;
import tv.simple.model.GroupList;
import tv.simple.model.Segment;
import tv.simple.model.SegmentList;
import tv.simple.model.Thumbnail;
import tv.simple.ui.fragment.focus.SelectableThumbController;
import tv.simple.ui.fragment.focus.ThumbnailListViewAdapter;
import tv.simple.ui.fragment.quickDetail.AnimationBuilder;
import tv.simple.ui.fragment.quickDetail.QuickDetailCleaner;
import tv.simple.ui.view.dynamic.SegmentListItemView;
import tv.simple.utilities.VolleyImageLoader;

public class SegmentListFragment extends LiveTVSegmentFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private static final String TAG = "SEGMENT-LIST-FRAGMENT";
    private AnimationBuilder mAnimationBuilder;
    private IListener<Void> mOnCreateViewListener;
    private SegmentThumbnailList mAdapterList;
    private ThumbnailListViewAdapter<SegmentListItemView> mListAdapter;
    private VolleyImageLoader mImageLoader;
    /**
     * Listeners called on each scroll event; registration skips a listener that is already
     * present, so each one is called at most once per event.
     */
    private ArrayList<AbsListView.OnScrollListener> mOnScrollListeners = new ArrayList<AbsListView.OnScrollListener>();
    /**
     * Receives the first visible position after removeFirstSegment; only one listener is kept, and
     * a new one replaces the old one.
     */
    private IListener<Integer> mDataSetChangedListener;

    public SegmentListFragment() {
    }

    /**
     * onViewCreated calls this listener once the view exists, before the adapter is attached.
     */
    public SegmentListFragment(IListener<Void> onCreateViewListener) {
        this();
        mOnCreateViewListener = onCreateViewListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated into mRootView before super runs, and the view that super
        // returns is what this method returns.
        mRootView = inflater.inflate(R.layout.fragment_segment_list, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before the adapter is set, so a setThumbData call made from this callback only
        // stores mSegments, and createAdapter below then wraps that list.
        if (mOnCreateViewListener != null) {
            mOnCreateViewListener.onComplete(null);
        }

        getListView().setAdapter(createAdapter());
        getListView().setOnScrollListener(this);
        getListView().setOnItemClickListener(this);

    }

    @Override
    public IThumbGridFragment setThumbData(SegmentList items) {
        this.mSegments = items;
        // Before onViewCreated there is no backing list yet, and the stored segments are picked up
        // when createAdapter runs; setSegments drops the cached groups and rebuilds them at once.
        if (mAdapterList != null) {
            mAdapterList.setSegments(mSegments);
        }
        return this;
    }

    @Override
    public IThumbGridFragment appendThumbData(SegmentList items) {
        // Appends in place to the list that the backing list also references, and the size change
        // makes the next getGroups call rebuild the flattened rows.
        mSegments.addAll(items);
        getAdapter().notifyDataSetChanged();
        return this;
    }

    @Override
    public IThumbGridFragment customizeView() {
        return this;
    }

    @Override
    public IThumbGridFragment registerGridOnScrollListener(AbsListView.OnScrollListener listener) {
        if (!mOnScrollListeners.contains(listener)) {
            mOnScrollListeners.add(listener);
        }
        return this;
    }

    @Override
    public IThumbGridFragment unregisterGridOnScrollListeners() {
        mOnScrollListeners.clear();
        return this;
    }

    @Override
    public IThumbGridFragment removeFirstSegment() {
        // Stays 0 when the list view does not exist, so both the selection restore and the
        // listener get row 0.
        int firstVisiblePosition = 0;
        // Any open quick detail is cleaned up before the rows shift.
        QuickDetailCleaner.cleanUpQuickDetailFragment(getFragmentManager());
        if (getListView() != null) {
            firstVisiblePosition = getListView().getFirstVisiblePosition();
        }

        // Removing a segment drops all of its groups from the flattened rows, and the list is then
        // reselected at the old row index. Example: first visible row 10 with 3 groups removed
        // means row 10 now shows what was row 13.
        mSegments.remove(0);
        getAdapter().notifyDataSetChanged();
        if (getListView() != null) {
            getListView().setSelection(firstVisiblePosition);
        }
        if (mDataSetChangedListener != null) {
            mDataSetChangedListener.onComplete(firstVisiblePosition);
        }
        return this;
    }

    @Override
    public IThumbGridFragment setScrollPosition(int scrollPosition, Integer pixelOffsetTop) {
        Log.d(TAG, "setScrollPosition(" + scrollPosition + ")");
        if (getListView() != null) {
            // pixelOffsetTop is unboxed here, so the caller must pass a non-null value.
            getListView().setSelectionFromTop(scrollPosition, pixelOffsetTop);
        }
        return this;
    }

    @Override
    public IThumbGridFragment addDataSetChangedListener(IListener<Integer> onDataSetChanged) {
        this.mDataSetChangedListener = onDataSetChanged;
        return this;
    }

    @Override
    public int getRemainingThumbnailCountThreshold() {
        return 20;
    }

    @Override
    public void onMediaServerChanged(String mediaServerId) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //not implemented
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Nothing is forwarded while the list is empty, and listeners are called in reverse
        // registration order; scroll state changes are not forwarded.
        if (totalItemCount > 0) {
            for (int i = mOnScrollListeners.size()-1; i >= 0; i--) {
                mOnScrollListeners.get(i).onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    }

    @Override
    public IThumbGridFragment setSelectedThumbnails(ArrayList<String> selectedThumbnails) {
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
    public IThumbGridFragment removeThumbs(List<String> selectedThumbIds) {
        return this;
    }

    @Override
    protected ListView getListView() {
        // Null until the view cache exists, which is why callers check the list for null.
        return getViewCache() != null ? (ListView)getViewCache().getView(R.id.list_view) : null;
    }

    @Override
    protected ThumbnailListViewAdapter getAdapter() {
        // An adapter created here is not attached to the ListView; only the one built in
        // onViewCreated is attached.
        return (mListAdapter == null ? createAdapter() : mListAdapter);
    }

    private ThumbnailListViewAdapter createAdapter() {

        // Each call replaces both the backing list and the adapter; the backing list shares the
        // mSegments reference, and no thumb controller is passed.
        mAdapterList = new SegmentThumbnailList(mSegments);
        mListAdapter = new SegmentListAdapter(
                mAdapterList,
                new ThumbnailListViewAdapter.IViewFactory<SegmentListItemView>() {
                    @Override
                    public SegmentListItemView createView() {
                        return new SegmentListItemView(getImageLoader(), getBaseActivity());
                    }

                    @Override
                    public void updateView(SegmentListItemView view, Group item, int position) {
                        view.updateView(item, position);
                        // Clears any animation left on a recycled row view before it is shown
                        // again.
                        view.clearAnimation();
                        // Row 0 never shows a divider; from row 1 on, each row compares its
                        // NextAirDate with the row above it.
                        if (position > 0) {
                            Group previousItem = mAdapterList.get(position - 1);
                            // a divider separates items airing on different days
                            view.showDivider(! previousItem.NextAirDate.equals(item.NextAirDate), item);
                        } else {
                            view.showDivider(false, item);
                        }
                    }
                },
                null);

        return mListAdapter;

    }

    /**
     * Created on first row creation and then shared by every row.
     */
    private VolleyImageLoader getImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = new VolleyImageLoader();
        }
        return mImageLoader;
    }

    private class SegmentListAdapter extends ThumbnailListViewAdapter<SegmentListItemView> {

        public SegmentListAdapter(IThumbnailList<Group> backingCollection, IViewFactory<SegmentListItemView> factory, SelectableThumbController thumbController) {
            super(backingCollection, factory, thumbController);
        }

    }

    /**
     * Presents the segments to the adapter as one row per group, in segment order, with the groups
     * cached between calls.
     */
    private class SegmentThumbnailList implements ThumbnailListViewAdapter.IThumbnailList<Group> {

        private List<Group> mGroups;
        private List<Segment> mSegmentList;
        private int mPreviousSegmentCount;

        public SegmentThumbnailList(List<Segment> segments) {
            mSegmentList = segments;
            // Seeds the count, but mGroups starts null, so the first getGroups call still builds
            // the groups.
            mPreviousSegmentCount = segments != null ? segments.size() : 0;
        }

        public void setSegments(List<Segment> segments) {
            mSegmentList = segments;
            // Clearing the cache forces a rebuild even when the new list has the same segment
            // count.
            mGroups = null;
            getGroups();
        }

        @Override
        public boolean isEmpty() {
            return (mSegmentList == null || mSegmentList.isEmpty());
        }

        @Override
        public Group get(int index) {
            // An index at or past the end returns null.
            return (index < getGroups().size()? getGroups().get(index) : null);
        }

        @Override
        public int size() {
            return getGroups().size();
        }

        private List<Group> getGroups() {
            List<Group> mGroups;
            // A null or empty segment list yields a fresh empty list and resets the count.
            if (mSegmentList == null || isEmpty()) {
                mPreviousSegmentCount = 0;
                mGroups = new ArrayList<Group>();
            }else if (mPreviousSegmentCount == mSegmentList.size() && this.mGroups != null) {
                mGroups = this.mGroups;
            } else {
                // Example: segments with 3 and 2 groups give 5 rows; appending a segment with 4
                // groups moves the count from 2 to 3, so the rows are rebuilt to 9. The adapter is
                // told the data changed after each rebuild.
                this.mGroups = segmentsToGroups(mSegmentList);
                mPreviousSegmentCount = mSegmentList.size();
                getAdapter().notifyDataSetChanged();
                mGroups = this.mGroups;
            }
            return mGroups;
        }

        private FunctionalList<Group> segmentsToGroups(List<Segment> items) {
            // selectAll gathers the group list returned for each segment into one FunctionalList,
            // keeping segment order.
            return new FunctionalList<Segment>(items).selectAll(new FunctionalList.Select<Segment, Group>() {
                @Override
                public List<Group> run(Segment segment) {
                    // A null segment, or one without groups, adds no rows instead of failing.
                    return (segment == null || segment.Groups == null ? new GroupList() : segment.Groups);
                }
            });
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row view's tag must be the row's Group; it is read as a Thumbnail and then cast.
        Thumbnail thumbnail = (Thumbnail)ViewHelpers.getTag(view);
        openQuickDetail(view, (Group)thumbnail);
    }

}
