/*
 * Overlay of playback controls that attaches itself to an anchor ViewGroup and drives a
 * MediaPlayerControl. setAnchorView must run first: it inflates the layout and wires the buttons,
 * and show only adds the view once an anchor exists. While the controls are shown and playing, the
 * SHOW_PROGRESS message refreshes the seek bar and times about once a second, and FADE_OUT hides
 * the controls after a timeout that each show call restarts. Volume and mute talk to the player in
 * percent, and setStreamInfo creates a cast sender once; that sender gets the stream and the
 * current position when it connects.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldavex.helpers.listener.IListener;

import java.util.Locale;

import tv.simple.R;
import tv.simple.bigscreen.Receiver;
import tv.simple.bigscreen.Sender;
import tv.simple.bigscreen.SenderFactory;
import tv.simple.model.StreamInfo;

/**
 * Play/pause, seek and volume controls shown over a player
 */
public class VideoControllerView extends FrameLayout {

    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        /**
         * @param percent 0..100
         */
        void setVolume(float percent);

        /**
         * @return the volume on a 0..getMaxVolume() scale
         */
        int getVolume();

        int getMaxVolume();
    }

    /**
     * Auto-hide delay in ms for show(); the touch handlers pass 0 instead, to keep the controls up
     * while a slider is dragged.
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    /**
     * Message codes that mHandler switches on.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    /**
     * Skip sizes in ms for the rewind and fast-forward buttons.
     */
    private static final int REWIND_MS = 5000;
    private static final int FAST_FORWARD_MS = 15000;

    private MediaPlayerControl mPlayer;
    private final Context mContext;
    private final boolean mUseFastForward;
    private ViewGroup mAnchor;
    private SeekBar mProgress;
    private TextView mEndTime;
    private TextView mCurrentTime;
    private ImageButton mPauseButton;
    private View mRewButton;
    private View mFfwdButton;
    private SeekBar mVolumeSlider;
    private ImageButton mMuteButton;
    private ViewGroup mCastButtonContainer;
    /**
     * True while this view is added to the anchor; show and hide check it so the view is not added
     * or removed twice.
     */
    private boolean mShowing;
    /**
     * True while the user drags the progress thumb; setProgress returns early and the refresh loop
     * stops meanwhile, so the thumb is not moved under the finger.
     */
    private boolean mDragging;
    /**
     * Values from the last setProgress call that read the player, readable without calling the
     * player again.
     */
    private int mLastReportedPosition;
    private int mLastReportedDuration;
    /**
     * Percent volume saved by the last mute and restored by the next tap on the mute button.
     */
    private float mVolumeBeforeMute;
    private ContentObserver mVolumeObserver;
    private StreamInfo mStreamInfo;
    private Sender mSender;

    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
                case SHOW_PROGRESS:
                    int pos = setProgress();
                    if (!mDragging && mShowing && mPlayer != null && mPlayer.isPlaying()) {
                        // The next refresh is timed to the next whole second of playback: at 12345
                        // ms it fires after 1000 - 345 = 655 ms. The loop ends by itself once
                        // dragging starts, the view hides or playback pauses, and show starts it
                        // again.
                        sendMessageDelayed(obtainMessage(SHOW_PROGRESS), 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    };

    public VideoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Built from XML, so the skip buttons are always shown.
        mUseFastForward = true;
    }

    public VideoControllerView(Context context, boolean useFastForward) {
        super(context);
        mContext = context;
        mUseFastForward = useFastForward;
    }

    public VideoControllerView(Context context) {
        this(context, true);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        updatePausePlay();
    }

    /**
     * Builds the controls; they are shown at the bottom of the anchor
     */
    public void setAnchorView(ViewGroup anchor) {
        mAnchor = anchor;
        // Clears the layout from an earlier call so repeated calls don't stack controls.
        removeAllViews();
        // Inflated without attaching (false) so it can be added with explicit full-width,
        // wrap-height params.
        View root = LayoutInflater.from(mContext).inflate(R.layout.media_controller, this, false);
        addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mPauseButton = (ImageButton) root.findViewById(R.id.pause);
        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doPauseResume();
                show(DEFAULT_TIMEOUT);
            }
        });

        mRewButton = root.findViewById(R.id.rew);
        mFfwdButton = root.findViewById(R.id.ffwd);
        // Without fast forward both skip buttons are GONE and take no space; their listeners are
        // still wired.
        mRewButton.setVisibility(mUseFastForward ? View.VISIBLE : View.GONE);
        mFfwdButton.setVisibility(mUseFastForward ? View.VISIBLE : View.GONE);
        mRewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                skip(-REWIND_MS);
            }
        });
        mFfwdButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                skip(FAST_FORWARD_MS);
            }
        });

        mProgress = (SeekBar) root.findViewById(R.id.mediacontroller_progress);
        // The bar works in thousandths of the duration; see setProgress for the mapping.
        mProgress.setMax(1000);
        mProgress.setOnSeekBarChangeListener(mSeekListener);
        mEndTime = (TextView) root.findViewById(R.id.time);
        mCurrentTime = (TextView) root.findViewById(R.id.time_current);

        mVolumeSlider = (SeekBar) root.findViewById(R.id.volume_slider);
        mMuteButton = (ImageButton) root.findViewById(R.id.mute);
        mCastButtonContainer = (ViewGroup) root.findViewById(R.id.cast_button_container);
        setupVolumeSlider(mVolumeSlider);
        setupMuteButton(mMuteButton);
    }

    protected void setupVolumeSlider(SeekBar volumeSlider) {
        volumeSlider.setMax(100);
        volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mPlayer != null) {
                    // The slider's 0..100 progress is passed as the percent setVolume expects.
                    mPlayer.setVolume(progress);
                    updateMuteButton(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 0 keeps the controls up while the finger is on the slider; letting go restarts
                // the normal timeout.
                show(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                show(DEFAULT_TIMEOUT);
            }
        });
    }

    protected void setupMuteButton(View muteButton) {
        muteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    float volume = getVolumePercent();
                    // Any nonzero volume is saved and then muted; at zero the saved level is
                    // restored, or 50 percent when no level above zero has been saved yet.
                    if (volume > 0) {
                        mVolumeBeforeMute = volume;
                        mPlayer.setVolume(0);
                    } else {
                        mPlayer.setVolume(mVolumeBeforeMute > 0 ? mVolumeBeforeMute : 50);
                    }
                    updateAudioDisplay();
                }
                show(DEFAULT_TIMEOUT);
            }
        });
    }

    /**
     * Shows the controls for DEFAULT_TIMEOUT ms
     */
    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * @param timeoutMs 0 keeps the controls shown until hide()
     */
    public void show(int timeoutMs) {
        // The view is added only once and only with an anchor; without setAnchorView, mShowing
        // stays false and nothing is added, though the updates below still run.
        if (!mShowing && mAnchor != null) {
            setProgress();
            mAnchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            mShowing = true;
        }
        disableUnsupportedButtons();
        updatePausePlay();
        updateAudioDisplay();

        // the progress is refreshed even when already showing, e.g. when playback resumes
        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        // Dropping any pending FADE_OUT first makes each call restart the timeout: show(3000) one
        // second after another show(3000) hides three seconds after the second call.
        mHandler.removeMessages(FADE_OUT);
        if (timeoutMs != 0) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), timeoutMs);
        }
    }

    public void hide() {
        if (mAnchor != null && mShowing) {
            mAnchor.removeView(this);
            // FADE_OUT is left pending here; if it fires later, hide finds mShowing false and does
            // nothing.
            mHandler.removeMessages(SHOW_PROGRESS);
            mShowing = false;
        }
    }

    /**
     * Takes the controls off the anchor and stops listening (the player is going away)
     */
    public void remove() {
        if (mAnchor != null) {
            mAnchor.removeView(this);
        }
        mShowing = false;
        // Unlike hide, every pending message is dropped and the volume observer is unregistered,
        // so no refresh, fade or volume callback runs after this.
        mHandler.removeCallbacksAndMessages(null);
        if (mVolumeObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mVolumeObserver);
            mVolumeObserver = null;
        }
    }

    /**
     * Keeps the volume controls in step with the system volume
     */
    public void registerVolumeListener() {
        // Registered at most once, until remove() clears it.
        if (mVolumeObserver == null) {
            // Built with mHandler, so onChange runs on that handler's thread; it watches all
            // system settings and their descendants, and each change re-reads the volume.
            mVolumeObserver = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    updateAudioDisplay();
                }
            };
            mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mVolumeObserver);
        }
    }

    public void updatePausePlay() {
        if (mPauseButton != null && mPlayer != null) {
            mPauseButton.setImageResource(mPlayer.isPlaying()
                    ? android.R.drawable.ic_media_pause
                    : android.R.drawable.ic_media_play);
        }
    }

    public void updateAudioDisplay() {
        if (mPlayer != null) {
            int volume = Math.round(getVolumePercent());
            if (mVolumeSlider != null) {
                mVolumeSlider.setProgress(volume);
            }
            updateMuteButton(volume);
        }
    }

    public int getLastReportedPosition() {
        return mLastReportedPosition;
    }

    public int getLastReportedDuration() {
        return mLastReportedDuration;
    }

    /**
     * The stream playing now: sent on to a cast receiver once one connects
     */
    public void setStreamInfo(StreamInfo streamInfo) {
        mStreamInfo = streamInfo;
        if (mSender == null) {
            // The sender is made on the first call only; later calls just replace mStreamInfo,
            // which the listener reads when a connection completes, setting its position to the
            // player's position at that moment.
            mSender = SenderFactory.get(mContext, Receiver.TYPE.CHROMECAST);
            mSender.setOnConnectedListener(new IListener<Void>() {
                @Override
                public void onComplete(Void result) {
                    if (mStreamInfo != null && mPlayer != null) {
                        mStreamInfo.playPosition = mPlayer.getCurrentPosition();
                        mSender.send(mStreamInfo);
                    }
                }
            });
            View castButton = mSender.getButton();
            // The cast button is placed only if setAnchorView has already found the container.
            if (castButton != null && mCastButtonContainer != null) {
                mCastButtonContainer.addView(castButton);
            }
        }
    }

    private float getVolumePercent() {
        int max = mPlayer.getMaxVolume();
        // Maps the player's 0..max scale to percent: 7 of 15 gives about 46.7. A max of 0 counts
        // as silent, so there is no division by zero.
        return max > 0 ? 100f * mPlayer.getVolume() / max : 0;
    }

    private void updateMuteButton(int volumePercent) {
        if (mMuteButton != null) {
            mMuteButton.setImageResource(volumePercent > 0
                    ? android.R.drawable.ic_lock_silent_mode_off
                    : android.R.drawable.ic_lock_silent_mode);
        }
    }

    private void disableUnsupportedButtons() {
        // Button states are set only once the layout exists and a player is attached; rewind and
        // forward follow the player's seek support.
        if (mPlayer != null && mPauseButton != null) {
            mPauseButton.setEnabled(mPlayer.canPause());
            mRewButton.setEnabled(mPlayer.canSeekBackward());
            mFfwdButton.setEnabled(mPlayer.canSeekForward());
        }
    }

    private void doPauseResume() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            } else {
                mPlayer.start();
            }
            updatePausePlay();
        }
    }

    private void skip(int ms) {
        if (mPlayer != null) {
            // Clamped at 0, so rewinding 5000 ms from 3000 ms seeks to 0; the bar is refreshed at
            // once instead of at the next tick.
            mPlayer.seekTo(Math.max(0, mPlayer.getCurrentPosition() + ms));
            setProgress();
        }
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the player's position and duration
     * @return the position in ms
     */
    private int setProgress() {
        // Returns 0 without touching the views while dragging, so the thumb under the finger is
        // not overwritten.
        if (mPlayer == null || mDragging) {
            return 0;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        mLastReportedPosition = position;
        mLastReportedDuration = duration;

        if (mProgress != null) {
            // The bar is left as it is when the duration is 0 or less; otherwise 30000 of 120000
            // ms gives 250 of 1000. The long multiply keeps 1000 * position from overflowing int
            // for positions past about 35 minutes.
            if (duration > 0) {
                mProgress.setProgress((int) (1000L * position / duration));
            }
            // Buffer percent scaled to the 0..1000 bar: 40 gives 400.
            mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
        }
        if (mEndTime != null) {
            mEndTime.setText(stringForTime(duration));
        }
        if (mCurrentTime != null) {
            mCurrentTime.setText(stringForTime(position));
        }
        return position;
    }

    /**
     * @return mm:ss, or h:mm:ss from an hour on
     */
    private static String stringForTime(int timeMs) {
        // 3725000 ms is 3725 s, so 1 h, 2 min and 5 s, giving "1:02:05"; 65000 ms gives "01:05".
        // Locale.US keeps the digits ASCII.
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }
    }

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Order matters: show(0) posts a SHOW_PROGRESS message, and the removal just after
            // cancels it so no refresh runs during the drag.
            show(0);
            mDragging = true;
            // no progress updates while the user drags the thumb
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (!fromUser || mPlayer == null) {
                return;
            }
            // Progress 250 of a 120000 ms duration seeks to 30000 ms; the player seeks on every
            // move, not only on release.
            int newPosition = (int) ((long) mPlayer.getDuration() * progress / 1000L);
            mPlayer.seekTo(newPosition);
            if (mCurrentTime != null) {
                mCurrentTime.setText(stringForTime(newPosition));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Cleared before setProgress, which would otherwise return early; show then restarts
            // the refresh loop and the fade timeout.
            mDragging = false;
            setProgress();
            updatePausePlay();
            show(DEFAULT_TIMEOUT);
        }
    };
}
