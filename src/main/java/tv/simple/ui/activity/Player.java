/*
 * Runs full-screen video playback of a recording or live stream as an Android activity and reports
 * the final play position back to the caller. onCreate walks a string-keyed state machine from
 * IDLE through INITIALIZED to PREPARING, then asks BeginPlayback for a stream URL and hands it to
 * the VideoView. Media callbacks move the machine on to PREPARED, STARTED, PAUSED, COMPLETED or
 * ERROR, and most player calls first pass through the machine's handleMethod or transition
 * promises. A nested spinner class polls the play position every 500 ms to detect buffering, and
 * pausing, completion or an error all end in finish().
 */
package tv.simple.ui.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.utility.FunctionalList;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.utility.SimpleStateMachine;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.R;
import tv.simple.account.beginPlayback.BeginPlayback;
import tv.simple.config.Constants;
import tv.simple.dialogs.MediaServerNotFound;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;
import tv.simple.mixins.activities.SimpleTvLoadingSpinner;
import tv.simple.model.InstanceState;
import tv.simple.model.ItemInstance;
import tv.simple.model.PlayerViewModel;
import tv.simple.model.ScheduleConflict;
import tv.simple.model.StreamInfo;
import tv.simple.model.system.MediaServer;
import tv.simple.model.system.StreamProfile;
import tv.simple.model.system.StreamVariant;
import tv.simple.ui.view.PlayerLoadingOverlay;
import tv.simple.ui.view.VideoControllerView;
import tv.simple.worker.EventWorker;
import tv.simple.worker.PlaybackWorker;
import tv.simple.worker.SystemWorker;

/**
 * Serves as its own surface, touch and media listener, and as the MediaPlayerControl that
 * VideoControllerView drives for play, pause, seek and volume.
 */
