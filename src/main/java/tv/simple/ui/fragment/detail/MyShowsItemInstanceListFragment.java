/*
 * Turns the instance list into the My Shows view, where items are fetched page by page through
 * GroupWorker with a GroupItemFilter instead of coming from the stored detail. onCreateView sets a
 * MyShowsItemInstancesView as the root, starts the first fetch, and attaches this fragment as the
 * scroll listener once that fetch resolves. From then on, onScroll requests more page sets
 * whenever fewer than 15 rows remain below the visible ones. mIsLoadingItems keeps only one
 * request running at a time, and mPageSetCount lets a failed request rebuild the filter at the
 * last page set that loaded. Pruning of expired items is turned off.
 */
package tv.simple.ui.fragment.detail;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.caldavex.helpers.activity.ActivityHelpers;
import com.caldavex.helpers.activity.Base;

import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.impl.DeferredObject;

import tv.simple.R;
import tv.simple.adapter.FlattenedItemListAdapter;
import tv.simple.adapter.MyShowsFlattenedItemListAdapter;
import tv.simple.model.FlattenedItemList;
import tv.simple.model.GroupDetail;
import tv.simple.model.Item;
import tv.simple.model.MyShowsItem;
import tv.simple.ui.activity.Detail;
import tv.simple.ui.activity.SimpleTvActivity;
import tv.simple.ui.view.dynamic.ItemInstanceView;
import tv.simple.ui.view.dynamic.ItemInstanceViewFactory;
import tv.simple.ui.view.dynamic.MyShowsItemInstanceView;
import tv.simple.ui.view.dynamic.MyShowsItemInstancesView;
import tv.simple.worker.GroupWorker;
import tv.simple.worker.RecordWorker;
import tv.simple.worker.filter.GroupItemFilter;

public class MyShowsItemInstanceListFragment extends ItemInstanceListFragment<MyShowsItem> implements AbsListView.OnScrollListener {

    private final int LIST_VIEW_ID = R.id.instance_list_view;

    private GroupItemFilter mFilter;
    /**
     * Set at the start of the first fetch and of each loadMoreItems call, and cleared when that
     * request finishes; the only place it is cleared without a result is the fail callback of
     * loadMoreItems.
     */
    private boolean mIsLoadingItems = false;
    /**
     * Counts the page sets appended after the first one; the fail callback replays this many
     * increments onto a new filter.
     */
    private int mPageSetCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Stops the base class from building the adapter out of the stored detail, because the
        // items come from the fetch below.
        mLoadDataImmediately = false;

        MyShowsItemInstancesView mMyShows = new MyShowsItemInstancesView();
        DeferredObject<List<MyShowsItem>, Void, Void> deferred = new DeferredObject<>();
        mMyShows.updateView(deferred.promise());

        getMyShowsInstanceList(deferred);

        // Registered after the fetch has started. The callback runs inside deferred.resolve, which
        // comes before loadDetailsIntoAdapter in onDone, so the scroll listener is attached before
        // the adapter.
        deferred.done(new DoneCallback<List<MyShowsItem>>() {
            @Override
            public void onDone(List<MyShowsItem> items) {
                setupPaging();
            }
        });

        // Assigned before the super call so the base class keeps this view instead of inflating
        // its own layout.
        mRootView = mMyShows;

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void getMyShowsInstanceList(final DeferredObject<List<MyShowsItem>, Void, Void> deferred)
    {
        String groupId = getGroupId();
        mFilter = new GroupItemFilter(groupId);
        mPageSetCount = 0;
        mIsLoadingItems = true;

        new GroupWorker((Base) getActivity())
                .getMyShowsInstances(groupId, mFilter)
                .done(new DoneCallback<List<MyShowsItem>>() {
                    @Override
                    public void onDone(List<MyShowsItem> result) {
                        deferred.resolve(result);

                        // When the first result holds fewer entries than
                        // mFilter.getLastPageNumber(), the filter is invalidated, so loadMoreItems
                        // returns at once from then on.
                        if (result.size() < mFilter.getLastPageNumber()) {
                            mFilter.invalidate();
                        }

                        loadDetailsIntoAdapter(LIST_VIEW_ID, result);
                        mIsLoadingItems = false;
                    }
                });
    }

