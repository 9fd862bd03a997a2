/*
 * Wraps the system, stream-server and media-server API calls for one activity context, exposing
 * most results as jdeferred promises. Media server state lives in two static fields shared by
 * every instance: the last media server obtained, and a throttled loader for the current media
 * server that fetches by that server's id. getSystemData turns a 401 code into a rejection,
 * setCachedMediaServer and getMediaServerData fill the static cache, and getCachedMediaServer
 * reads it or falls back to fetching system data. setRequestParams writes the Basic token and
 * client fields into the shared app data map, and clearStaticCache resets both static fields.
 */
package tv.simple.worker;

import android.util.Pair;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.config.AppData;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Cached;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONException;
import org.json.JSONObject;

import tv.simple.api.Request;
import tv.simple.config.Constants;
import tv.simple.mixins.activities.ApiCall;
import tv.simple.model.adapter.toModel.MediaServerAdapter;
import tv.simple.model.adapter.toModel.StreamServerAdapter;
import tv.simple.model.adapter.toModel.SystemAdapter;
import tv.simple.model.system.MediaServer;
import tv.simple.model.system.StorageDeviceState;
import tv.simple.model.system.StorageDeviceStates;
import tv.simple.model.system.StreamServer;

public class SystemWorker {


    private static final String TAG = "SIMPLETV-WORKER-SYSTEM";

    // TODO need to fix this to declare in the right place
    public static void clearStaticCache() {
        // Both static fields outlive any single worker, so they stay set until cleared here;
        // afterwards the next getCurrentMediaServer call builds a new throttled loader.
        sThrottledCurrentMediaServer = null;
        sCachedMediaServer = null;
    }

    /**
     * A non-static inner class, so each instance is tied to a SystemWorker; subclasses supply the
     * numeric code, and getContent returns the raw response body, as getSystemData does for 401.
     */
    abstract public class Error {
        private final JSONObject mObj;

        public Error(JSONObject obj) {
            mObj = obj;
        }

        public JSONObject getContent() {
            return mObj;
        }

        abstract public int getCode();
    }

    /**
     * Context passed to every ApiCall this worker makes.
     */
    Base mBase;
    /**
     * Holds only the listener of the latest getStreamServer call; a second call before the first
     * reply replaces it, and both replies then go to the second listener.
     */
    private IListener<StreamServer> mStreamServerListener;
    /**
     * Last media server obtained, shared across instances; it is set from the first server of a
     * system response or from each GET_MEDIA_SERVER reply, and its id drives the media server
     * request.
     */
    private static MediaServer sCachedMediaServer;
    /**
     * Created on first use in getCurrentMediaServer; its fetch calls back into the SystemWorker
     * instance that created it.
     */
    private static Cached<MediaServer> sThrottledCurrentMediaServer;

    public SystemWorker(Base base) {
        mBase = base;
    }

    public void getSystemData(final IListener<tv.simple.model.system.System> listener) {
        getSystemData().done(new DoneCallback<tv.simple.model.system.System>() {
            @Override
            public void onDone(tv.simple.model.system.System result) {
                // Forwards only a successful result, so a rejection never reaches the listener;
                // this overload shows the spinner.
                listener.onComplete(result);
            }
        });
    }

    /**
     * Get system data from server
     * @return Promise object with the system information
     */
    public Promise<tv.simple.model.system.System, Error, Void> getSystemData() {
        return getSystemData(true);
    }

