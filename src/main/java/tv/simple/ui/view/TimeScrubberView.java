/*
 * Shows a thumb marker with a sliding date and time label, animating it in and out through the
 * states HIDDEN, SHOWING, VISIBLE and HIDING. show fades in the thumb and then slides in the
 * timestamp; hide runs the reverse order. Each chain ends by setting a stable state and running
 * any requests queued in the meantime. setTime refreshes the date, time and AM/PM text, and move
 * places the view vertically, centred on a y coordinate within its parent.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import tv.simple.R;
import tv.simple.model.AirDate;

public class TimeScrubberView extends RelativeLayout {

    public static final int THUMBNAIL_FADE_OUT_MS = 200;
    public static final int TIMESTAMP_SLIDE_IN_MS = 300;
    private static final String TAG = "TIME-SCRUBBER-VIEW";
    private TextView mDayView;
    private TextView mAMPMView;
    private TextView mTimeView;
    private View mThumbView;
    private ViewGroup mTimeStamp;
    private Calendar mTime;
    private boolean mIsShowing = false;
    /**
     * Show and hide requests made mid-animation, replayed in order once a stable state is reached.
     */
    private ArrayList<Runnable> mQueuedAction = new ArrayList<Runnable>();
    private STATES mState = STATES.HIDDEN;

    public TimeScrubberView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TimeScrubberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TimeScrubberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_time_scrubber, this, true);
    }

    /**
     * The text is refreshed first, so a call while already VISIBLE only updates the labels and is
     * neither animated nor queued.
     */
    public TimeScrubberView show() {
        renderTimeDisplay();

        Log.d(TAG, "Show");
        if (mState == STATES.HIDDEN) {
            mState = STATES.SHOWING;
            fadeInThumb(new Runnable() {
                @Override
                public void run() {
                    slideInTimestamp(new Runnable() {
                        @Override
                        public void run() {
                            // Only at this point is the view stable, so queued requests may run.
                            mState = STATES.VISIBLE;
                            runQueuedAction();
                        }
                    });

                }
            });
        } else {
            // Mid-animation: defer until the current transition finishes
            if (mState == STATES.HIDING || mState == STATES.SHOWING) {
                // Example: show during HIDING is queued; when the hide ends in HIDDEN,
                // runQueuedAction replays it and a fresh show animation starts.
                mQueuedAction.add(new ShowRunnable());
            }
        }

        return this;
    }

    public TimeScrubberView hide() {
        Log.d(TAG, "Hide");
        // Mirrors show: only VISIBLE starts the slide-out and then the fade-out, HIDDEN ignores
        // the call, and calls made during a transition are queued.
        if (mState == STATES.VISIBLE) {
            mState = STATES.HIDING;
            slideOutTimestamp(new Runnable() {
                @Override
                public void run() {
                    fadeOutThumb(new Runnable() {
                        @Override
                        public void run() {
                            mState = STATES.HIDDEN;
                            runQueuedAction();
                        }
                    });
                }
            });
        } else {
            if (mState == STATES.SHOWING || mState == STATES.HIDING) {
                mQueuedAction.add(new HideRunnable());
            }
        }
        return this;
    }

    private void runQueuedAction() {
        // Stops as soon as a replayed action starts a new transition and leaves later requests for
        // the end of it; with hide then show queued after SHOWING, hide runs and sets HIDING, so
        // show waits.
        while (mQueuedAction.size() > 0 && (mState == STATES.HIDDEN || mState == STATES.VISIBLE)) {
            Runnable action = mQueuedAction.get(0);
            // Taken off the list before it runs, so the list holds only requests not yet tried.
            mQueuedAction.remove(action);
            action.run();
        }
    }

    /**
     * Centres the view on y and clamps it inside the parent; with a height of 40 in a 300 px
     * parent, y 50 gives top 30 and y 290 gives 270, which is clamped to 260. The layout params
     * must be FrameLayout.LayoutParams or the cast throws.
     */
    public TimeScrubberView move(float x, float y) {
        Log.d(TAG, "Move to: " + x + " - " + y);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();

        if (layoutParams != null) {
            int top = Math.round(y - (getHeight() / 2f));
            // Lower limit used only when the view has no parent.
            int bottom = 99999;
            int height = getHeight();

            ViewParent parent = getParent();

            if (parent != null) {
                bottom = ((ViewGroup) parent).getHeight();
            }

            if (top < 0) {
                top = 0;
            } else if (top > bottom - height) {
                top = bottom - height;
            }

            layoutParams.topMargin = top;
        }

        setLayoutParams(layoutParams);

        return this;
    }

    /**
     * Stores the time and redraws all three labels straight away.
     */
    public void setTime(Calendar time) {
        mTime = time;
        renderTimeDisplay();
    }

    private void fadeInThumb(Runnable onComplete) {
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);

        // The fade-in uses the fade-out constant, so both fades last 200 ms.
        fade.setDuration(THUMBNAIL_FADE_OUT_MS);
        // Keeps the end alpha after the animation, because the animation does not change the
        // view's own alpha.
        fade.setFillAfter(true);
        fade.setAnimationListener(new OnAnimationEndListener(onComplete));

        getThumb().setVisibility(View.VISIBLE);
        getThumb().startAnimation(fade);
    }

    private void fadeOutThumb(Runnable onComplete) {
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);

        fade.setDuration(THUMBNAIL_FADE_OUT_MS);
        fade.setFillAfter(true);
        fade.setAnimationListener(new OnAnimationEndListener(new Runnable() {
            @Override
            public void run() {
                // Set to GONE after the fade so the hidden thumb takes no layout space.
                getThumb().setVisibility(View.GONE);

                if (onComplete != null) {
                    onComplete.run();
                }
            }
        }));

        getThumb().startAnimation(fade);
    }

    private void slideInTimestamp(Runnable onComplete) {
        getTimestamp().setVisibility(View.VISIBLE);
        // Starts shifted right by the timestamp's own width and moves to its resting position.
        TranslateAnimation slide = new TranslateAnimation(getTimestamp().getWidth(), 0, 0, 0);

        slide.setDuration(TIMESTAMP_SLIDE_IN_MS);
        slide.setInterpolator(new AccelerateDecelerateInterpolator());
        slide.setFillAfter(true);
        slide.setAnimationListener(new OnAnimationEndListener(onComplete));

        getTimestamp().startAnimation(slide);
    }

    private void slideOutTimestamp(Runnable onComplete) {
        TranslateAnimation slide = new TranslateAnimation(0, getTimestamp().getWidth(), 0, 0);

        slide.setDuration(TIMESTAMP_SLIDE_IN_MS);
        slide.setInterpolator(new AccelerateDecelerateInterpolator());
        slide.setFillAfter(true);
        slide.setAnimationListener(new OnAnimationEndListener(new Runnable() {
            @Override
            public void run() {
                getTimestamp().setVisibility(View.GONE);

                if (onComplete != null) {
                    onComplete.run();
                }
            }
        }));

        getTimestamp().startAnimation(slide);
    }

    private void renderTimeDisplay() {
        if (mTime != null) {
            // AirDate is passed below where a Date is expected, so it carries the same instant as
            // mTime.
            AirDate date = new AirDate(mTime.getTime());
            renderDate(date);
            renderTime(date);
            renderAMPM(date);
        }
    }

    private void renderAMPM(AirDate date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Hours 12 to 23 read PM and 0 to 11 read AM; for example, 12:30 gives PM and 00:15 gives
        // AM.
        if (calendar.get(Calendar.HOUR_OF_DAY) >= 12) {
            getAMPMView().setText(Helpers.getStringValue(R.string.pm));
        } else {
            getAMPMView().setText(Helpers.getStringValue(R.string.am));
        }
    }

    private void renderTime(AirDate date) {
        String timeString = "";
        // The pattern leaves out the AM/PM marker, which renderAMPM shows in its own view.
        SimpleDateFormat dateFormat = new SimpleDateFormat(Helpers.getStringValue(R.string.today_time_format_no_am_pm));
        timeString = dateFormat.format(date);
        getTimeView().setText(timeString);
    }

    private void renderDate(AirDate date) {
        String dateString = date.toDisplayString(R.string.date_display_other, R.string.date_display_today, R.string.date_display_tomorrow);
        // Chooses among the today, tomorrow and other-day formats, then upper-cases the result.
        getDateView().setText(dateString.toUpperCase());
    }

    /**
     * Looks the view up by id once and caches it; the getters below work the same way.
     */
    private TextView getDateView() {
        if (mDayView == null) {
            mDayView = (TextView) findViewById(R.id.date);
        }

        return mDayView;
    }

    private View getThumb() {
        if (mThumbView == null) {
            mThumbView = findViewById(R.id.thumb);
        }

        return mThumbView;
    }

    private ViewGroup getTimestamp() {
        if (mTimeStamp == null) {
            mTimeStamp = (ViewGroup) findViewById(R.id.timestamp);
        }

        return mTimeStamp;
    }

    public TextView getAMPMView() {
        if (mAMPMView == null) {
            mAMPMView = (TextView) findViewById(R.id.am_pm);
        }

        return mAMPMView;
    }

    public TextView getTimeView() {
        if (mTimeView == null) {
            mTimeView = (TextView) findViewById(R.id.time);
        }

        return mTimeView;
    }

    private enum STATES {HIDDEN, SHOWING, VISIBLE, HIDING}

    /**
     * Goes back through show so that the state checks apply again when the request is replayed.
     */
    private class ShowRunnable implements Runnable {

        @Override
        public void run() {
            TimeScrubberView.this.show();
        }
    }

    private class HideRunnable implements Runnable {

        @Override
        public void run() {
            TimeScrubberView.this.hide();
        }
    }

    /**
     * Adapts an animation end to a plain Runnable so show and hide can chain their steps; start
     * and repeat are ignored.
     */
    private class OnAnimationEndListener implements Animation.AnimationListener {

        private final Runnable mRunnable;

        OnAnimationEndListener(Runnable runnable) {
            mRunnable = runnable;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mRunnable != null) {
                mRunnable.run();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * setTime must have been called first, because mTime starts null.
     */
    public Date getDate() {
        return mTime.getTime();
    }
}
