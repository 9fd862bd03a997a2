/*
 * Starts playback by choosing a tier-specific subclass from the user type, then building the
 * stream URI. getInstance resolves a BasicBeginPlayback or a PremiumBeginPlayback; the subclass's
 * getBaseStreamURL decides which connection locations are allowed, and getFullStreamUrl joins that
 * base with a recording path or, for live TV, first tunes a live instance over an EventWorker
 * connection and uses the Location that the tune action returns.
 */
package tv.simple.account.beginPlayback;

import android.net.Uri;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.utility.Log;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.account.UserAction;
import tv.simple.account.UserActionFactory;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;
import tv.simple.model.ScheduleConflict;
import tv.simple.model.event.Action;
import tv.simple.model.system.StreamServer;
import tv.simple.worker.EventWorker;
import tv.simple.worker.PlaybackWorker;

public abstract class BeginPlayback {

    private static final String TAG = "BEGIN-PLAYBACK";

    protected Base mBase;
    protected StreamServer mStreamServer;


    /**
     * getUserType never rejects, so only a done callback is attached; a NONE user makes this
     * promise reject with null.
     */
    public static Promise<BeginPlayback, Void, Void> getInstance(final Base base, final StreamServer streamServer) {
        final DeferredObject<BeginPlayback, Void, Void> deferredObject = new DeferredObject<>();

        UserActionFactory.UserActionFactoryHelper
                .getUserType(base)
                .done(new DoneCallback<UserActionFactory.UserType>() {
                    @Override
                    public void onDone(UserActionFactory.UserType result) {
                        switch (result) {
                            case BASIC:
                                deferredObject.resolve(new BasicBeginPlayback(base, streamServer));
                                break;
                            case PREMIUM:
                                deferredObject.resolve(new PremiumBeginPlayback(base, streamServer));
                                break;
                            default:
                                deferredObject.reject(null);
                                break;
                        }
                    }
                });
        return deferredObject.promise();
    }

    protected BeginPlayback(Base player, StreamServer streamServer) {
        mBase = player;
        mStreamServer = streamServer;
    }

    /**
     * Runs the check on the action itself, so its own onLocal, onRemote or onDisconnected settles
     * the subclass's deferred.
     */
    protected void checkConnection(final UserAction<Base> userAction) {
        userAction.checkConnection();
    }

    public abstract Promise<String, SimpleTvConfirmationDialog, Void> getBaseStreamURL();

    protected Uri combineStreamUrlParts(String baseUrl, String streamPath) {
        // drop a trailing slash so the parts are joined by exactly one
        baseUrl = (baseUrl.substring(baseUrl.length()-1).equals("/")) ?
                baseUrl.substring(0, baseUrl.length()-1) :
                baseUrl;
        return Uri.parse(baseUrl + "/" + streamPath);
    }

    /**
     * For recorded content the URI is built and resolved at once; for live TV it settles later,
     * after tuning, and streamUrlSegment is not used.
     */
    public Deferred<Uri, ScheduleConflict, Void> getFullStreamUrl(final String baseUrl, final String instanceId, final String streamUrlSegment, boolean liveTV) {
        DeferredObject<Uri, ScheduleConflict, Void> deferredObject = new DeferredObject<>();

        if (liveTV) {
            tuneToLiveTV(baseUrl, instanceId, deferredObject);
        } else {
            Uri streamURL = combineStreamUrlParts(baseUrl, streamUrlSegment);
            Log.d(TAG, streamURL.toString());

            deferredObject.resolve(streamURL);
        }
        return deferredObject;
    }

    /**
     * Tuning needs an open event connection, so the tune request is sent only after connect
     * succeeds; a failed connect rejects with a null conflict.
     */
    private void tuneToLiveTV(final String baseUrl, final String instanceID, final DeferredObject<Uri, ScheduleConflict, Void> deferredObject) {
        final EventWorker eventWorker = new EventWorker(mBase);

        eventWorker.connect().done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void v) {
                makeTuneRequest(eventWorker, baseUrl, instanceID, deferredObject);
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object result) {
                deferredObject.reject(null);
            }
        });
    }

    private void makeTuneRequest(final EventWorker eventWorker, final String baseUrl, String instanceID, final DeferredObject<Uri, ScheduleConflict, Void> deferredObject) {
        new PlaybackWorker(mBase).tuneToLiveInstance(eventWorker, instanceID)
                .done(new DoneCallback<Action>() {
                    @Override
                    public void onDone(Action action) {
                        // The stream path comes from the Location entry of the returned action's
                        // data map and is joined to the original base URL.
                        deferredObject.resolve(combineStreamUrlParts(baseUrl, (String) action.getDataHashmap().get("Location")));
                    }
                })
                .fail(new FailCallback<ScheduleConflict>() {
                    @Override
                    public void onFail(ScheduleConflict scheduleConflict) {
                        // A scheduling conflict is passed to the caller as the rejection value.
                        deferredObject.reject(scheduleConflict);
                    }
                })
                .progress(new ProgressCallback<PlaybackWorker.TUNING_PROGRESS>() {
                    @Override
                    public void onProgress(PlaybackWorker.TUNING_PROGRESS tuning_progress) {
                        // Tuning progress is forwarded only as a signal; the progress value itself
                        // is not passed on.
                        deferredObject.notify(null);
                    }
                })
                .always(new AlwaysCallback<Action, ScheduleConflict>() {
                    @Override
                    public void onAlways(Promise.State state, Action action, ScheduleConflict scheduleConflict) {
                        // Runs after success or failure, so the event connection opened in
                        // tuneToLiveTV is closed either way.
                        eventWorker.disconnect();
                    }
                });
    }
}
