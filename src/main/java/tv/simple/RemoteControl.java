/*
 * Controls media playing on a cast receiver through the VideoCastManager. It shows episode text
 * and a backdrop image, and turns controller-view presses and hardware volume keys into play,
 * pause, seek and volume calls on the device. onCreate builds the MediaController adapter and an
 * always-visible controller view, then reads the intent to find the remote media, whether to start
 * playing, and whether the Player activity launched it. MyCastConsumer is registered in onResume
 * and removed in onPause; it reacts to receiver status, metadata, failure and disconnect events by
 * refreshing the controls, showing alerts, finishing, or handing the last position back to the
 * Player.
 */
package tv.simple;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.utility.Throttled;
import com.caldavex.helpers.view.ViewHelpers;

import java.io.IOException;

import org.jdeferred.DoneCallback;

import tv.simple.bigscreen.chomecast.ChromeCastMediaInfoBuilder;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;
import tv.simple.mixins.activities.starters.PlayerActivityStarter;
import tv.simple.model.ImageList;
import tv.simple.model.PlayerViewModel;
import tv.simple.ui.activity.Player;
import tv.simple.ui.view.VideoControllerView;
import tv.simple.utilities.VolleyImageLoader;
import tv.simple.worker.PlaybackWorker;

/**
 * Base is typed with RemoteMediaInfo; its mStoredData field holds the metadata last shown, which
 * onResume applies again.
 */
public class RemoteControl extends Base<ChromeCastMediaInfoBuilder.RemoteMediaInfo> {

    private RemoteVideoControllerView mControllerView;
    private VideoCastManager mCastManager;
    private MyCastConsumer mCastConsumer;

    public final String TAG = "REMOTE-CONTROL-ACTIVITY";
    /**
     * Set from the "shouldStart" extra and cleared right after start() is issued, so onResume does
     * not start playback a second time.
     */
    private boolean mShouldStartPlayback;
    /**
     * Latest MediaInfo read from the cast manager; it stays null until setupPlayback or a metadata
     * update fetches it, and returnToPlayer only reuses the player model when it is set.
     */
    private MediaInfo mSelectedMedia;
    private MediaController mMediaController;
    /**
     * Set by MediaController after each start, pause, seek or volume call, whether or not the call
     * succeeded.
     */
    private PLAYER_ACTION mLastAction;
    /**
     * Position in milliseconds from the latest seekTo, recorded when the seek is handed to the
     * throttle.
     */
    private int mLastSeekValue = 0;
    /**
     * True only when the "launchingActivity" extra names the Player class; the disconnect handlers
     * then reopen the Player instead of just finishing.
     */
    private boolean mWasLaunchedFromPlayer = false;

    private enum PLAYER_ACTION {
        START, PAUSE, SEEK, CHANGE_VOLUME
    }

    /**
     * The cast manager and MediaController must exist before setupPlayback runs, because it may
     * call start(). Any exception during setup is printed and creation goes on, so the intent
     * extras below are still read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_remote_control);

            mCastConsumer = new MyCastConsumer();
            mCastManager = SimpleTv.getCastManager(this);

            mMediaController = new MediaController();
            mControllerView = new RemoteVideoControllerView(this);
            mControllerView.setMediaPlayer(mMediaController);
            mControllerView.setAnchorView((ViewGroup) findViewById(R.id.activity_wrapper));
            // The subclass's hide() does nothing, so once shown here the controls are not hidden
            // again by a timeout.
            mControllerView.show(0);


            setupPlayback(savedInstanceState);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        getPackageManager();
        Intent intent = getIntent();
        if (intent.hasExtra("launchingActivity")) {
            mWasLaunchedFromPlayer = Player.class.getName().equals(intent.getStringExtra("launchingActivity"));
        }

        // A "mediaInfo" extra is applied after setupPlayback, so its texts replace any metadata
        // just read from the cast manager.
        if (intent.hasExtra("mediaInfo")) {
            ChromeCastMediaInfoBuilder.RemoteMediaInfo mediaInfo = (ChromeCastMediaInfoBuilder.RemoteMediaInfo) intent.getSerializableExtra("mediaInfo");
            setupMetadata(mediaInfo);
        }
    }

    /**
     * Saves the receiver position in whole seconds before the screen goes away. For example,
     * 125,600 ms becomes 125.6 and rounds to 126. Network errors are only printed, so the save is
     * skipped without stopping the pause.
     */
    @Override
    protected void onPause() {
        ChromeCastMediaInfoBuilder.RemoteMediaInfo mediaInfo = ChromeCastMediaInfoBuilder.getMediaInfo(mSelectedMedia);
        if (mediaInfo != null && mediaInfo.instanceId != null && !"".equals(mediaInfo.instanceId)) {
            try {
                new PlaybackWorker(RemoteControl.this).savePlaybackPosition(mediaInfo.instanceId, (int)Math.round((double)mCastManager.getCurrentMediaPosition() / 1000.0));
            } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
            } catch (NoConnectionException e) {
                e.printStackTrace();
            }
        }