    /**
     * Get system data from server
     * @return Promise object with the system information
     */
    public Promise<tv.simple.model.system.System, Error, Void> getSystemData(boolean showSpinner) {

        Log.d(TAG, "getSystemInfo");
        final DeferredObject<tv.simple.model.system.System, Error, Void> deferredObject = new DeferredObject<>();
        List<Pair<String, String>> params = new ArrayList<>();
        new ApiCall(Request.Methods.GET_SYSTEM_DATA, params, mBase).make(showSpinner).done(new DoneCallback<JSONObject>() {
            @Override
            public void onDone(JSONObject result) {

                try {
                    // A body without an integer code field throws JSONException, which is caught
                    // and printed, so the body is still parsed; a code of 401 rejects with an
                    // Error whose getCode is 401 and whose content is the body.
                    Integer code = result.getInt("code");
                    if (code != null && code == 401) {
                        deferredObject.reject(new Error(result) {
                            @Override
                            public int getCode() {
                                return 401;
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The pending check keeps a 401 body from also being parsed and resolved, since a
                // deferred may settle only once.
                if (deferredObject.isPending()) { // the reject callback may already have been called
                    tv.simple.model.system.System system = (new SystemAdapter(result)).fromJSON();
                    // A body the adapter cannot turn into a System still resolves, with an empty
                    // System, so callers see success.
                    if (system == null)
                        system = new tv.simple.model.system.System();
                    deferredObject.resolve(system);
                }
             }
        }).fail(new FailCallback<ApiCall.Error>() {
            @Override
            public void onFail(ApiCall.Error result) {
                // A failed call rejects with null rather than an Error, so fail callbacks must not
                // assume a non-null argument or a code.
                deferredObject.reject(null);
            }
        });

        return deferredObject.promise();
    }

    public void getStreamServer(IListener<StreamServer> listener) {
        List<Pair<String, String>> params = new ArrayList<>();
        mStreamServerListener = listener;
        new ApiCall(Request.Methods.GET_STREAM_URL, params, mBase).make().done(new DoneCallback<JSONObject>() {
            @Override
            public void onDone(JSONObject result) {
                onStreamServerCallComplete(result);
            }
        });
    }

    public void onStreamServerCallComplete(JSONObject json) {
        // Relies on getStreamServer having set the listener first; calling this directly before
        // then throws NullPointerException.
        mStreamServerListener.onComplete((new StreamServerAdapter(json)).fromJSON());
    }


    public static String getCurrentMediaServerId() {
        // Null until a media server has been cached, and null again after clearStaticCache.
        return sCachedMediaServer == null ? null : sCachedMediaServer.getId();
    }

    /**
     * Fetch the current media server from the API.
     *
     * Caches the response, and will trigger at MOST one call per cache duration.
     *
     * @return Promise of the media server object
     */
    public Promise<MediaServer, Void, Void> getCurrentMediaServer() {
        if (sThrottledCurrentMediaServer == null) {
            // The 180 is passed to Cached as its duration. Because the loader is static, later
            // calls from other workers reuse it, and its fetch still runs on the first worker's
            // context.
            sThrottledCurrentMediaServer = new Cached<MediaServer>(180) {

                @Override
                protected Promise<MediaServer, Void, Void> fetch() {
                    return getMediaServer(null);
                }
            };
        }

        return sThrottledCurrentMediaServer.get();
    }

    public Promise<StorageDeviceStates, StorageDeviceStates, Void> checkCurrentMediaServerStorageDeviceState() {
        final DeferredObject<StorageDeviceStates, StorageDeviceStates, Void> deferredObject = new DeferredObject<>();

        getCurrentMediaServer().done(new DoneCallback<MediaServer>() {
            @Override
            public void onDone(MediaServer mediaServer) {
                // Resolves only when a BOUND state is present; null states or states without BOUND
                // reject, passing those states (possibly null) on. A failure of
                // getCurrentMediaServer is not forwarded, so this promise then stays pending.
                StorageDeviceStates states = mediaServer.getStorageDeviceStates();

                if ((null != states) && (states.hasStorageState(StorageDeviceState.STATE.BOUND))) {
                    deferredObject.resolve(states);
                } else {
                    deferredObject.reject(states);
                }
            }
        });

        return deferredObject.promise();
    }

    private Promise<MediaServer,Void, Void> getMediaServer(String mediaServerId) {
        final DeferredObject<MediaServer, Void, Void> deferredObject = new DeferredObject<>();
        List<Pair<String, String>> params = new ArrayList<>();

        // A null id falls back to the cached server's id, which is itself null when nothing is
        // cached, so the request then carries a null mediaserverid.
        params.add(new Pair<>("mediaserverid", (mediaServerId == null) ? getCurrentMediaServerId() : mediaServerId));

        getMediaServerData(deferredObject, params);
        return deferredObject.promise();
    }

    private void getMediaServerData(final DeferredObject<MediaServer, Void, Void> deferredObject, List<Pair<String, String>> params) {
        new ApiCall(Request.Methods.GET_MEDIA_SERVER, params, mBase).make().done(new DoneCallback<JSONObject>() {
            @Override
            public void onDone(JSONObject result) {
                MediaServer mediaServer = (new MediaServerAdapter(result)).fromJSON();
                // Each successful reply overwrites the static cache with the parsed server, which
                // also changes the id used by the next fetch.
                sCachedMediaServer = mediaServer;
                deferredObject.resolve(mediaServer);
            }
        }).fail(new FailCallback<ApiCall.Error>() {
            @Override
            public void onFail(ApiCall.Error result) {
                deferredObject.reject(null);
            }
        });
    }

    public Promise<Boolean, Void, Void> getCachedisPremiumUser() {
        final DeferredObject<Boolean, Void, Void> deferredObject = new DeferredObject<>();

        getCachedMediaServer().done(new DoneCallback<MediaServer>() {
            @Override
            public void onDone(MediaServer result) {
                // Resolves with the sysConfig premium flag; a missing server or sysConfig rejects
                // with null, as does a failed lookup.
                if (result != null && result.getSysConfig() != null) {
                    deferredObject.resolve(result.getSysConfig().getIsPremium());
                } else {
                    deferredObject.reject(null);
                }
            }
        }).fail(new FailCallback<Void>() {
            @Override
            public void onFail(Void result) {
                deferredObject.reject(null);
            }
        });

        return deferredObject.promise();
    }

    public static void setCachedMediaServer(List<MediaServer> mediaServers) {
        // Keeps the first server of the list; an empty list leaves the cache as it was, and a null
        // list throws NullPointerException.
        if (mediaServers.size() > 0) {
            sCachedMediaServer = mediaServers.get(0);
        }
    }

    public Promise<MediaServer, Void, Void> getCachedMediaServer() {
        final DeferredObject<MediaServer, Void, Void> deferredObject = new DeferredObject<>();
        // A cached server resolves at once, without a network call.
        if (sCachedMediaServer != null) {
            deferredObject.resolve(sCachedMediaServer);
        } else {
            if (getCurrentMediaServerId() != null) {
                return getCurrentMediaServer();
            } else {
                // Otherwise system data is fetched with the spinner shown; an absent or empty
                // server list rejects, and else the first server is cached and returned.
                getSystemData().done(new DoneCallback<tv.simple.model.system.System>() {
                    @Override
                    public void onDone(tv.simple.model.system.System result) {
                        if (result.getMediaServers() == null || result.getMediaServers().getMediaServer() == null ||
                                result.getMediaServers().getMediaServer().size() <= 0) {
                            deferredObject.reject(null);
                        } else {
                            setCachedMediaServer(result.getMediaServers().getMediaServer());
                            deferredObject.resolve(sCachedMediaServer);
                        }
                    }
                }).fail(new FailCallback<Error>() {
                    @Override
                    public void onFail(Error result) {
                        deferredObject.reject(null);
                    }
                });
            }
        }

        return deferredObject.promise();
    }

    private List<Pair<String, String>> getParams(List<Pair<String, String>> additionalParams) {
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        // Adds the three fixed client pairs first, then appends the extras in their given order,
        // so null extras yield just the three. The client id is cast to String, so a value of
        // another type in app data throws ClassCastException.
        params.add(new Pair<>(Constants.REQUEST_HEADERS.CLIENTTYPE.toString(), "androidtabplayer"));
        params.add(new Pair<>(Constants.REQUEST_HEADERS.PLAYERCLIENTID.toString(), (String) AppData.getInstance().getValueByMapAndKey(Constants.MAPS.APP_DATA, Constants.APP_DATA.UUID)));
        params.add(new Pair<>(Constants.REQUEST_HEADERS.PLAYERVERSION.toString(), Helpers.getVersion()));

        if (additionalParams != null) {
            params.addAll(additionalParams);
        }

        return params;
    }

    public void setRequestParams(String token) {
        // Writes into the shared app data map, so the values stay there for later calls from any
        // worker; for a token abc the authorization entry becomes Basic abc.
        HashMap<Enum, Object> props = AppData.getInstance().getHashMapByKey(tv.simple.api.Constants.MAPS.APP_DATA);
        // TODO convert to an enum
        props.put(tv.simple.api.Constants.APP_DATA.AUTHORIZATION, "Basic " + token);
        props.put(tv.simple.api.Constants.APP_DATA.CLIENTTYPE, "androidtabplayer");
        props.put(tv.simple.api.Constants.APP_DATA.PLAYERVERSION, Helpers.getVersion());
    }
}
