/*
 * Shows the instances of a group's items in a list, using the group detail the hosting Detail
 * activity keeps. A FlattenedItemListAdapter holds the rows, and a facade lets the same code drive
 * either a ListView or a LinearAdapterView. On resume, items that have already ended are dropped
 * from the head of the list. A bound RefreshService repeats that check each time it reports
 * progress, and local broadcasts and event bus messages about recording changes refetch the
 * instances from the server. The host reads and changes row selection through the public selection
 * methods.
 */
package tv.simple.ui.fragment.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.caldavex.helpers.activity.ActivityHelpers;
import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.activity.LoadingSpinner;
import com.caldavex.helpers.events.EventBus;
import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.view.ViewHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.jdeferred.DoneCallback;

import tv.simple.R;
import tv.simple.RefreshService;
import tv.simple.adapter.FlattenedItemListAdapter;
import tv.simple.config.BUS;
import tv.simple.config.Constants;
import tv.simple.model.FlattenedItemList;
import tv.simple.model.GroupDetail;
import tv.simple.model.ImageList;
import tv.simple.model.InstanceState;
import tv.simple.model.Item;
import tv.simple.model.ItemInstance;
import tv.simple.ui.activity.Detail;
import tv.simple.ui.activity.SimpleTvActivity;
import tv.simple.ui.fragment.BaseFragment;
import tv.simple.ui.fragment.ResolveConflictReceiverFragment;
import tv.simple.ui.view.LinearAdapterView;
import tv.simple.ui.view.dynamic.ItemInstanceView;
import tv.simple.ui.view.dynamic.ItemInstanceViewFactory;
import tv.simple.worker.DetailWorker;
import tv.simple.worker.GroupWorker;
import tv.simple.worker.RecordWorker;
import tv.simple.worker.SystemWorker;

/**
 * Is a generic list fragment whose Type is the Item subclass held by the adapter; getItemsByState
 * casts adapter entries to Type. It receives data-change callbacks from the detail data controller
 * and relies on the superclass for playback, conflict handling and the view cache.
 */
public class ItemInstanceListFragment<Type extends Item> extends ResolveConflictReceiverFragment<Type> implements DetailDataControllerFragment.IDataStateChangeObserver {

    private static final String TAG = "DETAIL_INSTANCE";

    /**
     * Stays null until loadDetailsIntoAdapter runs, so almost every public method checks it and
     * falls back to an empty result.
     */
    protected FlattenedItemListAdapter mAdapter;
    /**
     * When false, onCreateView skips filling the adapter, and loading is left to a later explicit
     * call to loadDetailsIntoAdapter.
     */
    protected boolean mLoadDataImmediately = true;

    private LoadingSpinner mSpinner;
    /**
     * Created on the first resume and reused on later ones; onPause unbinds it, which depends on
     * onResume having bound it first.
     */
    private RefreshService.ServiceConnection mServiceConnection;

    private Base mContext;
    private DetailWorker mDetailWorker;
    private SystemWorker mSystemWorker;
    /**
     * Source of the group ID used for refetching and of the title and images used for playback.
     */
    private GroupDetail mGroupDetail;
    private String mServer;

    /**
     * Hides the differences between the two list widget types, so that adapter setup and row
     * lookup do not need to know which one the layout contains.
     */
    protected abstract class ListViewFacade<T>
    {
        protected final T mView;

        public ListViewFacade(T view)
        {
            mView = view;
        }

        public abstract int getFirstVisiblePosition();
        public abstract int getChildCount();
        public abstract View getChildAt(int i);
        public abstract void setOnScrollListener(AbsListView.OnScrollListener listener);
        public abstract void setAdapter(ListAdapter adapter);
    }

