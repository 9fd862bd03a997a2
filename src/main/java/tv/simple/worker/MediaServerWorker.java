/*
 * Finds a reachable stream base URL for a media server: it probes the local ping URL first and,
 * only if that probe is rejected, the remote one. Both probes run as deferred async tasks, and the
 * result comes back through a promise. The promise is always resolved, never rejected: it carries
 * LOCAL or REMOTE with the matching base URL, or DISCONNECTED with an empty URL when neither probe
 * resolves. The class also saves record-guard start and end values through an API call, and it can
 * lazily open a pubsub connection whose receiver only logs incoming messages.
 */
package tv.simple.worker;

import android.util.Pair;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.pubsubclient.IPubsubClient;
import com.caldavex.helpers.pubsubclient.IPubsubReceiver;
import com.caldavex.helpers.tasks.DeferredAsyncTask;
import com.caldavex.helpers.utility.FileExists;
import com.caldavex.helpers.utility.Log;

import java.util.ArrayList;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONObject;

import tv.simple.api.Request;
import tv.simple.api.event.PubsubClientFactory;
import tv.simple.mixins.activities.ApiCall;
import tv.simple.model.ScheduleConflict;
import tv.simple.model.system.StreamServer;

/**
 * A worker class to handle various tasks relating to the referenced mediaserver.
 */
public class MediaServerWorker {

    private static final String TAG = "MEDIASERVER";

    public interface TuneErrorCallback {
        void onError(ScheduleConflict scheduleConflict);
    }

    private final Base mBase;
    private IPubsubClient mPubsubClient;

    public MediaServerWorker(Base base) {
        mBase = base;
    }

    /**
     * Receiver handed to the pubsub client on connect; it only logs the channel and payload and
     * does not act on them.
     */
    private final IPubsubReceiver mReceiver = new IPubsubReceiver() {
        @Override
        public void receivedMessage(String channel, String message) {
            Log.d(TAG, "Message received");
            Log.d(TAG, "Channel: " + channel);
            Log.d(TAG, "Message: " + message);
        }
    };


    public enum STREAM_BASE_LOCATION {
        LOCAL, REMOTE, DISCONNECTED
    }

    /**
     * Pairs the chosen base URL with where it was found; url is the empty string when location is
     * DISCONNECTED.
     */
    public class StreamBaseInfo {

        public final String url;
        public final STREAM_BASE_LOCATION location;
        public StreamBaseInfo(String url, STREAM_BASE_LOCATION location) {
            this.url = url;
            this.location = location;
        }
    }

    /**
     * Callers only get the read-only promise, so they cannot resolve or reject the deferred that
     * the probes complete.
     */
    public Promise<StreamBaseInfo, Void, Void> getStreamBaseURL(StreamServer streamServerModel) {
        Log.d(TAG, "start async");
        return checkForLocalServerThenRemoteServer(streamServerModel).promise();
    }

    private DeferredObject<StreamBaseInfo, Void, Void> checkForLocalServerThenRemoteServer(final StreamServer streamServer) {
        final DeferredObject<StreamBaseInfo, Void, Void> streamBasePromise = new DeferredObject<>();
        // The FileExists task is run against the local ping URL; the probe counts as a success
        // when the task resolves and as a failure when it rejects.
        DeferredObject<Boolean,Boolean,?> fileExistsPromise =
                DeferredAsyncTask.createDeferredAsyncTask(new FileExists()).execute(streamServer.getLocalPingURL());

        fileExistsPromise.done(new DoneCallback<Boolean>() {
            @Override
            public void onDone(Boolean aBoolean) {
                Log.d(TAG, "Using local server");
                streamBasePromise.resolve(
                        new StreamBaseInfo(streamServer.getLocalStreamBaseURL(), STREAM_BASE_LOCATION.LOCAL));
            }
        }).fail(new FailCallback<Boolean>() {
            @Override
            public void onFail(Boolean aBoolean) {
                // The remote probe is chained only from the local probe's failure callback, so the
                // two probes run one after the other, never in parallel, and the same outer
                // deferred is completed by the remote branch.
                checkForRemoteServer(streamServer, streamBasePromise);
            }
        });

        return streamBasePromise;
    }

    private void checkForRemoteServer(final StreamServer streamServer, final DeferredObject<StreamBaseInfo, Void, Void> onCompleteListener) {
        DeferredAsyncTask.createDeferredAsyncTask(new FileExists())
                .execute(streamServer.getRemotePingURL())
                .done(new DoneCallback<Boolean>() {
                    @Override
                    public void onDone(Boolean aBoolean) {
                        Log.d(TAG, "Using remote server");
                        onCompleteListener.resolve(
                                new StreamBaseInfo(streamServer.getRemoteStreamBaseURL(), STREAM_BASE_LOCATION.REMOTE));
                    }
                }).fail(new FailCallback<Boolean>() {
                    @Override
                    public void onFail(Boolean aBoolean) {
                        Log.d(TAG, "No server found");

                        onCompleteListener.resolve(
                                new StreamBaseInfo("", STREAM_BASE_LOCATION.DISCONNECTED));
                    }
                });
    }

    private void onTuneComplete(JSONObject jsonObject) {
        Log.d(TAG, "Tune call complete! Wait for Events API response.");
    }

    /**
     * The client is created and connected on first call only; later calls reuse the same connected
     * instance held in mPubsubClient.
     */
    private IPubsubClient getPubsubClient() {
        if(mPubsubClient == null) {
            mPubsubClient = PubsubClientFactory.getInstance();
            mPubsubClient.connect(mReceiver);
        }
        return mPubsubClient;
    }

    /**
     * Record Guard -- Save Value
     */
    public Promise<Void, Void, Void> saveRecordGuardValue(String mediaServerId, int start, int end) {
        // Wraps the API call so callers see a Void promise; both outcomes carry null, and the API
        // error details are dropped.
        final DeferredObject<Void, Void, Void> deferredObject = new DeferredObject<>();
        final ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

        params.add(new Pair<String, String>("mediaserverid", mediaServerId));
        // Ints are sent as their decimal strings, for example start 2 becomes "2".
        params.add(new Pair<String, String>("start", start + ""));
        params.add(new Pair<String, String>("end", end + ""));

        (new ApiCall(Request.Methods.SAVE_RECORD_GUARD_VALUE, params, mBase))
            .make()
            .done(new DoneCallback<JSONObject>() {
                @Override
                public void onDone(JSONObject jsonObject) {
                    deferredObject.resolve(null);
                }
            })
            .fail(new FailCallback<ApiCall.Error>() {
                @Override
                public void onFail(ApiCall.Error jsonObject) {
                    deferredObject.reject(null);
                }
            });
        return deferredObject.promise();
    }
}
