/*
 * Loads group details, group item instances and the groups now recording, and returns each result
 * as a jdeferred Promise. All requests go through ApiCall, using the worker's mShowSpinner flag.
 * Item lists go through one shared private pipeline. A FilterModifier adjusts the GroupItemFilter,
 * and a ParserFactory picks the JSON adapter. Parsing then runs on an AsyncTask, and the promise
 * resolves on the UI thread. Detail and recording lookups instead parse directly inside the done
 * callback.
 */
package tv.simple.worker;

import android.os.AsyncTask;
import android.util.Pair;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.utility.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONObject;

import tv.simple.api.Request;
import tv.simple.config.Constants;
import tv.simple.mixins.activities.ApiCall;
import tv.simple.model.Group;
import tv.simple.model.GroupDetail;
import tv.simple.model.Item;
import tv.simple.model.MyShowsItem;
import tv.simple.model.adapter.toModel.GroupDetailAdapter;
import tv.simple.model.adapter.toModel.GroupListAdapter;
import tv.simple.model.adapter.toModel.ItemListAdapter;
import tv.simple.model.adapter.toModel.JsonToModelAdapter;
import tv.simple.model.adapter.toModel.MyShowsItemListAdapter;
import tv.simple.worker.filter.GroupFilter;
import tv.simple.worker.filter.GroupItemFilter;

public class GroupWorker {

    private static final String TAG = "SIMPLETV-WORKER-GROUP";
    /**
     * Passed to every ApiCall this worker makes; it defaults to true and is changed through
     * setShowSpinner.
     */
    private boolean mShowSpinner = true;
    /**
     * Hook that lets each public item query adjust the filter after a null filter has been
     * replaced and before its params are read.
     */
    private interface FilterModifier {
        public GroupItemFilter modify(GroupItemFilter filter);
    }
    private final Base mBase;

    public GroupWorker(Base base) {
        mBase = base;
    }

