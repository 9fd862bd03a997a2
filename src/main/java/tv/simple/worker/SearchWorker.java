/*
 * Runs a title search through the GET_GROUPS API call. It resolves with a GroupList parsed by
 * GroupListAdapter, and rejects with null if the call fails or the query cannot be encoded.
 */
package tv.simple.worker;

import android.util.Pair;

import com.caldavex.helpers.activity.Base;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONObject;

import tv.simple.api.Request;
import tv.simple.mixins.activities.ApiCall;
import tv.simple.model.GroupList;
import tv.simple.model.adapter.toModel.GroupListAdapter;

public class SearchWorker {
    private final Base mContext;

    public SearchWorker(Base context) {
        mContext = context;
    }

    /**
     * The query is URL-encoded as UTF-8 before it is sent, so "star trek" goes out as "star+trek".
     * The trange parameter is sent with a null value.
     */
    public Promise<GroupList, Void, Void> search(String query) {
        final DeferredObject<GroupList, Void, Void> deferredObject = new DeferredObject<>();

        ArrayList<Pair<String, String>> params = new ArrayList<>();

        try {
            params.add(new Pair("titlesearch", URLEncoder.encode(query, "UTF-8")));
            params.add(new Pair("trange", null));

            // Passes false to make, the same flag that SourceWorker passes as showSpinner.
            new ApiCall(Request.Methods.GET_GROUPS, params, mContext)
                .make(false)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject jsonObject) {
                        deferredObject.resolve(new GroupListAdapter(jsonObject).fromJSON());
                    }
                }).fail(new FailCallback<ApiCall.Error>() {
                    @Override
                    public void onFail(ApiCall.Error error) {
                        deferredObject.reject(null);
                    }
                });
        }
        catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; if it
            // does, the promise is rejected.
            e.printStackTrace();

            deferredObject.reject(null);
        }

        return deferredObject.promise();
    }
}
