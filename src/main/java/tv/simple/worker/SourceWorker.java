/*
 * Loads Source records from the API and caches them by ID in a static map shared by every
 * SourceWorker. A single lookup first checks the cache, then joins a request already in flight for
 * the same ID, and only otherwise calls GET_SOURCE. A batch lookup fans out to the single lookup
 * and combines the results with a DefaultDeferredManager. The full list is parsed on an AsyncTask
 * background thread, and each parsed source is added to the cache on the main thread before the
 * promise resolves.
 */
package tv.simple.worker;

import android.os.AsyncTask;
import android.util.Pair;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.utility.FunctionalList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.jdeferred.multiple.OneResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.simple.api.Request;
import tv.simple.mixins.activities.ApiCall;
import tv.simple.model.Source;
import tv.simple.model.SourceList;
import tv.simple.model.adapter.toModel.SourceAdapter;

public class SourceWorker {
    /**
     * Static, so entries outlive any one worker. It is filled by single fetches and full-list
     * loads, and nothing shown removes entries.
     */
    private static final HashMap<String, Source> mSourceCache = new HashMap<>();
    /**
     * Holds the pending deferred for each source ID being fetched by this instance, so repeated
     * requests for the same ID from this worker share one API call.
     */
    private final HashMap<String,DeferredObject<Source, Void, Void>> mFetching = new HashMap<>();
    private final Base mBase;

    public SourceWorker(Base context) {
        mBase = context;
    }

    public Promise<SourceList, Void, Void> getSources() {
        return getSources(false);
    }

    public Promise<SourceList, Void, Void> getSources(boolean showSpinner) {
        return fetchSources(showSpinner);
    }

    /**
     * A null or empty ID list resolves at once with an empty list. Otherwise results are gathered
     * by index, in the order of sourceIds, and if any single lookup rejects, the whole batch
     * rejects with null.
     */
    public Promise<List<Source>, Void, Void> getSources(List<String> sourceIds) {
        final DeferredObject<List<Source>, Void, Void> deferredObject = new DeferredObject<>();

        if(sourceIds != null && sourceIds.size() != 0) {
            DeferredManager dm = new DefaultDeferredManager();

            dm.when(fetchMultipleSources(sourceIds))
                    .done(new DoneCallback<MultipleResults>() {
                        @Override
                        public void onDone(MultipleResults oneResults) {
                            ArrayList<Source> sources = new ArrayList<>();

                            for (OneResult result : oneResults) {
                                sources.add((Source)result.getResult());
                            }

                            deferredObject.resolve(sources);
                        }
                    })
                    .fail(new FailCallback<OneReject>() {
                        @Override
                        public void onFail(OneReject oneReject) {
                            deferredObject.reject(null);
                        }
                    });
        }
        else {
            deferredObject.resolve(new ArrayList<Source>());
        }

        return deferredObject.promise();
    }

    /**
     * Maps each ID through getSource into an array sized to the list. A repeated ID gets its own
     * promise, which either hits the cache or joins the in-flight fetch.
     */
    private Promise[] fetchMultipleSources(List<String> sourceIds) {
        Promise[] promises = new Promise[sourceIds.size()];

        new FunctionalList<>(sourceIds)
                .map(new FunctionalList.Map<String, Promise<Source, Void, Void>>() {
                    @Override
                    public Promise<Source, Void, Void> run(String sourceId) {
                        return getSource(sourceId);
                    }
                }).toArray(promises);

        return promises;
    }

    /**
     * A cache hit resolves before the promise is returned, so done callbacks attached by the
     * caller run immediately.
     */
    public Promise<Source, Void, Void> getSource(String sourceId) {
        DeferredObject<Source, Void, Void> deferredObject = new DeferredObject<>();

        if(mSourceCache.containsKey(sourceId)) {
            deferredObject.resolve(mSourceCache.get(sourceId));
        }
        else {
            fetchSource(sourceId, deferredObject);
        }

        return deferredObject.promise();
    }