    private String getGroupId()
    {
        GroupDetail detail = ((Detail) ActivityHelpers.getActivity(this)).getStoredData();
        // Returns an empty id when the activity has no stored detail.
        return detail == null ? "" : detail.ID;
    }

    private void setupPaging()
    {
        ItemInstanceListFragment.ListViewFacade facade = new ListViewFacadeFactory().get(LIST_VIEW_ID);
        facade.setOnScrollListener(this);
    }

    @Override
    protected FlattenedItemListAdapter createListAdapter(List<? extends Item> items)
    {
        // Casts the items to List<MyShowsItem> without a check; this class only passes the
        // MyShowsItem lists returned by GroupWorker.
        return new MyShowsFlattenedItemListAdapter(
                (Base) ActivityHelpers.getActivity(this),
                R.layout.view_item_instance,
                (List<MyShowsItem>) items,
                new ItemInstanceViewFactory() {
                    @Override
                    public ItemInstanceView createView(List<Pair<Integer, View.OnClickListener>> mClickListeners, int mGeneration) {
                        return new MyShowsItemInstanceView(R.layout.view_item_instance, mClickListeners, mGeneration);
                    }
                },
                new RecordWorker((SimpleTvActivity) getActivity(), this),
                getItemCloner()
        );
    }

    @Override
    protected FlattenedItemList.ItemCloner<MyShowsItem> getItemCloner()
    {
        return new FlattenedItemList.ItemCloner<MyShowsItem>() {
            @Override
            public MyShowsItem clone(MyShowsItem item) {
                return new MyShowsItem(item);
            }
        };
    }

    /**
     * Without this step, neither onResume nor RefreshService progress removes rows from the My
     * Shows list.
     */
    @Override
    protected void unshiftExpiredItems() {
        //noop
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState)
    {
        //noop
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        //If we're less than 15 items from the bottom of the list, get the next "page" of items
        int remainingItemsCount = totalItemCount - (firstVisibleItem + visibleItemCount);
        final int PREFETCH_COUNT = 15;
        if (remainingItemsCount < PREFETCH_COUNT) {
            loadMoreItems();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void loadMoreItems()
    {
        // The filter is advanced to the next page set before the request, so a failure has to roll
        // it back.
        if (mIsLoadingItems || !mFilter.isValid()) return;

        mIsLoadingItems = true;
        mFilter.incrementPageSet();

        new GroupWorker(getBaseActivity())
            .getMyShowsInstances(getGroupId(), mFilter)
            .done(new DoneCallback<List<MyShowsItem>>() {
                @Override
                public void onDone(List<MyShowsItem> result) {
                    mPageSetCount++;
                    mAdapter.addAll(result);

                    // Unlike the first load, this compares the adapter's total count across all
                    // pages, not just this result, with getLastPageNumber.
                    if (mAdapter.getCount() < mFilter.getLastPageNumber()) {
                        mFilter.invalidate();
                    }

                    mIsLoadingItems = false;
                }
            })
            .fail(new FailCallback() {
                @Override
                public void onFail(Object reason) {
                    // Restore the page set to the last one that loaded
                    mFilter = new GroupItemFilter(getGroupId());
                    // Rebuilding from scratch and replaying mPageSetCount increments undoes the
                    // increment made for the failed request. For example, after two successful
                    // extra page sets, the new filter is advanced twice again.
                    for (int i = 0; i < mPageSetCount; i++) {
                        mFilter.incrementPageSet();
                    }
                    mIsLoadingItems = false;
                }
            });
    }
}