    protected class ListViewFacadeFactory
    {
        /**
         * Tries a ListView cast first and a LinearAdapterView cast second; if the view is neither,
         * the second ClassCastException is printed and null is returned.
         */
        public ListViewFacade get(int listViewId)
        {
            ListViewFacade facade = null;

            View genericListView = getViewCache().getView(listViewId);

            try {
                facade = createListViewFacade((ListView) genericListView);
            } catch (ClassCastException e) {
                try {
                    facade = createLinearAdapterViewFacade((LinearAdapterView) genericListView);
                } catch (ClassCastException innerEx) {
                    innerEx.printStackTrace();
                }
            }

            return facade;
        }

        private ListViewFacade createLinearAdapterViewFacade(LinearAdapterView genericListView) throws ClassCastException
        {
            return new ListViewFacade<LinearAdapterView>(genericListView) {
                @Override
                public void setAdapter(ListAdapter adapter) {
                    mView.setAdapter(adapter);
                }

                @Override
                public int getFirstVisiblePosition() {
                    // Reports 0, so the position check in getListItemAtPosition passes for any
                    // non-negative position and all children are searched by their tag.
                    return 0;
                }

                @Override
                public int getChildCount() {
                    return mView.getChildCount();
                }

                @Override
                public View getChildAt(int i) {
                    return mView.getChildAt(i);
                }

                @Override
                public void setOnScrollListener(AbsListView.OnScrollListener listener) {
                    //noop
                }
            };
        }

        private ListViewFacade createListViewFacade(ListView genericListView) throws ClassCastException
        {
            return new ListViewFacade<ListView>(genericListView) {
                @Override
                public void setAdapter(ListAdapter adapter) {
                    mView.setAdapter(adapter);
                }

                @Override
                public int getFirstVisiblePosition() {
                    return mView.getFirstVisiblePosition();
                }

                @Override
                public int getChildCount() {
                    return mView.getChildCount();
                }

                @Override
                public View getChildAt(int i) {
                    return mView.getChildAt(i);
                }

                @Override
                public void setOnScrollListener(AbsListView.OnScrollListener listener) {
                    mView.setOnScrollListener(listener);
                }
            };
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Workers and the context are rebuilt on every view creation, because the activity can
        // change across view recreation.
        mContext = (Base) getActivity();
        mDetailWorker = new DetailWorker(mContext);

        // The root view is inflated at most once per fragment instance; a recreated view hierarchy
        // reuses the earlier one.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_item_instance_list, container, false);
        }

        mGroupDetail = getStoredDetail();
        // Both a stored detail and the immediate-load flag are needed; otherwise the list is left
        // without an adapter.
        if (mLoadDataImmediately && mGroupDetail != null) {
            loadDetailsIntoAdapter(R.id.instance_list_view, mGroupDetail.Items);
            updateNoGroupsFoundMessageVisibility();
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private GroupDetail getStoredDetail()
    {
        return ((Detail) ActivityHelpers.getActivity(this)).getStoredData();
    }

    protected void updateNoGroupsFoundMessageVisibility()
    {
        // Exactly one of the two views is shown: with zero rows the empty message is visible and
        // the list is gone, and with one or more rows it is the reverse.
        boolean hasItems = getItemCount() > 0;
        if (getViewCache() != null) {
            getViewCache().getView(R.id.no_results_found).setVisibility(!hasItems ? View.VISIBLE : View.GONE);
            getViewCache().getView(R.id.instance_list_view).setVisibility(!hasItems ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public BaseFragment setEventBus(EventBus eventBus) {
        super.setEventBus(eventBus);
        // Both series recording events go to the same kind of subscriber, which refetches the
        // instances.
        getEventBus().addVoidSubscriber(BUS.SERIES_RECORDING_SET_UP.code(), new SeriesRecordingSubscriber());
        getEventBus().addVoidSubscriber(BUS.SERIES_RECORDING_REMOVED.code(), new SeriesRecordingSubscriber());
        return this;
    }

    @Override
    public void onDataSetChanged()
    {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Expired items are removed straight away, before the service is bound, so the list is
        // already up to date on return instead of waiting for the first service progress.
        unshiftExpiredItems();
        setupHalfHourRefresh();
        setupSubscriptions();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbinds the connection bound in onResume and drops the broadcast receivers, so no
        // refresh reaches the fragment while it is paused.
        mServiceConnection.unbind(mContext);
        unbindSubscriptions();
    }

    private void setupSubscriptions()
    {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getBaseActivity());
        // The same receiver is registered for three actions, each of which triggers a full refetch
        // of instances.
        manager.registerReceiver(mRefreshInstancesReceiver, new IntentFilter("INSTANCE_FAILED_TO_RECORD"));
        manager.registerReceiver(mRefreshInstancesReceiver, new IntentFilter("INSTANCE_FAILED_TO_DELETE"));
        manager.registerReceiver(mRefreshInstancesReceiver, new IntentFilter("INSTANCE_RECORD_TIMED_OUT"));
    }

    private BroadcastReceiver mRefreshInstancesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshInstances();
        }
    };

    private void unbindSubscriptions()
    {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getBaseActivity());
        // A single unregister call removes the receiver from all three filters it was registered
        // with.
        manager.unregisterReceiver(mRefreshInstancesReceiver);
    }