    public Promise<GroupDetail, ApiCall.Error, Void> getDetail(final String groupID) {
        Log.d(TAG, "getDetail");
        final DeferredObject<GroupDetail, ApiCall.Error, Void> deferred = new DeferredObject<GroupDetail, ApiCall.Error, Void>();
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("GroupID", groupID));
        new ApiCall(Request.Methods.GET_GROUP_DETAIL, params, mBase).make(mShowSpinner).done(new DoneCallback<JSONObject>() {
            @Override
            public void onDone(JSONObject jsonObject) {
                // Parsed directly in the callback, not on a background task.
                deferred.resolve(new GroupDetailAdapter(jsonObject).fromJSON());
            }
        }).fail(new FailCallback<ApiCall.Error>() {
            @Override
            public void onFail(ApiCall.Error rejection) {
                deferred.reject(rejection);
            }
        });
        return deferred.promise();
    }

    /**
     * The returned promise is discarded, so this overload only triggers the request.
     */
    public <ActivityType> void getInstances(String groupID) {
        getInstances(groupID, null);
    }

    public Promise<List<Item>, ApiCall.Error, Void> getInstances(String groupID, GroupItemFilter filter) {
        return getInstances(groupID, filter, new ParserFactory<Item>() {
            @Override
            public JsonToModelAdapter<List<Item>> getInstance(JSONObject json) {
                return new ItemListAdapter(json);
            }
        } , PASS_THROUGH_FILTER_MODIFIER);
    }

    public Promise<List<MyShowsItem>, ApiCall.Error, Void> getMyShowsInstances(String groupID, GroupItemFilter filter) {
        return getInstances(groupID, filter, new ParserFactory<MyShowsItem>() {
            @Override
            public JsonToModelAdapter<List<MyShowsItem>> getInstance(JSONObject json) {
                return new MyShowsItemListAdapter(json);
            }
        }, new FilterModifier() {
            @Override
            public GroupItemFilter modify(GroupItemFilter filter) {
                // Mutates the filter in place: library state on the media server, with pages of
                // 200.
                filter.setComposition(Constants.COMPOSITION.MEDIASERVER)
                      .setState(Constants.INSTANCE_STATE.LIBRARY);
                filter.setPageSize(200);
                return filter;
            }
        });
    }

    /**
     * Builds a fresh adapter per response, so the shared pipeline can produce any Item subtype.
     */
    private interface ParserFactory<ItemType extends Item> {
        public JsonToModelAdapter<List<ItemType>> getInstance(JSONObject json);
    }

    private <Type extends Item> Promise<List<Type>, ApiCall.Error, Void> getInstances(
            String groupID,
            GroupItemFilter filter,
            final ParserFactory<Type> parserFactory,
            FilterModifier filterModifier) {
        final DeferredObject<List<Type>, ApiCall.Error, Void> deferred =
                new DeferredObject<List<Type>, ApiCall.Error, Void>();
        Log.d(TAG, "getInstances");
        // groupID is used only here; a filter passed in must already name its group.
        if(filter == null)filter = new GroupItemFilter(groupID);
        // Runs after the null check, so a modifier is never given a null filter.
        filter = filterModifier.modify(filter);
        new ApiCall(Request.Methods.GET_ITEMS, filter.getParams(), mBase).make(mShowSpinner).done(new DoneCallback<JSONObject>() {
            @Override
            public void onDone(JSONObject jsonObject) {
                parseInstancesResponse(jsonObject, parserFactory, deferred);
            }
        }).fail(new FailCallback<ApiCall.Error>() {
            @Override
            public void onFail(ApiCall.Error result) {
                deferred.reject(result);
            }
        });
        return deferred.promise();
    }

    private <Type extends Item> void parseInstancesResponse(JSONObject json,
                                                            final ParserFactory<Type> parserFactory,
                                                            final DeferredObject<List<Type>, ApiCall.Error, Void> deferred) {
        // fromJSON runs in doInBackground; the deferred is resolved in onPostExecute, on the UI
        // thread.
        new AsyncTask<JSONObject,Void, List<Type>>() {

            @Override
            protected List<Type> doInBackground(JSONObject... json) {
                JsonToModelAdapter<List<Type>> factory = parserFactory.getInstance(json[0]);
                return factory.fromJSON();
            }

            @Override
            protected void onPostExecute(List<Type> itemList) {
                deferred.resolve(itemList);
            }
        }.execute(json);
    }

    /**
     * Field initializers run at construction, so this is set before any method uses it, even
     * though it is declared after them.
     */
    private FilterModifier PASS_THROUGH_FILTER_MODIFIER = new FilterModifier() {
        @Override
        public GroupItemFilter modify(GroupItemFilter filter) {
            return filter;
        }
    };

    public Promise<List<Group>, Void, Void> getGroupsCurrentlyInRecord() {
        final DeferredObject<List<Group>, Void, Void> deferred = new DeferredObject<List<Group>, Void, Void>();
        GroupFilter groupFilter = new GroupFilter();
        groupFilter.setComposition(Constants.COMPOSITION.MEDIASERVER.toString());
        groupFilter.setState(Constants.INSTANCE_STATE.IN_RECORD.toString());
        // Asks for groups in record within a range starting now with span 1. The category is
        // explicitly cleared.
        groupFilter.setTRange(new Date(), 1);
        groupFilter.setCategoryId(null);
        new ApiCall(Request.Methods.GET_GROUPS, groupFilter.getParams(), mBase).make(mShowSpinner).done(new DoneCallback<JSONObject>() {
            @Override
            public void onDone(JSONObject jsonObject) {
                deferred.resolve(new GroupListAdapter(jsonObject).fromJSON());
            }
        }).fail(new FailCallback<ApiCall.Error>() {
            @Override
            public void onFail(ApiCall.Error jsonObject) {
                // The error detail is dropped; the promise's fail type is Void, so it rejects with
                // null.
                deferred.reject(null);
            }
        });
        return deferred.promise();
    }

    /**
     * Returns this for chaining; affects only requests made after the call.
     */
    public GroupWorker setShowSpinner(boolean showSpinner) {
        mShowSpinner = showSpinner;
        return this;
    }


}
