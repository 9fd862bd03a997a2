/*
 * Keeps the groups to show in mThumbData and passes changes to a CategoryGridAdapterWThumbs. That
 * adapter exists only after customizeView has run while the grid view exists. Before that, data
 * calls only update the list, and the adapter is later built from it. Selection lives in a
 * SelectableThumbController, which is rebuilt on attach with the earlier mode and ids. The
 * fragment is the grid's own scroll listener and passes each event on to the registered listeners.
 * The remembered scroll position is applied again whenever the adapter is set.
 */
package tv.simple.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.listener.IListener;

import java.util.ArrayList;
import java.util.List;

import tv.simple.R;
import tv.simple.adapter.CategoryGridAdapterWThumbs;
import tv.simple.model.Group;
import tv.simple.model.GroupState;
import tv.simple.ui.fragment.focus.SelectableThumbController;
import tv.simple.worker.FocusWorker;

/**
 * The grid of show thumbnails
 */
public class ThumbGridFragment extends BaseFragment implements IThumbGridFragment<Group, List<Group>>,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * Called once the view exists. It is null when the fragment comes from the no-argument
     * constructor.
     */
    private final IListener<Void> mOnCreatedListener;
    /**
     * The fragment's own list. setThumbData and appendThumbData copy elements into it and never
     * keep the caller's list.
     */
    private final List<Group> mThumbData = new ArrayList<Group>();
    /**
     * registerGridOnScrollListener rejects duplicates by equals, so each listener gets each event
     * once.
     */
    private final ArrayList<AbsListView.OnScrollListener> mOnScrollListeners = new ArrayList<AbsListView.OnScrollListener>();
    private CategoryGridAdapterWThumbs mAdapter;
    /**
     * The last position asked for. It is applied at once if the grid exists, and again when
     * customizeView sets the adapter.
     */
    private int mScrollPosition;

    // holds the selection until the fragment is attached, then is replaced by one bound to the activity
    private SelectableThumbController mSelectableThumbController = new SelectableThumbController(null);

    public ThumbGridFragment() {
        // Android recreates fragments through the no-argument constructor, so a recreated fragment
        // has no created listener.
        this(null);
    }

    public ThumbGridFragment(IListener<Void> onCreatedListener) {
        super();
        mOnCreatedListener = onCreatedListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        SelectableThumbController controller = new SelectableThumbController((Base) activity);
        // Carries over the mode and ids chosen before attach, so selection calls made earlier are
        // not lost.
        controller.setIsInSelectionMode(mSelectableThumbController.getIsInSelectionMode());
        controller.setSelectedThumbnailIds(mSelectableThumbController.getSelectedThumbnailIds());
        mSelectableThumbController = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_thumb_grid, container, false);
        ((GridView) mRootView).setNumColumns(FocusWorker.getScreenProperties().getNumberOfColumns());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mOnCreatedListener != null) {
            // The listener's type is Void, so null is the only value it can get.
            mOnCreatedListener.onComplete(null);
        }
    }

    @Override
    public IThumbGridFragment customizeView() {
        GridView gridView = getGridView();
        // The adapter is built only when none exists yet or the grid has none, for example for a
        // newly inflated grid. Otherwise the call only returns this.
        if (gridView != null && (mAdapter == null || gridView.getAdapter() == null)) {
            mAdapter = new CategoryGridAdapterWThumbs(gridView, mThumbData, getActivity());
            mAdapter.setSelectableThumbController(mSelectableThumbController);
            mAdapter.showSelectControls(mSelectableThumbController.getIsInSelectionMode());
            // the adapter made itself the scroll listener: pass the events on to the registered listeners instead
            gridView.setOnScrollListener(this);
            gridView.setOnItemClickListener(this);
            gridView.setAdapter(mAdapter);
            // Brings back the saved position now that the grid has rows to select.
            gridView.setSelection(mScrollPosition);
        }
        return this;
    }

    @Override
    public IThumbGridFragment setThumbData(List<Group> data) {
        // Replaces the contents while keeping the same list object.
        mThumbData.clear();
        mThumbData.addAll(data);
        updateAdapter();
        return this;
    }

    @Override
    public IThumbGridFragment appendThumbData(List<Group> data) {
        mThumbData.addAll(data);
        updateAdapter();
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
    public IThumbGridFragment makeSelectable(boolean selectable) {
        mSelectableThumbController.setIsInSelectionMode(selectable);
        if (mAdapter != null) {
            mAdapter.showSelectControls(selectable);
        }
        return this;
    }

    @Override
    public List<String> getSelectedThumbnailIds() {
        return mSelectableThumbController.getSelectedThumbnailIds();
    }

    @Override
    public IThumbGridFragment removeThumbs(List<String> selectedIds) {
        // Walks backwards so a removal does not shift entries not yet checked. For ids [a, b, b],
        // removing b: i=2 removes, i=1 removes, and [a] is left.
        for (int i = mThumbData.size() - 1; i >= 0; i--) {
            if (selectedIds.contains(mThumbData.get(i).ID)) {
                mThumbData.remove(i);
            }
        }
        mSelectableThumbController.clear();
        updateAdapter();
        return this;
    }

    @Override
    public IThumbGridFragment onGroupStateChanged(String groupID, GroupState state) {
        for (Group group : mThumbData) {
            // Skips null groups and null ids. Only the first match is updated, and setState stores
            // the state under the current media server id.
            if (group != null && group.ID != null && group.ID.equals(groupID)) {
                group.setState(state);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
        return this;
    }

    @Override
    public IThumbGridFragment removeFirstSegment() {
        // No-op for the grid
        return this;
    }

    @Override
    public IThumbGridFragment setSelectedThumbnails(ArrayList<String> selectedThumbnailIds) {
        if (selectedThumbnailIds != null) {
            mSelectableThumbController.setSelectedThumbnailIds(selectedThumbnailIds);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        return this;
    }

    @Override
    public IThumbGridFragment setScrollPosition(int selection, Integer pixelOffsetFromTop) {
        mScrollPosition = selection;
        // Before the view exists only the position is kept, and customizeView applies it later.
        if (getGridView() != null) {
            getGridView().setSelection(selection);
        }
        return this;
    }

    @Override
    public void onMediaServerChanged(String itemId) {
    }

    @Override
    public IThumbGridFragment addDataSetChangedListener(IListener<Integer> listener) {
        // No-op for the grid
        return this;
    }

    @Override
    public int getRemainingThumbnailCountThreshold() {
        return 20;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Every item click goes to the selection controller with the clicked view.
        mSelectableThumbController.onClick(view);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Hands each event to every registered listener, in the order they were registered.
        for (AbsListView.OnScrollListener listener : mOnScrollListeners) {
            listener.onScrollStateChanged(absListView, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        for (AbsListView.OnScrollListener listener : mOnScrollListeners) {
            listener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private GridView getGridView() {
        // Returns null while there is no view cache, so callers check before using it.
        return getViewCache() == null ? null : (GridView) getViewCache().getView(R.id.thumb_grid);
    }

    private void updateAdapter() {
        // Before the adapter exists, changes stay only in mThumbData. They reach the grid when
        // customizeView builds the adapter from that list.
        if (mAdapter != null) {
            mAdapter.setThumbnails(mThumbData);
        }
    }
}