    private void setupHalfHourRefresh()
    {
        if (mServiceConnection == null) {
            // Each progress callback from the service runs the expiry check again, so a list left
            // open keeps dropping finished airings.
            mServiceConnection = new RefreshService.ServiceConnection() {
                @Override
                public void onProgress() {
                    unshiftExpiredItems();
                }
            };
        }

        mContext.bindService(new Intent(mContext, RefreshService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    protected void unshiftExpiredItems()
    {
        // Only leading items are removed. For example, at 11:00 with items ending at 10:00, 10:30
        // and 12:00, the first two are removed and the loop stops at the third. An expired item
        // placed after a current one stays in the list.
        if (mAdapter != null && mAdapter.getCount() > 0) {
            while (firstItemIsInThePast()) {
                mAdapter.remove(mAdapter.getItem(0));
            }
        }
    }

    private boolean firstItemIsInThePast()
    {
        boolean isInPast = false;

        if (mAdapter != null && mAdapter.getCount() > 0) {
            Item item = (Item) mAdapter.getItem(0);
            // An item with no instances counts as not expired, which also ends the loop in
            // unshiftExpiredItems.
            if (item == null || item.Instances == null || item.Instances.size() <= 0) return false;

            ItemInstance instance = item.Instances.get(0);
            if (instance == null) return false;

            // The end time is the start plus the duration in seconds. For example, a start of
            // 20:00 with a Duration of 1800 ends at 20:30, which is in the past from 20:31 on.
            Calendar itemEnd = Calendar.getInstance();
            itemEnd.setTime(instance.DateTime);
            itemEnd.add(Calendar.SECOND, (int) instance.Duration);
            isInPast = itemEnd.before(Calendar.getInstance());
        }

        return isInPast;
    }

    /**
     * Gives the adapter a copy function; subclasses can override it to produce copies of their own
     * Item subtype.
     */
    protected FlattenedItemList.ItemCloner<? extends Item> getItemCloner()
    {
        return new FlattenedItemList.ItemCloner<Item>() {
            @Override
            public Item clone(Item item) {
                return new Item(item);
            }
        };
    }

    protected FlattenedItemListAdapter createListAdapter(List<? extends Item> items)
    {
        // Each row is built through ItemInstanceViewFactory, and the RecordWorker receives this
        // fragment for its record callbacks.
        return new FlattenedItemListAdapter(
                (Base) ActivityHelpers.getActivity(this),
                R.layout.view_item_instance,
                items,
                new ItemInstanceViewFactory() {
                    @Override
                    public ItemInstanceView createView(List<Pair<Integer, View.OnClickListener>> mClickListeners, int mGeneration) {
                        return new ItemInstanceView(R.layout.view_item_instance, mClickListeners, mGeneration);
                    }
                },
                new RecordWorker((SimpleTvActivity) getActivity(), this),
                getItemCloner()
        );
    }

    protected void loadDetailsIntoAdapter(int listViewId, List<? extends Item> items)
    {
        // Replaces any earlier adapter. The click handlers are keyed by the child view ID inside
        // each row, so one handler serves every row.
        mAdapter = createListAdapter(items)
                .setClickHandler(R.id.play_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPlayButtonClick(v);
                    }
                })
                .setClickHandler(R.id.select_box, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelectBoxClick(v);
                    }
                });

