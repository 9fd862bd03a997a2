/*
 * Fetches show groups, library groups, live TV listings and group deletions from the API, and
 * reports results to listeners or promises. Each fetch mutates the caller's GroupFilter, then
 * sends it through ApiCall. The JSON response is parsed on an AsyncTask background thread, and the
 * listener is called from onPostExecute on the UI thread. Each request's listener is kept in a
 * field, so the public completion methods can be called with raw JSON. getThumbnailSize and
 * getScreenProperties are static helpers that size images from the screen bucket's column count.
 */
package tv.simple.worker;

import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.screensize.ScreenSizeHelpers;
import com.caldavex.helpers.utility.AfterDeferred;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONObject;

import tv.simple.api.Request;
import tv.simple.config.Constants;
import tv.simple.mixins.activities.ApiCall;
import tv.simple.model.Group;
import tv.simple.model.GroupList;
import tv.simple.model.Segment;
import tv.simple.model.adapter.toModel.GroupListAdapter;
import tv.simple.model.adapter.toModel.GroupSegmentListAdapter;
import tv.simple.worker.filter.GroupFilter;

public class FocusWorker {

    private static final String TAG = "SIMPLETV-WORKER-FOCUS";

    /**
     * Read only by the one-argument onGetShowsByCategoryComplete; the request made in
     * getShowsByCategory passes its own captured listener instead.
     */
    private IListener<GroupList> mShowsByCategoryListener;
    /**
     * Read when a library response is parsed, so a second getMyLibrary call made before the first
     * returns sends both results to the newer listener.
     */
    private IListener<GroupList> mGetMyLibraryListener;
    /**
     * Read when a live TV response is parsed; a newer getLiveTV call replaces it for any response
     * still pending.
     */
    private IListener<GroupList> mGetLiveTVListener;

    private final Base mBase;

    public FocusWorker(Base base) {
        mBase = base;
    }

    /**
     * The width is divided as integers before Math.round, so the remainder is dropped: 1080 px
     * over 4 columns gives 270, and 1000 px over 3 columns gives 333.
     */
    public static int getThumbnailSize() {
        int imagesPerRow = FocusWorker.getScreenProperties().getNumberOfColumns();
        DisplayMetrics metrics = Helpers.getContext().getResources().getDisplayMetrics();
        return Math.round(metrics.widthPixels / imagesPerRow);
    }

    /**
     * Maps the current screen size bucket to its SCREEN_PROPERTIES entry; getThumbnailSize takes
     * its column count from here.
     */
    public static Constants.SCREEN_PROPERTIES getScreenProperties() {
        ScreenSizeHelpers.ScreenBucket screenBucket = ScreenSizeHelpers.getScreenBucket();
        return Constants.SCREEN_PROPERTIES.fromBucket(screenBucket);
    }

    public FocusWorker getShowsByCategory(final IListener<GroupList> listener, GroupFilter filter, boolean showSpinner) {
        Log.d(TAG, "getTopShows");
        // Stored only for the public one-argument completion overload; the done callback below
        // uses the listener argument directly.
        mShowsByCategoryListener = listener;
        ApiCall apiCall = new ApiCall(Request.Methods.GET_GROUPS, filter.getParams(), mBase);
        apiCall.make(showSpinner).done(new DoneCallback<JSONObject>() {
            @Override
            public void onDone(JSONObject jsonObject) {
                onGetShowsByCategoryComplete(jsonObject, listener);
            }
        });
        return this;

    }

    public FocusWorker getShowsByCategory(IListener<GroupList> listener, GroupFilter filter) {
        return getShowsByCategory(listener,filter,true);
    }

    public void onGetShowsByCategoryComplete(JSONObject json) {
        onGetShowsByCategoryComplete(json, mShowsByCategoryListener);
    }

    /**
     * Parsing runs in doInBackground, off the UI thread; onPostExecute runs on the UI thread, so
     * the listener is always called there.
     */
    private void onGetShowsByCategoryComplete(JSONObject json, final IListener<GroupList> listener) {
        new AsyncTask<JSONObject,Void, GroupList>() {

            @Override
            protected GroupList doInBackground(JSONObject... json) {
                return new GroupListAdapter(json[0]).fromJSON();
            }

            @Override
            protected void onPostExecute(GroupList groups) {
                listener.onComplete(groups);
            }
        }.execute(json);
    }

