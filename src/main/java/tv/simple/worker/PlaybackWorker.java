/*
 * Drives the steps before and around playback: tuning a live instance, checking that the media
 * server can play, starting the player activity, and saving the playback position. Tuning and
 * saving the position first learn whether the cached media server is reached locally or remotely,
 * and send that as an access-type value with the API call. The tune promise is not settled by the
 * tune API call itself: that call only reports REQUESTED progress, and the final resolve or reject
 * comes from TUNE events delivered to a TuneListener registered with the caller's EventWorker, or
 * from its timeout. Playback confirmation resolves when storage is attached; otherwise it resolves
 * only for live TV on hardware newer than generation 1. The loading spinner is a single field
 * shared by every listener this worker creates.
 */
package tv.simple.worker;

import android.support.v4.app.Fragment;
import android.util.Pair;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Log;

import java.util.ArrayList;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONObject;

import tv.simple.api.Constants;
import tv.simple.api.Request;
import tv.simple.config.EVENTS;
import tv.simple.mixins.activities.ApiCall;
import tv.simple.mixins.activities.SimpleTvLoadingSpinner;
import tv.simple.mixins.activities.starters.PlayerActivityStarter;
import tv.simple.model.PlayerViewModel;
import tv.simple.model.ScheduleConflict;
import tv.simple.model.adapter.toModel.ScheduleConflictAdapter;
import tv.simple.model.event.Action;
import tv.simple.model.system.MediaServer;
import tv.simple.model.system.StorageDeviceStates;
import tv.simple.ui.fragment.detail.GroupDetailActivity;

/**
 * A worker class to handle various strategies while starting playback.
 */
public class PlaybackWorker {

    private static final String TAG = "PLAYBACK-WORKER";

    public enum TUNING_PROGRESS {REQUESTED}

    public enum PLAYBACK_ERROR {NO_STORAGE}

    private final Base mContext;
    /**
     * Set by confirmPlaybackRequirements and read by playWithoutAttachedStorage, so that method
     * needs the confirmation call to have run first.
     */
    private SystemWorker mSystemWorker;
    /**
     * Created lazily on the UI thread, and only when the context is a GroupDetailActivity; it
     * stays null otherwise, which is why every hide checks for null.
     */
    private SimpleTvLoadingSpinner mSpinner;

    public PlaybackWorker(Base context) {
        mContext = context;
    }

    /**
     * Turns TUNE events for one tune request into the outcome of that request's deferred; the
     * isPending checks keep a late or repeated event from settling an already settled deferred.
     */
    private class TuneListener extends EventWorker.EventApiListener {

        private final DeferredObject<Action, ScheduleConflict, TUNING_PROGRESS> mDeferredObject;
        /**
         * Tuner index reported by the PENDING event; it stays null when no PENDING event arrived,
         * and then the completion check accepts any tuner.
         */
        public Integer mTunerIndex;

        public TuneListener(DeferredObject<Action, ScheduleConflict, TUNING_PROGRESS> deferredObject) {
            super(EVENTS.ACTIONS.TUNE, 30000L);
            mDeferredObject = deferredObject;
        }