        // The adapter is attached through the facade, so it works with either list widget type in
        // the layout.
        new ListViewFacadeFactory().get(listViewId)
                .setAdapter(
                    mAdapter
                );
    }

    public void onPlayButtonClick(View v)
    {
        // The play button carries the ItemInstance to play as a view tag, which is looked up from
        // inside the clicked row view.
        ItemInstance instance = (ItemInstance) ViewHelpers.getTag(v.findViewById(R.id.play_button), R.id.PLAY_ICON_ITEM_INSTANCE);
        play(instance);
    }

    public void onSelectBoxClick(View v)
    {
        // The select box carries its instance ID as a tag; without an ID or an adapter, the click
        // does nothing.
        String instanceId = (String) ViewHelpers.getTag(v, R.id.INSTANCE_ID);
        if (instanceId != null && mAdapter != null) {
            mAdapter.toggleSelection(instanceId);
        }
    }

    /**
     * Fetches the group's instances asynchronously and replaces the adapter items when the fetch
     * completes. If there is no adapter by then, the result is discarded.
     */
    private void refreshInstances()
    {
        if (mGroupDetail == null) return;
        new GroupWorker(getBaseActivity())
            .getInstances(mGroupDetail.ID, null)
            .done(new DoneCallback<List<Item>>() {
                @Override
                public void onDone(List<Item> result) {
                    if (mAdapter != null) mAdapter.setItems(result);
                }
            });
    }

    @Override
    protected ItemInstance getInstanceById(String instanceId) {
        ItemInstance instance = null;
        if (mAdapter != null) {
            // First finds the item that owns the instance ID, then asks that item for the matching
            // instance, so null is returned if either step fails.
            Item item = mAdapter.findItemByInstanceId(instanceId);
            if (item != null) {
                instance = item.getInstanceById(instanceId);
            }
        }
        return instance;
    }

    @Override
    protected Item getItemByInstanceId(String instanceId)
    {
        return mAdapter != null
            ? mAdapter.findItemByInstanceId(instanceId)
            : null;
    }

    @Override
    protected String getTitleForPlayback(String instanceId)
    {
        return mGroupDetail.Title;
    }

    @Override
    protected ImageList getImagesForPlayback(String instanceId)
    {
        return mGroupDetail.Images;
    }

    @Override
    protected void onScheduleRequestMade(String instanceId) {
        // Starts the record button's progress icon only on a row view that can be found. Items not
        // in the adapter give position -1 and are skipped, and rows with no reachable view are
        // left unchanged.
        ItemInstanceView instanceView = null;
        if (mAdapter != null) {
            Item item = mAdapter.findItemByInstanceId(instanceId);
            if (item != null) {
                int position = mAdapter.getPosition(item);
                if (-1 != position) {
                    instanceView = (ItemInstanceView) getListItemAtPosition(position);
                    if (instanceView != null) {
                        instanceView.getRecordButton().startWorkInProgressIcon();
                    }
                }
            }
        }
    }