    /**
     * If this ID is already being fetched, the new deferred is chained to the pending one and
     * follows its outcome. Otherwise the deferred is registered in mFetching before the API call,
     * so later callers for the same ID join it instead of sending another request.
     */
    private void fetchSource(final String sourceId, final DeferredObject<Source, Void, Void> deferredObject) {
        if(mFetching.containsKey(sourceId)) {
            mFetching.get(sourceId).done(new DoneCallback<Source>() {
                @Override
                public void onDone(Source source) {
                    deferredObject.resolve(source);
                }
            }).fail(new FailCallback<Void>() {
                @Override
                public void onFail(Void result) {
                    deferredObject.reject(null);
                }
            });
        }
        else {
            ArrayList<Pair<String, String>> params = new ArrayList<>();

            params.add(new Pair("sourceid", sourceId));

            mFetching.put(sourceId, deferredObject);

            new ApiCall(Request.Methods.GET_SOURCE, params, mBase)
                    .make()
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject jsonObject) {
                            Source source = new SourceAdapter(jsonObject).fromJSON();

                            // The source is cached under the ID from the parsed response, and it
                            // is cached before resolving so that callbacks which look it up again
                            // hit the cache.
                            mSourceCache.put(source.ID, source);

                            deferredObject.resolve(source);
                            mFetching.remove(source.ID);
                        }
                    })
                    .fail(new FailCallback<ApiCall.Error>() {
                        @Override
                        public void onFail(ApiCall.Error error) {
                            // The entry is cleared on failure, so the next getSource for this ID
                            // tries the API again.
                            mFetching.remove(sourceId);
                            deferredObject.reject(null);
                        }
                    });
            }
    }

    /**
     * Calls GET_SOURCES with no parameters. showSpinner is passed through to make, and parsing is
     * handed off to parseSourceList.
     */
    private Promise<SourceList, Void, Void> fetchSources(boolean showSpinner) {
        final DeferredObject<SourceList, Void, Void> deferredObject = new DeferredObject<>();

        new ApiCall(Request.Methods.GET_SOURCES, new ArrayList<Pair<String, String>>(), mBase)
            .make(showSpinner)
            .done(new DoneCallback<JSONObject>() {
                @Override
                public void onDone(JSONObject jsonObject) {
                    parseSourceList(jsonObject, deferredObject);
                }
            })
            .fail(new FailCallback<ApiCall.Error>() {
                @Override
                public void onFail(ApiCall.Error error) {
                        deferredObject.reject(null);
                }
            });

        return deferredObject.promise();
    }

    private void parseSourceList(JSONObject jsonObject, final DeferredObject<SourceList, Void, Void> deferredObject) {
        // Parses off the main thread. A missing result or sources key, or any JSONException while
        // reading entries, stops the loop and returns whatever was parsed so far. For example, a
        // bad third entry yields a list of the first two, and the promise resolves rather than
        // rejects.
        new AsyncTask<JSONObject, Void, SourceList>() {
            @Override
            protected SourceList doInBackground(JSONObject... params) {
                JSONObject json = params[0];
                SourceList sources = new SourceList(new ArrayList<Source>());

                try {
                    JSONArray array = json.getJSONObject("result").getJSONArray("sources");

                    for(int i = 0; i < array.length(); i++) {
                        JSONObject jsonSource = array.getJSONObject(i);
                        Source source = new SourceAdapter(jsonSource).fromJSON();

                        sources.add(source);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return sources;
            }

            @Override
            protected void onPostExecute(SourceList sources) {
                // onPostExecute runs on the main thread, so the static cache is only written here,
                // after parsing has finished.
                if(sources.size() > 0) {
                    for(Source source : sources) {
                        mSourceCache.put(source.ID, source);
                    }
                }

                deferredObject.resolve(sources);
            }
        }.execute(jsonObject);
    }
}