        @Override
        public void onEvent(EVENTS.STATES state, Action model) {

            switch (state) {
                case PENDING:
                    Log.d(TAG, "Tune pending");
                    Log.d(TAG, "spinner is null: " + (mSpinner == null));
                    showSpinner();
                    // The index is recorded here so that a COMPLETED event from a different tuner
                    // can be told apart later.
                    mTunerIndex = model.getTunerIndex();
                    if (mDeferredObject.isPending()) {
                        // Progress is notified with null here, unlike the REQUESTED value sent
                        // after the tune call succeeds, so progress listeners must allow a null
                        // value.
                        mDeferredObject.notify(null);
                    }
                    break;
                case COMPLETED:
                    Log.d(TAG, "Tune completed");
                    Log.d(TAG, "Tune deferred resolved");
                    // A completion whose tuner differs leaves the deferred pending. For example,
                    // PENDING with tuner 2 then COMPLETED with tuner 3 does not resolve, while
                    // COMPLETED with tuner 2 or with no index does; the spinner is hidden in
                    // either case.
                    if (mDeferredObject.isPending() && tunerIndexIsCorrect(model)) {
                        mDeferredObject.resolve(model);
                    }
                    hideSpinner();
                    break;
                case FAILED:
                    Log.d(TAG, "Tune failed");
                    if (mDeferredObject.isPending()) {
                        // The event's error detail is carried in a new ScheduleConflict, so tune
                        // failures from events and from the API call reject with the same type.
                        ScheduleConflict result = new ScheduleConflict();
                        result.Description = model.getErrorDetail();
                        mDeferredObject.reject(result);
                    }
                    hideSpinner();
                    break;
            }
        }