    @Override
    protected void updateIsWatchedFlag(ItemInstance instance, int playPosition)
    {
        super.updateIsWatchedFlag(instance, playPosition);

        // The superclass has already updated the watched state, so this part only decides whether
        // the list needs redrawing.
        if (mAdapter == null) return;

        Item item = mAdapter.findItemByInstanceId(instance.ID);
        if (item != null) {
            View instanceView = getListItemAtPosition(mAdapter.getPosition(item));
            // The list is only redrawn when the item's row view can be found.
            if (instanceView != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks first in the adapter's own view lookup for the position. If that gives nothing, it
     * scans the widget's current children for one tagged with the same position.
     */
    private View getListItemAtPosition(int position)
    {
        View instanceView = null;
        if (mAdapter != null) {
            instanceView = mAdapter.getViewAtPosition(position);
            if (instanceView == null) {
                ListViewFacade listView = new ListViewFacadeFactory().get(R.id.instance_list_view);

                // We must now walk through the ListView's children to find the View object to update
                int firstVisibleChild = listView.getFirstVisiblePosition();
                // Positions before the first visible one have scrolled off and are not searched.
                // For example, with the first visible position at 5, position 3 gives null, and
                // position 7 is matched against each child's VIEW_POSITION tag.
                if (firstVisibleChild <= position) {
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        View child = listView.getChildAt(i);
                        if (child != null) {
                            Object o = child.getTag(R.id.VIEW_POSITION);
                            if (Integer.valueOf(position).equals(o)) {
                                instanceView = listView.getChildAt(i);
                                break;
                            }

                        }
                    }
                }
            }
        }
        return instanceView;
    }

    public List<ItemInstance> getSelectedInstances()
    {
        return mAdapter == null
            ? new ArrayList<ItemInstance>()
            : mAdapter.getSelectedInstances();
    }

    public void clearSelections()
    {
        if (mAdapter != null) {
            mAdapter.clearSelections();
        }
    }

    public void setSelectable(boolean selectable)
    {
        // Turning selection mode off also drops any current selections, so selections do not carry
        // over into the next selection session.
        if (!selectable) clearSelections();

        if (mAdapter != null) {
            mAdapter.setSelectable(selectable);
        }
    }

    public void removeSelectedInstances()
    {
        if (mAdapter != null) {
            mAdapter.removeSelectedInstances();

            // When every row has been removed, the stored group detail's items are emptied as
            // well, so they match the now-empty list.
            if (getItemCount() == 0) {
                mGroupDetail.Items.clear();
            }
        }

        updateNoGroupsFoundMessageVisibility();
    }

    public int getItemCount() {
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    /**
     * Collects each item that has at least one instance in the given state on the current media
     * server. The contains check keeps out duplicate items, compared with equals.
     */
    public List<Item> getItemsByState(Constants.INSTANCE_STATE state)
    {
        ArrayList<Item> items = new ArrayList<Item>();

        if (mAdapter != null) {
            int itemCount = getItemCount();
            for (int i = 0; i < itemCount; i++) {
                Type item = (Type) mAdapter.getItem(i);
                if (itemHasState(item, state) && !items.contains(item)) {
                    items.add(item);
                }
            }
        }

        return items;
    }

    private boolean itemHasState(Item item, Constants.INSTANCE_STATE state)
    {
        if (item == null || item.Instances == null) return false;
        for (ItemInstance instance : item.Instances) {
            if (instanceHasState(instance, state)) return true;
        }

        return false;
    }

    private boolean instanceHasState(ItemInstance instance, Constants.INSTANCE_STATE state)
    {
        // Only the states recorded for the current media server are checked; if that list is null,
        // the instance is treated as not having the state.
        List<InstanceState> states = instance.getInstanceStates(SystemWorker.getCurrentMediaServerId());
        if (states != null) {
            for (InstanceState instanceState : states) {
                if (state.equals(instanceState.State)) return true;
            }
        }
        return false;
    }

    /**
     * Does nothing if no adapter has been created yet, so items given before loading are not kept.
     */
    public void setItems(List<Item> result)
    {
        Log.d(TAG, "Setting items");
        if (mAdapter != null) {
            mAdapter.setItems(result);
        }
    }

    public String getCurrentlyRecordingInstanceId()
    {
        return mAdapter == null
            ? ""
            : mAdapter.getCurrentlyRecordingInstanceId();
    }

    /**
     * Ignores the event payload and always refetches the group's instances.
     */
    private class SeriesRecordingSubscriber implements EventBus.ChannelSubscriber<Void> {
        @Override
        public void receive(Void data)
        {
            refreshInstances();
        }
    }
}