    public FocusWorker getMyLibrary(IListener<GroupList> listener, GroupFilter filter, boolean showSpinner) {
        Log.d(TAG, "getTopShows");
        // Composition, state and sort order are overwritten on the caller's own filter object, so
        // a filter reused later keeps these library settings.
        filter.setComposition(Constants.COMPOSITION.MEDIASERVER.toString())
              .setState(Constants.INSTANCE_STATE.LIBRARY.toString())
              .setSorting(GroupFilter.SORT_TYPE.DATE_RECORDED, GroupFilter.SORT_ORDER.DESC);
        mGetMyLibraryListener = listener;
        ApiCall apiCall = new ApiCall(Request.Methods.GET_GROUPS, filter.getParams(), mBase);
        apiCall.make().done(new DoneCallback<JSONObject>() {
            @Override
            public void onDone(JSONObject jsonObject) {
                onGetMyLibraryComplete(jsonObject);
            }
        });
        return this;
    }

    public void onGetMyLibraryComplete(JSONObject json) {
        new AsyncTask<JSONObject,Void, GroupList>() {

            @Override
            protected GroupList doInBackground(JSONObject... json) {
                GroupListAdapter factory = new GroupListAdapter(json[0]);
                GroupList groups = factory.fromJSON();
                return groups;
            }

            @Override
            protected void onPostExecute(GroupList groups) {
                mGetMyLibraryListener.onComplete(groups);
            }
        }.execute(json);
    }

    public FocusWorker getLiveTV(IListener<GroupList> listener, GroupFilter filter, boolean showSpinner, int delay) {
        Log.d(TAG, "getLiveTV");
        // Only the first page gets a computed time range: the current time is moved back to the
        // start of its half-hour slot, so 14:47 becomes 14:30 and 14:12 becomes 14:00. Paged
        // requests keep the range they already carry.
        if (filter.getPageParam() == null) {
            Calendar rightNow = Calendar.getInstance();
            rightNow.set(Calendar.MINUTE, rightNow.get(Calendar.MINUTE) < 30 ? 0 : 30);
            filter.setTRange(rightNow.getTime(), 4);
        }
        // Overrides any page size the caller set, on every call.
        filter.setPageSize(200);
        mGetLiveTVListener = listener;
        ApiCall apiCall = new ApiCall(Request.Methods.GET_SEGMENTS, filter.getParams(), mBase);
        apiCall.setSpinnerValues(delay,null).make(showSpinner).done(new DoneCallback<JSONObject>() {
            @Override
            public void onDone(JSONObject jsonObject) {
                onGetLiveTVComplete(jsonObject);
            }
        });
        return this;
    }

    public void onGetLiveTVComplete(JSONObject json) {
        new AsyncTask<JSONObject,Void, GroupList>() {

            @Override
            protected GroupList doInBackground(JSONObject... json) {
                // Flattens the segments into one list of groups in segment order, stamping each
                // group with its segment's DateTime as NextAirDate. For example, segments holding
                // 3 and 2 groups yield 5 entries.
                List<Segment> segments = new GroupSegmentListAdapter(json[0]).fromJSON();
                GroupList outList = new GroupList();
                for (Segment segment : segments) {
                    for (Group g : segment.Groups) {
                        g.NextAirDate = segment.DateTime;
                        outList.add(g);
                    }
                }
                return outList;
            }

            @Override
            protected void onPostExecute(GroupList outList) {
                mGetLiveTVListener.onComplete(outList);
            }
        }.execute(json);
    }

    public Promise<Void, Void, Void> deleteGroupRecordings(List<String> groupIDs) {
        // The AfterDeferred is sized to the number of IDs, and each delete call settles it once,
        // by resolve or by reject. An empty list starts no calls.
        final AfterDeferred deferred = new AfterDeferred(groupIDs.size());
        for (final String groupID: groupIDs) {
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            // Each group gets its own DELETE_GROUP call, with filetype "all" and that group's ID.
            params.add(new Pair<String, String>("filetype", "all"));
            params.add(new Pair<String, String>("groupid", groupID));
            // The spinner is turned off for every delete call. On failure, the error is dropped
            // and the shared deferred is rejected with null.
            new ApiCall(Request.Methods.DELETE_GROUP, params, mBase).turnOffSpinner().make().done(new DoneCallback<JSONObject>() {
                @Override
                public void onDone(JSONObject jsonObject) {
                    deferred.resolve(null);
                }
            }).fail(new FailCallback<ApiCall.Error>() {
                @Override
                public void onFail(ApiCall.Error jsonObject) {
                    deferred.reject(null);
                }
            });
        }
        return deferred.promise();
    }
}