        private void hideSpinner() {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mSpinner != null) {
                        mSpinner.hideSpinner();
                    }
                }
            });
        }

        /**
         * Shows a spinner only when tuning from a GroupDetailActivity.
         */
        private void showSpinner() {
            if (mContext instanceof GroupDetailActivity) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mSpinner == null) {
                            mSpinner = new SimpleTvLoadingSpinner(mContext);
                            mSpinner.showSpinner();
                        }
                        mSpinner.showSpinner();
                    }
                });
            }
        }

        /**
         * Accepts the action unless both the pending and the received tuner index are known and differ.
         */
        private boolean tunerIndexIsCorrect(Action model) {
            return mTunerIndex == null
                    || model.getTunerIndex() == null
                    || mTunerIndex.equals(model.getTunerIndex());
        }

        @Override
        public boolean stopListeningOn(EVENTS.STATES state) {
            // COMPLETED and FAILED are the terminal states; PENDING keeps the listener registered
            // so the later outcome can still arrive.
            return EVENTS.STATES.COMPLETED.equals(state) || EVENTS.STATES.FAILED.equals(state);
        }

        @Override
        public void onTimeout() {
            if (mDeferredObject.isPending()) {
                Log.d(TAG, "tuneToLiveInstance deferred rejected on Timeout");
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // hideSpinner posts its own runnable, so the spinner is hidden after this
                        // runnable finishes, not in the middle of it.
                        hideSpinner();
                        mDeferredObject.reject(null);
                    }
                });
            }
        }
    }

    public Promise<Action, ScheduleConflict, TUNING_PROGRESS> tuneToLiveInstance(final EventWorker mEventWorker, final String instanceID) {
        Log.d(TAG, "Tuning!!!");

        final DeferredObject<Action, ScheduleConflict, TUNING_PROGRESS> deferredObject = new DeferredObject<>();

        // Any failure to find the server location rejects the returned promise with null before a
        // listener is registered or a tune is sent.
        determineMediaServerLocation(deferredObject, new IListener<MediaServerWorker.STREAM_BASE_LOCATION>() {
            @Override public void onComplete(MediaServerWorker.STREAM_BASE_LOCATION result) {
                final TuneListener listener = new TuneListener(deferredObject);
                // The listener is registered before the tune request goes out, so events that
                // follow the request already have a listener.
                mEventWorker.registerEventApiListener(listener);

                tune(instanceID, result)
                        .done(new DoneCallback<Void>() {
                            @Override public void onDone(Void aVoid) {
                                deferredObject.notify(TUNING_PROGRESS.REQUESTED);
                            }
                        })
                        .fail(new FailCallback<ScheduleConflict>() {
                            @Override public void onFail(ScheduleConflict scheduleConflict) {
                                // The API call failed, so no event outcome is expected; the
                                // conflict parsed from the error response becomes the rejection.
                                deferredObject.reject(scheduleConflict);
                            }
                        });
            }
        });

        return deferredObject.promise();
    }

    /**
     * Tune to an instance on the base TV. Resolves when the tune call succeeds. Rejects if there is an error with the tune attempt.
     */
    private Promise<Void, ScheduleConflict, Void> tune(String instanceId, MediaServerWorker.STREAM_BASE_LOCATION streamLocation) {
        final ArrayList<Pair<String, String>> params = new ArrayList<>();
        final DeferredObject<Void, ScheduleConflict, Void> deferredObject = new DeferredObject<>();

        params.add(new Pair<>("instanceid", instanceId));
        // Asks the server to resolve schedule conflicts automatically, not to refuse the tune.
        params.add(new Pair<>("conflictmode", "autoresolve"));
        // The media server id comes from a static lookup on SystemWorker, not from the cached
        // server used to pick the access type.
        params.add(new Pair<>("mediaserverid", SystemWorker.getCurrentMediaServerId()));

        setAccessTypeHeaderValue(params, streamLocation);

        (new ApiCall(Request.Methods.TUNE, params, mContext))
            .make()
            .done(new DoneCallback<JSONObject>() {
                @Override
                public void onDone(JSONObject o) {
                    deferredObject.resolve(null);
                }
            })
            .fail(new FailCallback<ApiCall.Error>() {
                @Override
                public void onFail(ApiCall.Error response) {
                    // The error response JSON is parsed into a ScheduleConflict so callers can
                    // show what blocked the tune.
                    deferredObject.reject(new ScheduleConflictAdapter(response.getResponseJSON()).fromJSON());
                }
            });

        return deferredObject.promise();
    }


    /**
     * @param fragment the fragment from which the player activity is started for a result.
     */
    public Promise<Void, PLAYBACK_ERROR, Void> startPlaybackForResult(final SystemWorker mSystemWorker, final PlayerViewModel playerViewModel, final Fragment fragment) {
        // Returns the confirmation promise itself: the player is started only when it resolves,
        // and a NO_STORAGE rejection reaches the caller unchanged.
        return confirmPlaybackRequirements(mSystemWorker, playerViewModel.IsLiveTV).done(new DoneCallback<Void>() {
            @Override public void onDone(Void aVoid) {
                (new PlayerActivityStarter(mContext, playerViewModel)).startActivityForResult(fragment);
            }
        });
    }

    /**
     * Returns a promise indicating if ok to open playback. Rejection will indicate the cause of failure.
     */
    public Promise<Void, PLAYBACK_ERROR, Void> confirmPlaybackRequirements(final SystemWorker systemWorker, final boolean isLiveTV) {
        final DeferredObject<Void, PLAYBACK_ERROR, Void> deferredObject = new DeferredObject<>();

        // Stored in the field because the fallback path reads it asynchronously, after this method
        // has returned.
        mSystemWorker = systemWorker;

        mSystemWorker.checkCurrentMediaServerStorageDeviceState()
            .done(new DoneCallback<StorageDeviceStates>() {
                @Override public void onDone(StorageDeviceStates storageDeviceStates) {
                    deferredObject.resolve(null); //resolve if storage attached;
                }
            })
            .fail(new FailCallback<StorageDeviceStates>() {
                @Override
                public void onFail(StorageDeviceStates storageDeviceStates) {
                    playWithoutAttachedStorage(isLiveTV, deferredObject);
                }
            });

        return deferredObject.promise();
    }

    /**
     * Live TV can still be played without attached storage if the media server is newer than hardware generation 1.
     */
    private void playWithoutAttachedStorage(final boolean isLiveTV, final DeferredObject<Void, PLAYBACK_ERROR, Void> deferred) {
        mSystemWorker
            .getCurrentMediaServer()
            .done(new DoneCallback<MediaServer>() {
                @Override public void onDone(MediaServer currentMediaServer) {
                    // For example, live TV on generation 2 hardware resolves; live TV on
                    // generation 1, or any recording, rejects with NO_STORAGE.
                    if (isLiveTV && (1 < currentMediaServer.getHardwareGeneration())) {
                        deferred.resolve(null); //Can still play
                    } else {
                        deferred.reject(PLAYBACK_ERROR.NO_STORAGE); //Cannot play
                    }
                }
            })
            .fail(new FailCallback() {
                @Override public void onFail(Object result) {
                    // If the media server cannot be fetched, playback is refused with the same
                    // NO_STORAGE reason as a generation 1 server.
                    deferred.reject(PLAYBACK_ERROR.NO_STORAGE); //Cannot play
                }
            });
    }

    /**
     * Save the playback position.
     */
    public Promise<Void, Void, Void> savePlaybackPosition(final String instanceId, final int playPosition) {
        final DeferredObject<Void,Void,Void> deferredObject = new DeferredObject<>();

        // Shares the location lookup with tuning; a failed lookup rejects this promise with null
        // and skips the save call.
        determineMediaServerLocation(deferredObject, new IListener<MediaServerWorker.STREAM_BASE_LOCATION>() {
            @Override
            public void onComplete(MediaServerWorker.STREAM_BASE_LOCATION result) {
                final ArrayList<Pair<String, String>> params = new ArrayList<>();

                params.add(new Pair<>("instanceid", instanceId));
                params.add(new Pair<>("playposition", playPosition + ""));

                setAccessTypeHeaderValue(params, result);

                (new ApiCall(Request.Methods.SAVE_PLAYBACK_POSITION, params, mContext))
                        .turnOffSpinner()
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
            }
        });

        return deferredObject.promise();
    }

    /**
     * Determine if we are local or remote so we can set the X-RSSINC-ACCESS-TYPE header.
     * On failure, reject the passed in deferredObject.
     */
    private void determineMediaServerLocation(final DeferredObject deferredObject, final IListener<MediaServerWorker.STREAM_BASE_LOCATION> onComplete) {
        // The deferred is raw so any caller's deferred type can be passed; only reject(null) is
        // called on it. It is rejected with null in three cases: the cached server lookup fails,
        // the server has no stream server, or the base URL promise fails. On success onComplete
        // receives the location, which may be DISCONNECTED.
        new SystemWorker(mContext).getCachedMediaServer()
            .done(new DoneCallback<MediaServer>() {
                @Override public void onDone(MediaServer mediaServer) {
                    if (null != mediaServer.getStreamServer()) {
                        (new MediaServerWorker(mContext)).getStreamBaseURL(mediaServer.getStreamServer())
                            .done(new DoneCallback<MediaServerWorker.StreamBaseInfo>() {
                                @Override public void onDone(MediaServerWorker.StreamBaseInfo result) {
                                    onComplete.onComplete(result.location);
                                }
                            })
                            .fail(new FailCallback<Void>() {
                                @Override public void onFail(Void result) {
                                    deferredObject.reject(null);
                                }
                            });
                    } else {
                        deferredObject.reject(null);
                    }

                }
            })
            .fail(new FailCallback<Void>() {
                @Override public void onFail(Void result) {
                    deferredObject.reject(null);
                }
            });
    }

    private void setAccessTypeHeaderValue(ArrayList<Pair<String, String>> params, MediaServerWorker.STREAM_BASE_LOCATION streamLocation) {
        String value;

        // LOCAL maps to LOCAL and REMOTE to RELAY; DISCONNECTED falls to the default and becomes
        // UNKNOWN.
        switch (streamLocation) {
            case LOCAL:
                value = Constants.ACCESS_TYPE.LOCAL.toString();
                break;
            case REMOTE:
                value = Constants.ACCESS_TYPE.RELAY.toString();
                break;
            default:
                value = Constants.ACCESS_TYPE.UNKNOWN.toString();
                break;
        }

        // The access-type value goes into the same parameter list as the request fields, under the
        // header's name.
        params.add(new Pair<>("X-RSSINC-ACCESS-TYPE", value));
    }
}
