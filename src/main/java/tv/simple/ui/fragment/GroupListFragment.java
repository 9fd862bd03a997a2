/*
 * Displays a list of Group rows in a ListView and implements the thumbnail-grid contract for it.
 * Groups live in mThumbData, which the adapter reads only through a facade. Each change edits or
 * replaces that list and then refreshes the adapter, and getListAdapter re-points the facade at
 * the current list every time it is called. A SelectableThumbController is created in onAttach,
 * shared with the adapter and handed row clicks; it holds the selection mode and the selected IDs.
 * onAttach must run before the adapter is built, and customizeView needs the created view because
 * the ListView is found through the view cache.
 */
package tv.simple.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.listener.IListener;

import java.util.ArrayList;
import java.util.List;

import tv.simple.R;
import tv.simple.model.Group;
import tv.simple.model.GroupState;
import tv.simple.ui.activity.MyShows;
import tv.simple.ui.fragment.focus.SelectableThumbController;
import tv.simple.ui.fragment.focus.ThumbnailListViewAdapter;
import tv.simple.ui.view.dynamic.GroupListItemView;
import tv.simple.ui.view.dynamic.MyShowsGroupItemView;
import tv.simple.utilities.VolleyImageLoader;

public class GroupListFragment extends BaseFragment implements IThumbGridFragment<Group, List<Group>>,
        AdapterView.OnItemClickListener {

    /**
     * Backing rows; setThumbData swaps in the caller's list, while append, remove and state
     * changes edit whichever list is current in place.
     */
    private List<Group> mThumbData = new ArrayList<Group>();
    /**
     * Adapter-facing view of mThumbData; it keeps its own reference, so it must be re-pointed
     * whenever mThumbData is reassigned, which getListAdapter does on every call.
     */
    private ThumbnailListFacade mThumbDataFacade = new ThumbnailListFacade(mThumbData);

    private ListView mListView;

    /**
     * Created in onAttach and shared with the adapter; holds selection mode and selected IDs.
     */
    private SelectableThumbController mSelectableThumbController;

    /**
     * Built once on first use; its concrete type depends on the host activity at that moment.
     */
    private ThumbnailListViewAdapter<? extends GroupListItemView> mListAdapter;

    private VolleyImageLoader mImageLoader;

    /**
     * Optional callback fired once the view exists; null when the no-argument constructor is used,
     * as it is when the system recreates the fragment.
     */
    private final IListener<Void> mOnCreatedListener;

    public GroupListFragment() {
        super();
        this.mOnCreatedListener = null;
    }

    public GroupListFragment(IListener<Void> onCreatedListener) {
        super();
        this.mOnCreatedListener = onCreatedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is stored in mRootView instead of being returned; the returned view
        // comes from the base class.
        mRootView = inflater.inflate(R.layout.fragment_group_list, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires only after the base class has handled the view, with null as the Void payload.
        if (mOnCreatedListener != null) {
            mOnCreatedListener.onComplete(null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Built before super.onAttach so it exists before any adapter is created; the cast throws
        // ClassCastException if the host is not a Base activity.
        mSelectableThumbController = new SelectableThumbController((Base) activity);
        super.onAttach(activity);
    }
    @Override
    public IThumbGridFragment customizeView() {
        // Requires the created view, since getListView looks it up in the view cache; this call
        // also fixes which adapter type is used.
        this.getListView().setAdapter(this.getListAdapter());

        this.getListView().setOnItemClickListener(this);
        return this;
    }

    @Override
    public IThumbGridFragment setThumbData(List<Group> items) {
        // Reassigns the field, so the facade is re-pointed right away; getListAdapter in the
        // refresh below would re-point it as well.
        this.mThumbData = items;
        this.mThumbDataFacade.setList(mThumbData);
        this.getListAdapter().notifyDataSetChanged();
        return this;
    }

    @Override
    public IThumbGridFragment appendThumbData(List<Group> items) {
        // Edits the current list in place, so the facade needs no re-pointing before the refresh.
        this.mThumbData.addAll(items);
        this.getListAdapter().notifyDataSetChanged();
        return this;
    }

    @Override
    public IThumbGridFragment registerGridOnScrollListener(AbsListView.OnScrollListener listener) {
        this.getListView().setOnScrollListener(listener);
        return this;
    }

    @Override
    public IThumbGridFragment unregisterGridOnScrollListeners() {
        this.getListView().setOnScrollListener(null);
        return this;
    }

    @Override
    public IThumbGridFragment makeSelectable(boolean isSelectable) {
        // Changing the mode alone does not redraw rows; notifying the adapter makes the list
        // rebind its rows against the new mode.
        this.mSelectableThumbController.setIsInSelectionMode(isSelectable);
        this.getListAdapter().notifyDataSetChanged();
        return this;
    }

    @Override
    public List<String> getSelectedThumbnailIds() {
        return this.mSelectableThumbController.getSelectedThumbnailIds();
    }

    @Override
    public IThumbGridFragment removeThumbs(List<String> selectedThumbIds) {
        // Walks backwards so removing index i never shifts the unvisited entries below it; e.g.
        // with [A, B, C] and B selected, removing index 1 leaves A at index 0, still next to
        // visit.
        for (int i = this.mThumbData.size() - 1; i >= 0; i--) {
            if (selectedThumbIds.contains(this.mThumbData.get(i).ID)) {
                this.mThumbData.remove(i);
            }
        }

        this.getListAdapter().notifyDataSetChanged();
        return this;
    }

    @Override
    public IThumbGridFragment onGroupStateChanged(String groupID, GroupState state) {
        for (Group group : this.mThumbData) {
            // Null groups and groups without an ID are skipped; only the first matching group is
            // updated, and the adapter is notified only when a match is found.
            if ((group != null) && (group.ID != null) && (group.ID.equals(groupID))) {
                group.setState(state);
                this.getListAdapter().notifyDataSetChanged();
                break;
            }
        }

        return this;
    }

    @Override
    public IThumbGridFragment removeFirstSegment() {
        // No-op for list view
        return this;
    }

    @Override
    public IThumbGridFragment setSelectedThumbnails(ArrayList<String> selectedThumbnails) {
        this.mSelectableThumbController.setSelectedThumbnailIds(selectedThumbnails);
        return this;
    }

    @Override
    public IThumbGridFragment setScrollPosition(int firstVisibleItem, Integer pixelOffsetTop) {
        // Scrolls so item firstVisibleItem sits pixelOffsetTop pixels below the list's top edge;
        // the Integer is unboxed here.
        this.getListView().setSelectionFromTop(firstVisibleItem, pixelOffsetTop);
        return this;
    }

    @Override
    public void onMediaServerChanged(String mediaServerId) {
    }

    @Override
    public IThumbGridFragment addDataSetChangedListener(IListener<Integer> listener) {
        // No-op for list view
        return this;
    }

    @Override
    public int getRemainingThumbnailCountThreshold() {
        // Constant for this list, independent of how many groups are loaded.
        return 20;
    }

    private ListView getListView() {
        // Resolved through the view cache on first use and reused afterwards.
        if (this.mListView == null) {
            this.mListView = (ListView) this.mViewCache.getView(R.id.group_list);
        }

        return this.mListView;
    }

    private ThumbnailListViewAdapter getListAdapter() {
        // Runs on every call so the facade always reads the current mThumbData, even after
        // setThumbData swapped the list.
        this.mThumbDataFacade.setList(this.mThumbData);

        if (this.mListAdapter == null) {
            // MyShows hosts get MyShowsGroupItemView rows and all other hosts GroupListItemView
            // rows; the choice is fixed once made.
            if (this.getActivity() instanceof MyShows) {
                this.mListAdapter = new MyShowsListViewAdapter(this.mThumbDataFacade, this.mSelectableThumbController);
            } else {
                this.mListAdapter = new StandardListViewAdapter(this.mThumbDataFacade, this.mSelectableThumbController);
            }
        }

        return this.mListAdapter;
    }

    private VolleyImageLoader getImageLoader() {
        // Created lazily and shared by every row view either adapter creates.
        if (this.mImageLoader == null) {
            this.mImageLoader = new VolleyImageLoader();
        }

        return this.mImageLoader;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only the clicked row view is forwarded; the position and id arguments are ignored, so
        // the controller works from the view alone.
        this.mSelectableThumbController.onClick(view);
    }

    /**
     * Adapter whose factory builds MyShowsGroupItemView rows with the shared image loader and the
     * host activity, and rebinds a row by passing it the item and its position.
     */
    private class MyShowsListViewAdapter extends ThumbnailListViewAdapter<MyShowsGroupItemView> {

        public MyShowsListViewAdapter(IThumbnailList<Group> backingCollection, SelectableThumbController thumbController) {
            super(backingCollection, new IViewFactory<MyShowsGroupItemView>() {
                @Override
                public MyShowsGroupItemView createView() {
                    return new MyShowsGroupItemView(GroupListFragment.this.getImageLoader(), GroupListFragment.this.getBaseActivity());
                }

                @Override
                public void updateView(MyShowsGroupItemView view, Group item, int position) {
                    view.updateView(item, position);
                }
            }, thumbController);
        }
    }

    /**
     * Same as MyShowsListViewAdapter, but with GroupListItemView rows for hosts other than
     * MyShows.
     */
    private class StandardListViewAdapter extends ThumbnailListViewAdapter<GroupListItemView> {

        public StandardListViewAdapter(IThumbnailList<Group> backingCollection, SelectableThumbController thumbController) {
            super(backingCollection, new IViewFactory<GroupListItemView>() {
                @Override
                public GroupListItemView createView() {
                    return new GroupListItemView(GroupListFragment.this.getImageLoader(), GroupListFragment.this.getBaseActivity());
                }

                @Override
                public void updateView(GroupListItemView view, Group item, int position) {
                    view.updateView(item, position);
                }
            }, thumbController);
        }
    }

    /**
     * Read-only view of the group list for the adapter; setList lets the fragment swap the
     * underlying list without rebuilding the adapter.
     */
    private class ThumbnailListFacade implements ThumbnailListViewAdapter.IThumbnailList<Group> {

        private List<Group> mBackingCollection;

        public ThumbnailListFacade(List<Group> thumbnails) {
            this.mBackingCollection = thumbnails;
        }

        public void setList(List<Group> thumbnails) {
            this.mBackingCollection = thumbnails;
        }

        @Override
        public boolean isEmpty() {
            return this.mBackingCollection.isEmpty();
        }

        @Override
        public Group get(int index) {
            return this.mBackingCollection.get(index);
        }

        @Override
        public int size() {
            return this.mBackingCollection.size();
        }
    }

}