public class Player extends SimpleTvActivity<PlayerViewModel> implements
        SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener,
        VideoControllerView.MediaPlayerControl,
        MediaPlayer.OnCompletionListener,
        View.OnTouchListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Null until onPrepared stores the prepared player; getDuration and getCurrentPosition read it
     * directly.
     */
    private       MediaPlayer          mMediaPlayer;
    private       VideoView            mVideoView;
    private       VideoControllerView  mController;
    /**
     * Kept only so getStreamInfo can pass the active stream to the controller.
     */
    private       Uri                  mVideoUri;

    private       EventWorker          mTuneEventWorker;
    private       SimpleStateMachine   mStateMachine;
    /**
     * Resume point in milliseconds; onPrepared sets it and onVideoSizeChanged consumes it with a
     * seek, then resets it to 0.
     */
    private       int                  mResumePosition = 0;
    /**
     * False until the first poll tick sees the position move while a spinner shows; it picks the
     * full overlay or the delayed small spinner in showSpinner.
     */
    private       boolean              mInitialLoadComplete;
    private       PlayerSpinner        mSpinner;
    /**
     * Fields rather than locals so the anonymous done callbacks in getCurrentPosition and
     * getDuration can write the result.
     */
    private       int                  currentPosition;
    private       int                  duration;

    /**
     * Extra keys for the result intent built in finish(): position in whole seconds plus the
     * instance and item IDs.
     */
    public static final String INTENT_ITEM_ID       = "INTENT_ITEM_ID";
    public static final String INTENT_INSTANCE_ID   = "INTENT_INSTANCE_ID";
    public static final String INTENT_PLAY_POSITION = "INTENT_PLAY_POSITION";
    public static final String TAG                  = "PLAYER";
    public static final String INSTANCE_ID          = "INSTANCE_ID";

    /**
     * Extra key under which handleFailedTune returns the ScheduleConflict to the caller.
     */
    public static final String SCHEDULE_CONFLICT_DATA = "SCHEDULE_CONFLICT_DATA";

    private static final long BUFFERING_SPINNER_DELAY = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_player);

        // The machine must exist before IDLE is entered, and every later transition uses the maps
        // built in setupStateMachine.
        setupStateMachine();
        mStateMachine.transition(PLAY_STATE.IDLE.toString());

        mVideoView = (VideoView)mViewCache.getView(R.id.video_surface);
        mVideoView.setOnTouchListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);

        // Registers this activity for the surface callbacks, which only log.
        SurfaceHolder surfaceHolder = mVideoView.getHolder();
        if (surfaceHolder != null) {
            surfaceHolder.addCallback(this);
            surfaceHolder.lockCanvas();
        }

        // The controller is anchored to the container around the video surface and calls back into
        // this activity through the MediaPlayerControl methods.
        mController = new VideoControllerView(this);
        mController.setMediaPlayer(this);
        mController.setAnchorView((ViewGroup)findViewById(R.id.video_surface_container));

        // Creating the spinner also starts its 500 ms polling timer, so polling runs even before
        // any stream URL exists.
        mSpinner = new PlayerSpinner(this);
        mSpinner.showSpinner(Helpers.getStringValue(R.string.loading));

        // Playback setup starts only after the machine reaches PREPARING; if either step is
        // refused, the activity closes.
        prepareStateMachine().done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                initializePlayer();
            }
        }).fail(new FailCallback<Void>() {
            @Override
            public void onFail(Void result) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The controller is detached first so it stops calling into the player while playback is
        // torn down.
        mController.remove();

        // Only content whose instance is in the library for the current media server gets its
        // position saved, and never after an error.
        if (!PLAY_STATE.ERROR.equals(mStateMachine.getmCurrentState()) && isLibraryContent()) {
            savePlaybackPosition();
        }

        if (mTuneEventWorker != null) {
            mTuneEventWorker.disconnect();
        }

        // Playback stops only if the machine allows stop in the current state;
        // IllegalStateException from either step is caught so finish() below still runs.
        try {
            mStateMachine.handleMethod("stop").done(new DoneCallback<Void>() {
                @Override
                public void onDone(Void aVoid) {
                    mVideoView.stopPlayback();
                }
            });

            mSpinner.destroy();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }

        // Leaving the screen always ends playback; this activity is not kept paused in the
        // background.
        finish();
    }

    @Override
    public void finish() {
        try {
            // Any exception here, such as missing stored data, is only logged so super.finish()
            // still runs.
            int playPosition = getCurrentPosition();
            if (playPosition > 0) {
                Intent returnIntent = new Intent();
                // Integer division truncates before rounding, so 65,900 ms is returned as 65
                // seconds.
                returnIntent.putExtra(Player.INTENT_PLAY_POSITION, Math.round(playPosition / 1000));
                returnIntent.putExtra(Player.INTENT_INSTANCE_ID, mStoredData.Instance.ID);
                returnIntent.putExtra(Player.INTENT_ITEM_ID, mStoredData.Item.ID);
                setResult(RESULT_OK, returnIntent);
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registered on every resume so the controller's volume display follows the hardware
        // volume.
        mController.registerVolumeListener();
    }

    public PlayerViewModel getViewModel() {
        return mStoredData;
    }

    /**
     * Without stored data nothing can be requested, so the activity closes at once.
     */
    private void initializePlayer() {
        if (mStoredData == null) {
            Log.d(TAG, "No stored data. Finishing.");
            finish();
        } else {
            mSpinner.showSpinner(Helpers.getStringValue(R.string.loading));
            BeginPlayback.getInstance(this, mStoredData.StreamServer).done(new DoneCallback<BeginPlayback>() {
                @Override
                public void onDone(final BeginPlayback beginPlayback) {
                    // A failure to get the base URL can carry a dialog to show; without one the
                    // generic no-stream alert is used.
                    beginPlayback.getBaseStreamURL()
                    .fail(new FailCallback<SimpleTvConfirmationDialog>() {
                        @Override
                        public void onFail(SimpleTvConfirmationDialog result) {
                            if (result != null) {
                                showConfirmationAndStop(result);
                            } else {
                                alertNoStreamFound();
                            }
                        }
                    })
                    .then(new DonePipe<String, Uri, ScheduleConflict, Void>() {
                        @Override
                        public Deferred<Uri, ScheduleConflict, Void> pipeDone(String result) {
                            Log.d(TAG, "getFullStreamUrl");
                            // Combines the base URL with the instance ID, its URL portion and the
                            // live-TV flag into the final stream URI.
                            return beginPlayback.getFullStreamUrl(result, mStoredData.Instance.ID, mStoredData.getInstanceUrlPortion(), mStoredData.IsLiveTV);
                        }
                    })
                    .progress(new ProgressCallback<Void>() {
                        @Override
                        public void onProgress(Void progress) {
                            // Progress from the stream request switches the spinner text to the
                            // tuning message.
                            mSpinner.showSpinner(Helpers.getStringValue(R.string.tuning));
                        }
                    })
                    .done(new DoneCallback<Uri>() {
                        @Override
                        public void onDone(Uri result) {
                            onGetStreamUrl(result);
                        }
                    })
                    .fail(new FailCallback<ScheduleConflict>() {
                        @Override
                        public void onFail(ScheduleConflict result) {
                            // A ScheduleConflict means tuning was refused and goes back to the
                            // caller; any other failure shows the no-stream alert.
                            if (result != null) {
                                handleFailedTune(result);
                            } else {
                                alertNoStreamFound();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Chains the two startup transitions and resolves one promise only if both are accepted; a
     * refused step rejects it, so onCreate needs to handle a single outcome.
     */
    private Promise<Void, Void, Void> prepareStateMachine() {
        final Deferred<Void, Void, Void> deferredObject = new DeferredObject<>();
        mStateMachine.transition(PLAY_STATE.INITIALIZED.toString())
        .done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                mStateMachine.transition(PLAY_STATE.PREPARING.toString())
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        deferredObject.resolve(null);
                    }
                })
                .fail(new FailCallback<Void>() {
                    @Override
                    public void onFail(Void result) {
                        deferredObject.reject(null);
                    }
                });
            }
        })
        .fail(new FailCallback<Void>() {
            @Override
            public void onFail(Void result) {
                deferredObject.reject(null);
            }
        });
        return deferredObject.promise();
    }

    /**
     * The activity closes only once the dialog's promise resolves.
     */
    protected void showConfirmationAndStop(final SimpleTvConfirmationDialog confirmation) {
        confirmation.showConfirmation()
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void aVoid) {
                        finish();
                    }
                });
    }

    /**
     * Called with the final stream URI; the VideoView reports readiness later through onPrepared.
     */
    public void onGetStreamUrl(Uri streamUri) {
        Log.d(TAG, "onGetStreamUrl");
        // A null URI or one with no text is treated as no stream found.
        if (streamUri == null || "".equals(streamUri.toString())) {
            mSpinner.hideSpinner();
            alertNoStreamFound();
        } else {
            mSpinner.showSpinner(Helpers.getStringValue(R.string.buffering));
            Log.d(TAG, "streamUri: " + streamUri.toString());
            mVideoUri = streamUri;
            // Set before setVideoURI so the controller's stream info carries the new URI.
            mController.setStreamInfo(getStreamInfo());
            mVideoView.setVideoURI(streamUri);
            mVideoView.requestFocus();
        }
    }

    /**
     * Returns the conflict and the instance ID to the caller so it can deal with the schedule
     * conflict.
     */
    private void handleFailedTune(ScheduleConflict tuneErrorResponse) {
        Intent intent = new Intent();
        intent.putExtra(SCHEDULE_CONFLICT_DATA, tuneErrorResponse);
        intent.putExtra("ACTIVITY_TAG", TAG);
        intent.putExtra(INSTANCE_ID, mStoredData.Instance.ID);
        // Result code 0 is RESULT_CANCELED; finish() replaces it with RESULT_OK and a new intent
        // if the player reports a position above zero.
        setResult(0, intent);

        finish();
    }

    private void onGetBufferPercentage(int bufferPercentage) {
        Log.d(TAG, "Buffer percentage: " + bufferPercentage);
    }

    /**
     * Returns true if any state recorded for the current media server is the LIBRARY state, and
     * false for an empty list.
     */
    private boolean isLibraryContent() {
        ItemInstance instance = mStoredData.Instance;

        List<InstanceState> states = instance.getInstanceStates(SystemWorker.getCurrentMediaServerId());
        List<InstanceState> recordings = new FunctionalList<>(states).filter(new FunctionalList.Iterator<InstanceState>() {
            @Override
            public boolean run(InstanceState item) {
                return Constants.INSTANCE_STATE.LIBRARY.equals(item.State);
            }
        });

        return recordings.size() > 0;
    }

    /**
     * Saves the position in whole seconds, for example 125,400 ms becomes 125, through
     * PlaybackWorker and mirrors it into the locally held instance states.
     */
    private void savePlaybackPosition() {
        int currentTime = Math.round(getCurrentPosition() / 1000);

        PlaybackWorker playbackWorker = new PlaybackWorker(this);
        playbackWorker.savePlaybackPosition(mStoredData.Instance.ID, currentTime);

        // The local copy keeps later reads of PlayPosition in step with the saved value.
        for (InstanceState state : mStoredData.Instance.getInstanceStates(null)) {
            state.PlayPosition = currentTime;
        }
    }

    /**
     * Builds two string-keyed maps: the states each state may move to, and the method names each
     * state lists for handleMethod.
     */
    private void setupStateMachine() {
        HashMap<String, List<String>> methodMap = new HashMap<>();
        HashMap<String, List<String>> allowedTransitions = new HashMap<>();

        // Every mapped state may move to ERROR; ERROR itself has no entry here, so it has no
        // outgoing transitions.
        allowedTransitions.put(
                PLAY_STATE.IDLE.toString(),
                Arrays.asList(
                        PLAY_STATE.INITIALIZED.toString(),
                        PLAY_STATE.ERROR.toString()
                )
        );

        allowedTransitions.put(
                PLAY_STATE.INITIALIZED.toString(),
                Arrays.asList(
                        PLAY_STATE.PREPARING.toString(),
                        PLAY_STATE.PREPARED.toString(),
                        PLAY_STATE.ERROR.toString()
                )
        );

        allowedTransitions.put(
                PLAY_STATE.PREPARING.toString(),
                Arrays.asList(
                        PLAY_STATE.PREPARED.toString(),
                        PLAY_STATE.ERROR.toString()
                )
        );

        allowedTransitions.put(
                PLAY_STATE.PREPARED.toString(),
                Arrays.asList(
                        PLAY_STATE.STOPPED.toString(),
                        PLAY_STATE.STARTED.toString(),
                        PLAY_STATE.ERROR.toString()
                )
        );

        // STARTED may move to STARTED and PAUSED to PAUSED, so repeated start or pause calls from
        // the controller are accepted.
        allowedTransitions.put(
                PLAY_STATE.STARTED.toString(),
                Arrays.asList(
                        PLAY_STATE.PAUSED.toString(),
                        PLAY_STATE.STOPPED.toString(),
                        PLAY_STATE.COMPLETED.toString(),
                        PLAY_STATE.STARTED.toString(),
                        PLAY_STATE.ERROR.toString()
                )
        );

        allowedTransitions.put(
                PLAY_STATE.PAUSED.toString(),
                Arrays.asList(
                        PLAY_STATE.STARTED.toString(),
                        PLAY_STATE.STOPPED.toString(),
                        PLAY_STATE.PAUSED.toString(),
                        PLAY_STATE.ERROR.toString()
                )
        );

        // STOPPED can only return to PREPARED, STOPPED or ERROR, not straight to STARTED.
        allowedTransitions.put(
                PLAY_STATE.STOPPED.toString(),
                Arrays.asList(
                        PLAY_STATE.PREPARED.toString(),
                        PLAY_STATE.STOPPED.toString(),
                        PLAY_STATE.ERROR.toString()
                )
        );

        allowedTransitions.put(
                PLAY_STATE.COMPLETED.toString(),
                Arrays.asList(
                        PLAY_STATE.STOPPED.toString(),
                        PLAY_STATE.STARTED.toString(),
                        PLAY_STATE.ERROR.toString()
                )
        );

        // IDLE and INITIALIZED list no position, duration, seek or playback methods, so those
        // calls get no callback before the media is prepared.
        methodMap.put(
                PLAY_STATE.IDLE.toString(),
                Arrays.asList(
                        "getVideoHeight",
                        "getVideoWidth",
                        "isPlaying"
                )
        );

        methodMap.put(
                PLAY_STATE.INITIALIZED.toString(),
                Arrays.asList(
                        "getVideoHeight",
                        "getVideoWidth",
                        "isPlaying"
                )
        );
        // None of the method names this class passes to handleMethod appear in the PREPARING
        // entry.
        methodMap.put(
                PLAY_STATE.PREPARING.toString(),
                Arrays.asList("")
        );
        methodMap.put(
                PLAY_STATE.PREPARED.toString(),
                Arrays.asList(
                        "getCurrentPosition",
                        "getDuration",
                        "getVideoHeight",
                        "getVideoWidth",
                        "isPlaying",
                        "seekTo",
                        "start",
                        "stop"
                )
        );
        methodMap.put(
                PLAY_STATE.STARTED.toString(),
                Arrays.asList(
                        "getCurrentPosition",
                        "getDuration",
                        "getVideoHeight",
                        "getVideoWidth",
                        "isPlaying",
                        "pause",
                        "seekTo",
                        "start",
                        "stop"
                )
        );
        methodMap.put(
                PLAY_STATE.PAUSED.toString(),
                Arrays.asList(
                        "getCurrentPosition",
                        "getDuration",
                        "getVideoHeight",
                        "getVideoWidth",
                        "isPlaying",
                        "pause",
                        "seekTo",
                        "start",
                        "stop"
                )
        );
        methodMap.put(
                PLAY_STATE.STOPPED.toString(),
                Arrays.asList(
                        "getCurrentPosition",
                        "getDuration",
                        "getVideoHeight",
                        "getVideoWidth",
                        "isPlaying"
                )
        );
        // COMPLETED omits getCurrentPosition, so position reads there stay at 0.
        methodMap.put(
                PLAY_STATE.COMPLETED.toString(),
                Arrays.asList(
                        "getDuration",
                        "getVideoHeight",
                        "getVideoWidth",
                        "isPlaying",
                        "pause",
                        "seekTo",
                        "start",
                        "stop"
                )
        );
        // ERROR lists only reset, so stop, seekTo and the position and duration reads are not
        // listed there.
        methodMap.put(
                PLAY_STATE.ERROR.toString(),
                Arrays.asList(
                        "reset"
                )
        );

        mStateMachine = new SimpleStateMachine(methodMap, allowedTransitions);
    }

    /**
     * Snapshot of the stream URI, stored data and current position for the controller.
     */
    public StreamInfo getStreamInfo() {
        return new StreamInfo(mVideoUri, mStoredData, getCurrentPosition());
    }

    private void alertNoStreamFound() {
        new MediaServerNotFound(this).showConfirmation().done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void aVoid) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        mSpinner.destroy();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared");

        // The prepared player is kept so the video-size listener can be attached and position and
        // duration read directly.
        mMediaPlayer = mp;
        mMediaPlayer.setOnVideoSizeChangedListener(this);

        // Autoplay: once PREPARED is accepted, the resume point is loaded and start() moves on to
        // STARTED.
        mStateMachine.transition(PLAY_STATE.PREPARED.toString()).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void aVoid) {

                mResumePosition = getResumePosition();
                start();

            }
        });
    }

    /**
     * Fires on the first known size and on later size changes; the layout is refit each time from
     * the cached media server's stream profile.
     */
    @Override
    public void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height) {
        SystemWorker systemWorker = new SystemWorker(this);
        systemWorker.getCachedMediaServer().done(new DoneCallback<MediaServer>() {
            @Override
            public void onDone(MediaServer mediaServer) {
                setAspectRatioFromStreamProfile(mediaServer, mp, width, height);

                // The pending resume seek runs here, after the surface is sized, and is cleared so
                // later size changes don't seek again.
                if (mResumePosition > 0) {
                    mp.seekTo(mResumePosition);
                    mResumePosition = 0;
                }
            }
        });
    }

    /**
     * Prefers the resolution of the first variant of the first stream profile from the media
     * server's processing config; any null or empty link in that chain falls back to the size the
     * player reported.
     */
    private void setAspectRatioFromStreamProfile(MediaServer mediaServer, MediaPlayer mp, int width, int height) {
        if (mediaServer != null && mediaServer.getProcessingConfig() != null && mediaServer.getProcessingConfig().getStreamProfiles() != null && mediaServer.getProcessingConfig().getStreamProfiles().getStreamProfile() != null) {
            if (mediaServer.getProcessingConfig().getStreamProfiles().getStreamProfile().size() > 0) {
                StreamProfile streamProfile = mediaServer.getProcessingConfig().getStreamProfiles().getStreamProfile().get(0);
                if (streamProfile != null && streamProfile.getStreamVariants() != null && streamProfile.getStreamVariants().size() > 0) {
                    StreamVariant variant = streamProfile.getStreamVariants().get(0);
                    if (variant != null) {
                        setAspectRatio(mp, variant.getVideoProperties().getHorizontalResolution(), variant.getVideoProperties().getVerticalResolution());
                    } else {
                        setAspectRatio(mp, width, height);
                    }
                } else {
                    setAspectRatio(mp, width, height);
                }
            } else {
                setAspectRatio(mp, width, height);
            }
        } else {
            setAspectRatio(mp, width, height);
        }
    }

    /**
     * Fits the video inside the screen, keeping its aspect ratio by filling the limiting
     * dimension.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setAspectRatio(MediaPlayer mp, int width, int height) {
        Log.d(TAG, "Set aspect ratio");

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        int windowWidth;
        int windowHeight;
        // getSize exists from API 13; older versions read the width and height directly from the
        // display.
        if (Build.VERSION.SDK_INT >= 13) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        windowWidth = size.x;
        windowHeight = size.y;

        // Worked example: a 1920x1080 window gives 1.778; a 640x480 video gives 1.333.
        float windowAspectRatio = ((float)windowWidth / (float)windowHeight);
        float videoAspectRatio  = ((float)width / (float)height);
        VideoView videoView = (VideoView)findViewById(R.id.video_surface);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        if (params != null) {
            // In that example the window is wider, so height is 1080 and width is round(1080 ×
            // 1.333) = 1440; a wider video would fill the width instead.
            if (windowAspectRatio > videoAspectRatio) {
                params.height = windowHeight;
                params.width = Math.round((float)windowHeight * videoAspectRatio);
            } else {
                params.width = windowWidth;
                params.height = Math.round((float)windowWidth / videoAspectRatio);
            }

            videoView.setLayoutParams(params);
        }
    }

    /**
     * Stored resume position is in seconds, with null meaning 0; for example 90 becomes 90,000 ms
     * for seekTo.
     */
    private int getResumePosition() {
        return (mStoredData.ResumePosition != null ? mStoredData.ResumePosition : 0) *1000;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
    }

    /**
     * Reaching the end closes the player; finish() is called without waiting for the COMPLETED
     * transition.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion");

        // COMPLETED is accepted only from STARTED, per the transition map.
        mStateMachine.transition(PLAY_STATE.COMPLETED.toString());
        finish();
    }

    /**
     * The VideoView starts only after STARTED is accepted, which is allowed from PREPARED, PAUSED,
     * COMPLETED or STARTED itself.
     */
    @Override
    public void start() {
        mStateMachine.transition(PLAY_STATE.STARTED.toString()).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void aVoid) {
                mVideoView.start();
            }
        });
    }

    /**
     * Each accepted pause also saves the position through savePlaybackPosition.
     */
    @Override
    public void pause() {
        mStateMachine.transition(PLAY_STATE.PAUSED.toString()).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void aVoid) {
                mVideoView.pause();
                savePlaybackPosition();
            }
        });
    }

    /**
     * Returns 0 unless the machine lists getDuration for the current state and runs the callback
     * before this method returns.
     */
    @Override
    public int getDuration() {
        duration = 0;
        mStateMachine.handleMethod("getDuration").done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void aVoid) {
                try {
                    duration = mMediaPlayer.getDuration();
                } catch (IllegalStateException ex) {
                    Log.d(TAG, "getCurrentPosition called in illegal state (" + mStateMachine.getmCurrentState() + ")");
                }
            }
        });
        return duration;
    }

    /**
     * Same pattern as getDuration; the poll task calls this from the timer thread and finish()
     * uses it for the result.
     */
    @Override
    public int getCurrentPosition() {
        currentPosition = 0;
        mStateMachine.handleMethod("getCurrentPosition").done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void aVoid) {
                try {
                    currentPosition = mMediaPlayer.getCurrentPosition();
                } catch (IllegalStateException ex) {
                    Log.d(TAG, "Tried to call getCurrentPosition in state " + mStateMachine.getmCurrentState());
                }
            }
        });
        return currentPosition;
    }

    /**
     * The seek is skipped when the current state does not list seekTo.
     */
    @Override
    public void seekTo(final int pos) {
        mStateMachine.handleMethod("seekTo").done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void aVoid) {
                mVideoView.seekTo(pos);
            }
        });
    }

    /**
     * isPlaying and getBufferPercentage go straight to the VideoView without consulting the state
     * machine.
     */
    @Override
    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return mVideoView.getBufferPercentage();
    }

    /**
     * Pausing is offered only when the machine allows PAUSED, which holds from STARTED and PAUSED.
     */
    @Override
    public boolean canPause() {
        return mStateMachine.canTransitionTo(PLAY_STATE.PAUSED.toString());
    }

    /**
     * The controller always offers seeking; whether a seek runs is decided in seekTo.
     */
    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Takes a percentage 0 to 100 of the music stream's maximum, for example 50% of 15 gives
     * round(7.5) = 8.
     */
    @Override
    public void setVolume(float percent) {
        Log.d(TAG, "Set volume to :" + percent);
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round((percent/100) * getMaxVolume()), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    @Override
    public int getVolume() {
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public int getMaxVolume() {
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Returning false leaves the touch unconsumed, so other handlers still see it after the
     * controller is shown.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mController.show();
        return false;
    }

    /**
     * Stops playback, enters ERROR, and closes once the user acknowledges the error alert.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "MEDIA PLAYER ERROR!");
        Log.d(TAG, "What: " + what);

        try {
            mVideoView.stopPlayback();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // ERROR is reachable from every mapped state; the alert is shown only if this transition
        // is accepted.
        mStateMachine.transition(PLAY_STATE.ERROR.toString()).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void aVoid) {
                Log.d(TAG, "Showing error dialog");
                new SimpleTvConfirmationDialog(Player.this)
                        .showAlert(Helpers.getStringValue(R.string.player_error_message), Helpers.getStringValue(R.string.okay))
                        .done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void aVoid) {
                                finish();
                            }
                        });
            }
        });

        Log.d(TAG, "Returning true");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.d(TAG, "onSeekComplete");
    }

    /**
     * Manages two loading indicators, a full overlay before playback first moves and a delayed
     * small spinner afterwards, and polls play progress to show or hide them.
     */
    private class PlayerSpinner {
        private PlayerLoadingOverlay        mSpinner;
        private SimpleTvLoadingSpinner      mSmallSpinner;
        private Timer mTimer                = new Timer();
        private PollPlayState               mTimerTask;
        private boolean                     mSmallSpinnerWillShow = false;
        private Handler                     mShowBufferingHandler;
        /**
         * Seconds the position has stayed unchanged while playing, in 0.5 s steps, reset when
         * progress resumes with a spinner visible.
         */
        private double                      mBufferingSeconds = 0.0;

        /**
         * Fills the overlay with the item's artwork and details when both the stored data and the
         * overlay view exist.
         */
        public PlayerSpinner(Base context) {
            mSpinner = (PlayerLoadingOverlay)findViewById(R.id.loading_modal);

            if (mStoredData != null && mSpinner != null) {
                mSpinner.setGroupImages(mStoredData.GroupImages);
                mSpinner.setItem(mStoredData.Item);
            }

            mSmallSpinner = new SimpleTvLoadingSpinner(context);

            mInitialLoadComplete = false;

            mTimerTask = new PollPlayState();
            // Polls from time 0 every 500 ms; the Timer thread runs until destroy() cancels it.
            mTimer.scheduleAtFixedRate(mTimerTask, 0, 500);
        }

        /**
         * Before the initial load completes the full overlay is used; afterwards only the small
         * spinner, after its delay.
         */
        public void showSpinner(String message) {
            if (mInitialLoadComplete) {
                showSmallSpinner(message);
            } else {
                if (mSpinner != null) {
                    mSpinner.spin(message);
                }
            }
        }

        /**
         * The small spinner appears after 2000 ms, so short stalls show nothing; the pending flag
         * marks it visible during the wait so no second show is queued.
         */
        private void showSmallSpinner(final String message) {
            mSmallSpinnerWillShow = true;
            getShowBufferingHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSmallSpinnerWillShow = false;
                    mSmallSpinner.showSpinner(null, message);
                }
            }, 2000);
        }

        private void hideSmallSpinner() {
            mSmallSpinnerWillShow = false;

            // Clears any pending delayed show so a spinner cannot appear after buffering has
            // ended.
            getShowBufferingHandler().removeCallbacksAndMessages(null);

            if (mSmallSpinner.isShowing()) {
                mSmallSpinner.hideSpinner();
            }
        }

        public void hideSpinner() {
            if (mSpinner != null) {
                mSpinner.setVisibility(View.GONE);
            }

            hideSmallSpinner();
        }

        public void destroy() {
            if (mTimerTask != null) {
                mTimerTask.cancel();
            }

            if (mTimer != null) {
                mTimer.cancel();
            }

            mSmallSpinnerWillShow = false;
            getShowBufferingHandler().removeCallbacksAndMessages(null);
        }

        /**
         * Counts a pending small spinner as visible, so polling neither queues another show nor
         * skips a hide.
         */
        private boolean spinnerIsVisible() {
            return ((mSpinner != null && mSpinner.getVisibility() == View.VISIBLE) || mSmallSpinnerWillShow || mSmallSpinner.isShowing());
        }

        /**
         * Created on first use; a Handler built this way binds to the Looper of the calling
         * thread.
         */
        private Handler getShowBufferingHandler() {
            if (mShowBufferingHandler == null) {
                mShowBufferingHandler = new Handler();
            }

            return mShowBufferingHandler;
        }

        // Called every 500 ms; an unchanged position while playing counts as buffering.
        private void onPlaybackTick(int lastTime, int currentTime) {
            if (isPlaying()) {
                boolean spinnerIsVisible        = spinnerIsVisible();

                // With mLastTime starting at 0, the first tick while playing at position 0 already
                // counts as buffering.
                if (lastTime == currentTime) {
                    mBufferingSeconds += 0.5;
                    int playerPosition = getCurrentPosition();
                    int duration = getDuration();
                    // Needs more than 5 s of stall, so 11 unchanged ticks (5.5 s), plus a known
                    // position at or past a positive duration; otherwise it only shows the
                    // buffering spinner.
                    if (mBufferingSeconds > 5 && playerPosition > 0 && duration > 0 && playerPosition >= duration) {
                        Log.d(TAG, "Buffered for more than 5 seconds. Quitting.");
                        finish();
                    } else {
                        if (!spinnerIsVisible) {
                            showSpinner(Helpers.getStringValue(R.string.buffering));
                        }
                    }
                } else if (spinnerIsVisible) {
                    // Movement with a spinner showing ends buffering: the counter resets and later
                    // spinners use the small, delayed form.
                    mBufferingSeconds = 0.0;
                    hideSpinner();
                    mInitialLoadComplete = true;
                }
            }
        }

        /**
         * Reads the position on the Timer thread, then does all view work and the mLastTime update
         * on the main thread.
         */
        private class PollPlayState extends TimerTask {
            private int mLastTime;
            /**
             * Bound to the main Looper so posted ticks can touch views even though run() executes
             * on the Timer thread.
             */
            private Handler mHandler = new Handler(Looper.getMainLooper());

            @Override
            public void run() {
                final int currentPosition = getCurrentPosition();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPlaybackTick(mLastTime, currentPosition);
                        mLastTime = currentPosition;
                    }
                });
            }
        }
    }

    /**
     * The string values, not the constant names, key both state-machine maps, so STARTED is stored
     * as playing and COMPLETED as playbackCompleted.
     */
    public enum PLAY_STATE {
        IDLE("idle"),
        INITIALIZED("initialized"),
        PREPARING("preparing"),
        PREPARED("prepared"),
        LOADING("loading"),
        STARTED("playing"),
        PAUSED("paused"),
        STOPPED("stopped"),
        COMPLETED("playbackCompleted"),
        ERROR("error");

        private String mValue;
        PLAY_STATE(String val) { mValue = val; }
        @Override
        public String toString() { return  mValue; }
        /**
         * Overloads equals for a String argument and compares it with the state's string value; an
         * argument of another type uses the inherited equals.
         */
        public boolean equals(String other) {
            return mValue.equals(other);
        }
    }
}
