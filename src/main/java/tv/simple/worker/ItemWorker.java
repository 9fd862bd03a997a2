/*
 * Resolves the full Item behind one ItemInstance of a Group, using an optional cache keyed by
 * instance ID. getItemForInfo checks the cache first. On a miss, it asks GroupWorker for the
 * group's items in a time range around the instance's DateTime. It then picks the item containing
 * that instance and caches it. A missing group or instance, an invalid ID or time, or no matching
 * item all end in a rejected promise.
 */
package tv.simple.worker;

import com.caldavex.helpers.activity.Base;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;

import tv.simple.mixins.activities.ApiCall;
import tv.simple.model.Group;
import tv.simple.model.Item;
import tv.simple.model.ItemInstance;
import tv.simple.worker.filter.GroupItemFilter;

public class ItemWorker {

    protected final Base mActivity;
    /**
     * May be null, which turns off caching: every lookup misses and nothing is stored.
     */
    private final ItemCache mItemCache;

    public ItemWorker(Base activity, ItemCache itemCache) {
        mActivity = activity;
        mItemCache = itemCache;
    }

    public Promise<Item, Void, Void> getItemForInfo(final Group g, final ItemInstance item) {
        // Both arguments are required; otherwise the returned promise is already rejected.
        if (g != null && item != null) {
            DefaultDeferredManager dm = new DefaultDeferredManager();
            Promise<Item, Void, Void> promise =
                    dm.when(
                            fetchItem(g.ID, item.ID, item.DateTime)
                    );

            return promise.then(new DonePipe<Item, Item, Void, Void>() {
                    @Override
                    public Deferred<Item, Void, Void> pipeDone(Item item_) {
                        DeferredObject<Item, Void, Void> deferred = new DeferredObject<Item, Void, Void>();
                        // Stored under the instance ID from the argument. This path never caches
                        // null.
                        if(item_!=null)putItemInCache(item.ID, item_);
                        if(item_!=null) {
                            deferred.resolve(item_);
                        } else {
                            // A null result, for example when no item contains the instance,
                            // becomes a rejection.
                            deferred.reject(null);
                        }
                        return deferred;
                    }
                });

        } else {
            return new DeferredObject().reject(null).promise();
        }
    }

    public Item getItemFromCache(String instanceID) {
        return mItemCache != null ? mItemCache.getItemFromCache(instanceID) : null;
    }

    private Promise<Item, Void, Void> fetchItem(String groupID, final String instanceID, Date time) {
        final DeferredObject<Item, Void, Void> deferred = new DeferredObject<Item, Void, Void>();
        // A cache hit resolves synchronously, before the promise is returned.
        if (itemInCache(instanceID)) {
            Item item = getItemFromCache(instanceID);
            deferred.resolve(item);
        } else {
            fetchGroupItemAtTime(groupID, instanceID, time, deferred);
        }
        return deferred.promise();
    }

    private void fetchGroupItemAtTime(String groupID,
                                      final String instanceID,
                                      Date time,
                                      final DeferredObject<Item, Void, Void> deferred) {
        // A null or empty ID, or a null time, rejects at once without any request.
        if(groupID == null || "".equals(groupID)
                || instanceID == null || "".equals(instanceID)
                || time==null) {
            deferred.reject(null);
            return;
        }
        GroupItemFilter gif = new GroupItemFilter(groupID);
        // Limits the query to a range starting at the instance's time, with span 1.
        gif.setTRange(time, 1);
        GroupWorker worker = new GroupWorker(mActivity);
        // Each fetch uses a new GroupWorker with the spinner turned off.
        worker.setShowSpinner(false).getInstances(groupID, gif).done(new DoneCallback<List<Item>>() {
            @Override
            public void onDone(List<Item> result) {
                // May resolve with null when nothing matches; getItemForInfo turns that into a
                // rejection.
                deferred.resolve(getMatchingItem(result, instanceID));
            }
        }).fail(new FailCallback<ApiCall.Error>() {
            @Override
            public void onFail(ApiCall.Error result) {
                deferred.reject(null);
            }
        });
    }

    /**
     * Returns the first item, in list order, that has any instance with this ID. Calling equals on
     * instanceID means instances with a null ID cannot throw here.
     */
    private static Item getMatchingItem(List<Item> result, String instanceID) {
        for (Item i : result) {
            for (ItemInstance ii : i.Instances) {
                if (instanceID.equals(ii.ID)) {
                    return i;
                }
            }
        }
        return null;
    }

    private boolean itemInCache(String instanceID) {
        return mItemCache != null && mItemCache.itemInCache(instanceID);
    }

    /**
     * A plain map from instance ID to Item. Passing one instance to several ItemWorkers lets them
     * share cached results.
     */
    public static class ItemCache {

        private final HashMap<String, Item> mItemCache = new HashMap<String, Item>();

        public boolean itemInCache(String instanceID) {
            // Uses containsKey, so a key stored with a null value still counts as cached.
            return mItemCache.containsKey(instanceID);
        }

        public Item getItemFromCache(String instanceID) {
            return mItemCache.get(instanceID);
        }

        public void putItemInCache(String instanceID, Item item) {
            mItemCache.put(instanceID, item);
        }
    }

    private void putItemInCache(String instanceId, Item item) {
        if (mItemCache != null) {
            mItemCache.putItemInCache(instanceId, item);
        }

    }

}