        // The receiver is stopped only when the activity is finishing, so leaving the app or
        // rotating the screen keeps the cast playing.
        if (isFinishing() && mMediaController != null) {
            mMediaController.stop();
        }

        if (mCastManager != null) {
            // Removed here and added again in onResume, so status callbacks never touch this
            // screen's views while it is paused.
            mCastManager.removeVideoCastConsumer(mCastConsumer);
        }

        if (null != mControllerView) {
            mControllerView.remove();
        }

        super.onPause();
    }

    /**
     * position is in milliseconds and is turned into seconds with integer division: 90,999 ms
     * gives 90. The Player is restarted with the PlayerViewModel from this activity's own intent.
     * Without both selected media and that extra, the screen only finishes.
     */
    private void returnToPlayer(int position) {
        if (mSelectedMedia != null && getIntent().hasExtra("playerViewModel") && getIntent().getExtras() != null) {
            PlayerViewModel model = (PlayerViewModel)getIntent().getExtras().get("playerViewModel");
            model.ResumePosition = position / 1000;
            PlayerActivityStarter starter = new PlayerActivityStarter(RemoteControl.this, model);
            starter.startActivity();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        try {
            mCastManager.addVideoCastConsumer(mCastConsumer);
            // Called by hand right after registering, so the controls match the receiver's present
            // state without waiting for the next status event.
            mCastConsumer.onRemoteMediaPlayerStatusUpdated();

            // Normally already cleared by setupPlayback; this start only runs if that earlier
            // attempt was skipped by an exception.
            if (mShouldStartPlayback) {
                mMediaController.start();
                mShouldStartPlayback = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Applies the stored metadata again, so the texts and backdrop image are set on every
        // resume.
        if (mStoredData != null) {
            setupMetadata(mStoredData);
        }
    }

    /**
     * The volume keys step the cast volume by 10 on the 0–100 scale. setVolume clamps the result,
     * so pressing up at 95 asks for 105 and sends 100. Returning true consumes these keys, so the
     * phone's own volume is left alone. All other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            {
                mMediaController.setVolume(mMediaController.getVolume() - 10);
            }
            break;
            case KeyEvent.KEYCODE_VOLUME_UP:
            {
                mMediaController.setVolume(mMediaController.getVolume() + 10);
            }
            break;
            default:
            {
                result = super.onKeyDown(keyCode, event);
            }
            break;
        }

        return result;
    }

    /**
     * The "media" bundle extra only gates this step; its contents are not read. Metadata comes
     * from whatever media the cast manager reports as loaded on the receiver, not from the intent.
     */
    private void  setupPlayback(Bundle savedInstanceState) {
        Log.d(TAG, "setupPlayback()");
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Bundle mediaBundle = bundle.getBundle("media");
            if (mediaBundle != null) {
                mShouldStartPlayback = bundle.getBoolean("shouldStart");

                try {
                    mSelectedMedia = mCastManager.getRemoteMediaInformation();
                } catch (TransientNetworkDisconnectionException e) {
                    e.printStackTrace();
                } catch (NoConnectionException e) {
                    e.printStackTrace();
                }

                if (null != mSelectedMedia) {
                    ChromeCastMediaInfoBuilder.RemoteMediaInfo mediaInfo = ChromeCastMediaInfoBuilder.getMediaInfo(mSelectedMedia);
                    setupMetadata(mediaInfo);
                }

                if (mShouldStartPlayback) {
                    Log.d(TAG, "Starting media playback");
                    mMediaController.start();
                    mShouldStartPlayback = false;
                }
            }
        }
    }

    /**
     * mediaInfo must be non-null, because its fields are read at once. A null text field leaves
     * the view's current text in place rather than clearing it. The value is stored first, so
     * onResume can redraw it later.
     */
    private void setupMetadata(final ChromeCastMediaInfoBuilder.RemoteMediaInfo mediaInfo) {
        mStoredData = mediaInfo;

        if (null != mediaInfo.episodeTitle) {
            ((TextView) findViewById(R.id.episode_title)).setText(mediaInfo.episodeTitle);
        }

        if (null != mediaInfo.episodeDetails) {
            ((TextView) findViewById(R.id.description)).setText(mediaInfo.episodeDetails);
        }

        if (null != mediaInfo.seriesTitle) {
            ((TextView) findViewById(R.id.series_title)).setText(mediaInfo.seriesTitle);
        }

        if (mediaInfo.groupImages != null) {
            final NetworkImageView backdrop = (NetworkImageView)findViewById(R.id.thumbnail);
            if (null != backdrop) {
                // The URL is chosen inside the runnable handed to runRunnableOnLayoutChange, so
                // getBestFitImage gets the backdrop's width at the time the runnable runs rather
                // than at this call.
                ViewHelpers.runRunnableOnLayoutChange(backdrop, new Runnable() {
                    @Override
                    public void run() {
                        String imageUrl = mediaInfo.groupImages
                                .getBestFitImage(
                                        backdrop.getWidth(),
                                        ImageList.RESIZE_MODE.UP_SAMPLE).getImageUrl();
                        backdrop.setImageUrl(imageUrl, new VolleyImageLoader());
                    }
                });
            }
        }
    }

    /**
     * Controller view that always stays visible and hides the local volume controls
     */
    private class RemoteVideoControllerView extends VideoControllerView {

        public RemoteVideoControllerView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public RemoteVideoControllerView(Context context, boolean useFastForward) {
            super(context, useFastForward);
        }

        public RemoteVideoControllerView(Context context) {
            super(context);
        }

        @Override
        public void hide() {

        };

        /**
         * The cast volume is driven by the hardware keys through onKeyDown, so the local slider is
         * removed from the layout entirely.
         */
        @Override
        protected void setupVolumeSlider(SeekBar mVolumeSlider) {
            if (null != mVolumeSlider) {
                mVolumeSlider.setVisibility(View.GONE);
            }
        }

        /**
         * The mute button is made INVISIBLE with a 1-pixel width, not GONE. It stays in the layout
         * yet takes almost no space.
         */
        @Override
        protected void setupMuteButton(View mMuteButton) {
            if (null != mMuteButton) {
                ViewGroup.LayoutParams params = mMuteButton.getLayoutParams();
                if (null != params) {
                    params.width = 1;
                    mMuteButton.setLayoutParams(params);
                }
                mMuteButton.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Called on the playing, paused and buffering states, so progress messages already queued
         * in the controller's handler are dropped.
         */
        public void stopPlayPositionUpdates() {
            // 2 is the controller's progress update message
            mHandler.removeMessages(2);
        }
    }

    /**
     * Responds to connection and status changes of the remote media player
     */
    class MyCastConsumer extends VideoCastConsumerImpl {
        private int mFailedSeekCount = 0;
        @Override
        public void onDataMessageSendFailed(int error) {
            super.onDataMessageSendFailed(error);
            Log.d(TAG, "BROKEN!!!");
        }

        /**
         * Resolves the library's string resource into alert text and falls back to the generic
         * message if that resource does not exist. The activity finishes once the user taps OK.
         * super.onFailed runs right after the dialog is shown, without waiting for the tap.
         */
        @Override
        public void onFailed(int resourceId, int statusCode) {
            String reason;
            try {
                reason = Helpers.getStringValue(resourceId);
            } catch (Resources.NotFoundException ex) {
                Log.d(TAG, "Message not found");
                reason = Helpers.getStringValue(R.string.generic_error_message);
            }

            new SimpleTvConfirmationDialog(RemoteControl.this).showAlert(reason, Helpers.getStringValue(R.string.okay))
                    .done(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void aVoid) {
                            finish();
                        }
                    });
            super.onFailed(resourceId, statusCode);
        }

        /**
         * The Player is reopened only when it launched this screen and the last reported position
         * lies strictly between 0 and the duration. For example, 600,000 of 1,800,000 ms reopens
         * it at 600 seconds. A position of 0, or one at the end, just finishes.
         */
        @Override
        public void onDisconnected() {
            if (mWasLaunchedFromPlayer && mControllerView.getLastReportedPosition() > 0
                    && mControllerView.getLastReportedPosition() < mControllerView.getLastReportedDuration()) {
                returnToPlayer(mControllerView.getLastReportedPosition());
            } else {
                finish();
            }
        }

        /**
         * Uses the same rule as onDisconnected, so a receiver app that stops and a lost connection
         * both end this screen the same way.
         */
        @Override
        public void onApplicationDisconnected(int errorCode) {
            if (mWasLaunchedFromPlayer && mControllerView.getLastReportedPosition() > 0
                    && mControllerView.getLastReportedPosition() < mControllerView.getLastReportedDuration()) {
                returnToPlayer(mControllerView.getLastReportedPosition());
            } else {
                finish();
            }
        }

        @Override
        public void onVolumeChanged(double value, boolean isMute) {
            super.onVolumeChanged(value, isMute);
            // Runs after the base class has handled the event, so the controller redraws its audio
            // state from the new volume.
            mControllerView.updateAudioDisplay();
        }

        @Override
        public void onConnectivityRecovered() {
        }

        /**
         * Suspension and recovery are both ignored; the screen keeps its state until a later
         * status or disconnect callback.
         */
        @Override
        public void onConnectionSuspended(int cause) {
        }

        /**
         * Fetches the media again, redraws the metadata, and sends play if the receiver is not
         * already playing. On a network error the message is only logged, and the old metadata
         * stays on screen.
         */
        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            try {
                mSelectedMedia = mCastManager.getRemoteMediaInformation();
                setupMetadata(ChromeCastMediaInfoBuilder.getMediaInfo(mSelectedMedia));
                if (!mCastManager.isRemoteMoviePlaying()) {
                    mMediaController.start();
                }
            } catch (TransientNetworkDisconnectionException | NoConnectionException e1) {
                Log.d("REMOTE-CONTROL-ACTIVITY", "Failed to update the metadata due to network issues");
            }
        }

        /**
         * Compares in whole seconds, so tiny millisecond gaps at the end still count as finished.
         * For example, 1,799,600 rounds to 1800 and 1,800,200 rounds to 1800, giving true. A zero
         * position or duration is treated as unknown and returns false.
         */
        private boolean needToStop(double currentPost, double duration) {
            if (0 != currentPost && 0 != duration)
                return Math.round(currentPost / 1000.0) >= Math.round(duration / 1000.0);

            return false;
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            int mediaStatus = mCastManager.getPlaybackStatus();
            Log.d("REMOTE-CONTROL-ACTIVITY", "onRemoteMediaPlayerStatusUpdated(), status: " + mediaStatus);

            // Status values without a case here, such as an unknown state, leave the screen as it
            // is.
            switch (mediaStatus) {
                case MediaStatus.PLAYER_STATE_PLAYING: {
                    mControllerView.stopPlayPositionUpdates();
                    mControllerView.show();
                } break;

                case MediaStatus.PLAYER_STATE_PAUSED: {
                    mControllerView.stopPlayPositionUpdates();
                    mControllerView.updatePausePlay();
                } break;

                // A finished item closes the screen at once, and an error shows an alert that
                // finishes on OK. Idle for any other reason, such as the user stopping or
                // interrupting, leaves the screen open.
                case MediaStatus.PLAYER_STATE_IDLE: {
                    if (mCastManager.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
                        finish();
                    } else if (mCastManager.getIdleReason() == MediaStatus.IDLE_REASON_ERROR) {
                        new SimpleTvConfirmationDialog(RemoteControl.this)
                                .showAlert(Helpers.getStringValue(R.string.generic_error_message))
                                .done(new DoneCallback<Void>() {
                                    @Override
                                    public void onDone(Void aVoid) {
                                        finish();
                                    }
                                });
                    }
                } break;

                // Buffering at or past the end, in whole seconds, is treated as playback over. The
                // activity finishes and the receiver is told to stop. Earlier buffering only
                // refreshes the play/pause button.
                case MediaStatus.PLAYER_STATE_BUFFERING:
                {
                    mControllerView.stopPlayPositionUpdates();
                    mControllerView.updatePausePlay();

                    try {
                        Log.d(TAG, "Current media position: " + mCastManager.getCurrentMediaPosition());
                        Log.d(TAG, "Media duration: " + mCastManager.getMediaDuration());
                        Log.d(TAG, "Rounded position: " + Math.round((double)mCastManager.getCurrentMediaPosition() / 1000.0));
                        Log.d(TAG, "Rounded duration: " + Math.round((double)mCastManager.getMediaDuration() / 1000.0));

                        double currentPos = mCastManager.getCurrentMediaPosition();
                        double duration = mCastManager.getMediaDuration();

                        if (needToStop(currentPos, duration)) {
                            finish();
                            mCastManager.getRemoteMediaPlayer().stop(null);
                        }
                    } catch (TransientNetworkDisconnectionException e) {
                        e.printStackTrace();
                    } catch (NoConnectionException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    /**
     * Forwards the player controls to the cast device
     */
    private class MediaController implements VideoControllerView.MediaPlayerControl {

        /**
         * Counts consecutive failures; each counter goes back to 0 on the next success of its own
         * action.
         */
        private int mFailedStarts = 0;
        private int mFailedPauses = 0;

        /**
         * An alert appears only from the third failure in a row onward. Failures 1 and 2 stay
         * silent, and failure 3 and every later one show it until a start succeeds. An empty
         * failure message falls back to the generic text. Runtime exceptions other than
         * IllegalStateException pass straight out of tryStart and are not counted.
         */
        @Override
        public void start() {
            String failureReason = "";
            try {
                tryStart();
                mFailedStarts = 0;
            } catch (ChromeCastException ex) {
                ex.printStackTrace();
                failureReason = ex.getMessage();
                ++mFailedStarts;
            } finally {
                if (2 < mFailedStarts) {
                    new SimpleTvConfirmationDialog(RemoteControl.this)
                            .showAlert( "".equals(failureReason) ? Helpers.getStringValue(R.string.generic_error_message) : failureReason,
                                    Helpers.getStringValue(R.string.okay));
                }
            }
            mLastAction = PLAYER_ACTION.START;
        }

        /**
         * Shows the controls, then wraps any of the four caught failures into a
         * ChromeCastException that carries only their message. It is thrown from the finally block
         * once the catch has recorded it.
         */
        private void tryStart() throws ChromeCastException {
            Exception ctremoteEx = null;
            mControllerView.show();

            try {
                mCastManager.play();
            } catch (CastException e) {
                e.printStackTrace();
                ctremoteEx = e;
            } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
                ctremoteEx = e;
            } catch (NoConnectionException e) {
                e.printStackTrace();
                ctremoteEx = e;
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
                ctremoteEx = ise;
            }
            finally {
                if (null != ctremoteEx) {
                    throw new ChromeCastException(ctremoteEx.getMessage());
                }
            }
        }

        /**
         * Mirrors start with its own counter, so failed starts do not bring a pause alert closer.
         */
        @Override
        public void pause() {
            String failureReason = "";
            try {
                tryPause();
                mFailedPauses = 0;
            } catch (ChromeCastException ex) {
                ex.printStackTrace();
                failureReason = ex.getMessage();
                ++mFailedPauses;
            } finally {
                if (2 < mFailedPauses) {
                    new SimpleTvConfirmationDialog(RemoteControl.this)
                            .showAlert("".equals(failureReason) ? Helpers.getStringValue(R.string.generic_error_message) : failureReason,
                                    Helpers.getStringValue(R.string.okay));
                }
            }
            mLastAction = PLAYER_ACTION.PAUSE;
        }

        /**
         * Unlike tryStart, this does not catch IllegalStateException, so that exception leaves
         * pause() uncounted and without an alert.
         */
        private void tryPause() throws ChromeCastException {
            Exception ctremoteEx = null;
            mControllerView.show();

            try {
                mCastManager.pause();
            } catch (CastException e) {
                e.printStackTrace();
                ctremoteEx = e;
            } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
                ctremoteEx = e;
            } catch (NoConnectionException e) {
                e.printStackTrace();
                ctremoteEx = e;
            }
            finally {
                if (null != ctremoteEx) {
                    throw new ChromeCastException(ctremoteEx.getMessage());
                }
            }
        }

        /**
         * Called from onPause only when finishing; connection and IO errors are printed and
         * otherwise ignored.
         */
        public void stop() {
            Log.d(TAG, "stopping playback via remote control");
            try {
                mCastManager.stop();
            } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
            } catch (NoConnectionException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Milliseconds from the cast manager narrowed to int; it is 0 whenever the connection
         * fails. Callers such as onDisconnected compare positions against this value.
         */
        @Override
        public int getDuration() {
            int result = 0;

            try {
                result = (int) mCastManager.getMediaDuration();
            } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
            } catch (NoConnectionException e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Milliseconds as an int, or 0 on a connection error. The disconnect handlers treat 0 as
         * "no position to resume".
         */
        @Override
        public int getCurrentPosition() {
            int result = 0;
            try {
                result = (int) mCastManager.getCurrentMediaPosition();
            } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
            } catch (NoConnectionException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Positions from seekTo are handed to a Throttled created with 500, and mCastManager.seek
         * is only called from exec. Connection errors during the seek are printed and dropped.
         */
        private Throttled<Integer> mThrottledSeekListener = new Throttled<Integer>(500) {
            @Override
            protected void exec(Integer pos) {
                Log.d(TAG, "SEEK");
                try {
                    mCastManager.seek(pos);
                } catch (TransientNetworkDisconnectionException e) {
                    e.printStackTrace();
                } catch (NoConnectionException e) {
                    e.printStackTrace();
                }
            }
        };

        @Override
        public void seekTo(int pos) {
            mThrottledSeekListener.set(pos);
            mLastSeekValue = pos;
            mLastAction = PLAYER_ACTION.SEEK;
        }

        /**
         * Reports false when the connection fails, so the controller then shows the paused state.
         */
        @Override
        public boolean isPlaying() {
            boolean result = false;
            try {
                result = mCastManager.isRemoteMoviePlaying();
            } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
            } catch (NoConnectionException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public int getBufferPercentage() {
            return 0;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        /**
         * Clamps to 0–100, then scales to the 0.0–1.0 range the cast manager uses. For example, 65
         * sends 0.65, and -5 is clamped to 0 and sends 0.0.
         */
        @Override
        public void setVolume(float value) {
            float realValue = Math.max(Math.min(value, 100f), 0f);
            try {
                Log.d(TAG, "Set volume to " + realValue + " percent");
                mCastManager.setVolume(realValue / (float) 100);
                Log.d(TAG, "Volume set to: " + (realValue / (float) 100));
            } catch (CastException e) {
                e.printStackTrace();
            } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
            } catch (NoConnectionException e) {
                e.printStackTrace();
            }
            mLastAction = PLAYER_ACTION.CHANGE_VOLUME;
        }

        /**
         * Scales the cast volume back to 0–100 and rounds it: 0.654 becomes 65.4, then 65. A
         * connection error yields 0, so a volume key pressed then works from 0 ± 10.
         */
        @Override
        public int getVolume() {
            int result = 0;
            try {
                Log.d(TAG, "Current volume: " + mCastManager.getVolume());
                result = (int)Math.round(mCastManager.getVolume() * 100);
            } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
            } catch (NoConnectionException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Matches the 0–100 scale used by setVolume and getVolume.
         */
        @Override
        public int getMaxVolume() {
            return 100;
        }

        /**
         * Checked exception holding only the underlying failure's message, which lets start and
         * pause handle every cast failure through one catch and one counter.
         */
        private class ChromeCastException extends Exception {
            public ChromeCastException(String s) {
                super(s);
            }
        }
    }
}
