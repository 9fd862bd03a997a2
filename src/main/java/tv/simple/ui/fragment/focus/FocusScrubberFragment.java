/*
 * A vertical touch scrubber beside a segmented listing. Pressing and dragging maps the finger's y
 * position to a segment index through the tick-mark view, shows a thumb labelled with a
 * half-hour-aligned clock time, and sets how fast and which way the tick marks scroll from the
 * finger's distance to the centre. On release the thumb hides, the tick marks stop, and the
 * listener gets the shown date only if the drag lasted over a second. When not dragging,
 * setProgressForRows turns a row's scroll progress into the tick marks' current segment and the
 * position within it; mIsDragging keeps list scrolling from moving the ticks during a drag.
 */
package tv.simple.ui.fragment.focus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AbsListView;

import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.view.ViewHelpers;

import java.util.Calendar;
import java.util.Date;

import tv.simple.R;
import tv.simple.model.Group;
import tv.simple.model.SegmentList;
import tv.simple.ui.fragment.BaseFragment;
import tv.simple.ui.view.TickMarksView;
import tv.simple.ui.view.TimeScrubberView;

public class FocusScrubberFragment extends BaseFragment<SegmentList> implements AbsListView.OnScrollListener {
    private static final String TAG = "FOCUS-SCRUBBER-FRAGMENT";

    private TimeScrubberView mTimeScrubberView;

    private TickMarksView mTickMarkView;

    /**
     * Segment index last written to the thumb label; onScrubberDragged compares against it so the
     * time text is rebuilt only when the segment changes.
     */
    private int mCurrentSegment;

    private int mFirstVisibleRow;

    /**
     * True from ACTION_DOWN until ACTION_UP; MOVE events are ignored while false, and
     * setProgressForRows does nothing while true.
     */
    private boolean mIsDragging = false;

    /**
     * Last y from a MOVE event; the tick-passed callback reuses it to recompute the segment while
     * the ticks scroll under a finger that is not moving.
     */
    private float mLastTouchY;

    private OnScrubberDragEndListener mOnScrubberDragEndListener;

    /**
     * Set on every ACTION_DOWN, and drag end runs only after a DOWN, so it is always set when
     * hasDraggedForMinimumAllowedTime reads it.
     */
    private Date mDragStartTime;

    /**
     * Milliseconds; the drag must last strictly longer than this before the listener is notified.
     */
    private long MINIMUM_ALLOWED_DRAG_TIME = 1000;

    public FocusScrubberFragment () {
    }

    public FocusScrubberFragment (int totalSegmentCount, SegmentList segments) {
        setSegments(segments);
    }

    public void setSegments(SegmentList segments) {
        mStoredData = segments;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is inflated once and reused when the view is recreated, but the tick-mark
        // binding and touch listener are set up again on every call.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_focus_scrubber, container, false);
        }

        setupTickMarks();
        setupTouchHandler();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void disable() {
        mRootView.setVisibility(View.GONE);
        mTickMarkView.disable();
    }

    public void enable() {
        mRootView.setVisibility(View.VISIBLE);
        // The tick view reference and its tick-passed listener are bound again before the view is
        // re-enabled.
        setupTickMarks();
        mTickMarkView.enable();
    }

    public void setOnDragEndListener(OnScrubberDragEndListener listener) {
        mOnScrubberDragEndListener = listener;
    }

    private void setupTouchHandler() {
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumedTouch = false;
                // DOWN is always consumed so that Android keeps sending the rest of the gesture to
                // this view; other actions, such as ACTION_CANCEL, return false and leave
                // mIsDragging unchanged.
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        consumedTouch = true;
                        mIsDragging = true;
                        Log.d(TAG, "DOWN");
                        onScrubberDragStart(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mIsDragging) {
                            Log.d(TAG, "MOVE");
                            consumedTouch = true;
                            onScrubberDragged(event);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        consumedTouch = true;
                        if (mIsDragging){
                            Log.d(TAG, "UP");
                            onScrubberDragEnd(event);
                        }
                        // Cleared on every UP, even one that arrives without a drag in progress.
                        mIsDragging = false;
                        break;
                }
                return consumedTouch;
            }
        });
    }

    protected void onScrubberDragEnd(MotionEvent event) {
        // The date is read before the thumb hides; setVelocity(0, true) stops the tick scrolling.
        // A quick tap hides the thumb without notifying, and so does a missing date or listener.
        Date dateToSet = getTimeScrubberView().getDate();
        getTimeScrubberView().hide();
        mTickMarkView.setVelocity(0, true);

        if (dateToSet != null && mOnScrubberDragEndListener != null && hasDraggedForMinimumAllowedTime()) {
            mOnScrubberDragEndListener.onScrubberDragged(dateToSet);
        }
    }

    private boolean hasDraggedForMinimumAllowedTime() {
        // With a drag start at time t, release at t+1000 ms gives false and release at t+1001 ms
        // gives true.
        return new Date().getTime() - mDragStartTime.getTime() > MINIMUM_ALLOWED_DRAG_TIME;
    }

    protected void onScrubberDragStart(MotionEvent event) {
        int transientSegment = mTickMarkView.getSegmentIndex((event.getY()));

        updateScrubberTimeDisplay(transientSegment);
        mDragStartTime = new Date();

        // The label is set and the thumb placed at the finger before it is shown, so it never
        // appears with a stale time.
        getTimeScrubberView().move(0, event.getY()).show();
    }

    private void onScrubberDragged(MotionEvent event) {
        mLastTouchY = event.getY();

        int transientSegment = mTickMarkView.getSegmentIndex(mLastTouchY);
        // The thumb follows every move, while the label is rebuilt only when the segment under the
        // finger changes.
        getTimeScrubberView().move(0, mLastTouchY);

        if (transientSegment != mCurrentSegment) {
            updateScrubberTimeDisplay(transientSegment);
        }

        mTickMarkView.setVelocity(getScrollVelocity(mLastTouchY), getScrollingForward(mLastTouchY));
    }

    private boolean getScrollingForward(float y) {
        // The lower half of the root means forward; the height is halved with integer division.
        return y > mRootView.getHeight() / 2;
    }

    private double getScrollVelocity(float y) {
        float rootViewHeight = mRootView.getHeight();
        float distanceFromCenter = Math.abs(y - rootViewHeight / 2);
        // The distance is scaled to half the height, less a 0.25 dead zone, then doubled; an
        // AccelerateInterpolator with factor 1 squares it, and the result is multiplied by 8. For
        // height 800 and y 700: 300/400 = 0.75, minus 0.25 gives 0.5, doubled gives 1.0, squared
        // gives 1.0, times 8 gives 8. Within 100 px of the centre the result is 0, and at the edge
        // it is 1.5² × 8 = 18.
        return new AccelerateInterpolator(1.0f).getInterpolation(Math.max(distanceFromCenter / (rootViewHeight / 2) - 0.25f, 0)*2) * 8;
    }

    private void updateScrubberTimeDisplay(int toSegment) {
        Calendar calendar = Calendar.getInstance();
        // Rounds the current time down to a half hour: minutes 0 to 30 become :00 and 31 to 59
        // become :30. Seconds are left as they are. At 10:47 with toSegment 3, this gives 10:30 +
        // 90 min = 12:00.
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) <= 30 ? 0 : 30);
        calendar.add(Calendar.MINUTE, toSegment * 30);
        getTimeScrubberView().setTime(calendar);
        mCurrentSegment = toSegment;
    }

    private TimeScrubberView getTimeScrubberView() {
        // The view is looked up once and cached; mRootView must already be inflated.
        if (mTimeScrubberView == null) {
            mTimeScrubberView = (TimeScrubberView)mRootView.findViewById(R.id.scrubber_thumb);
        }
        return mTimeScrubberView;
    }

    private void setupTickMarks() {
        // Runs on every view creation and enable, replacing the tick view reference and the
        // listener.
        mTickMarkView = (TickMarksView) ViewHelpers.getView(R.id.scrubber_tick_marks, mRootView);
        mTickMarkView.setZOrderOnTop(true);
        mTickMarkView.setOnTickMarkPassedListener(new TickMarksView.OnTickPassedListener() {
            @Override
            public void OnTickPassed() {
                // The tick marks scroll under a still finger, so the segment is recomputed from
                // the last touch y and the label refreshed on each tick passed.
                int currentFocusedTickMarkIndex = mTickMarkView.getSegmentIndex(mLastTouchY);

                updateScrubberTimeDisplay(currentFocusedTickMarkIndex);
            }
        });
    }

    public void setProgressForRows(int row, float progress) {
        if (!mIsDragging) {
            SegmentList.Row focusedRow = mStoredData.getRow(row);

            if (focusedRow == null) {
                return;
            }

            // Maps progress 0 to 1 onto a group index, for example size 5 and progress 0.6 gives
            // round(2.4) = 2. An empty row gives an index outside 0..size-1, which the next check
            // rejects.
            int indexFromPercentage = Math.round((focusedRow.size() -1) * progress);

            if (indexFromPercentage >= focusedRow.size() || indexFromPercentage < 0) {
                return;
            }

            Group groupWithFocus = focusedRow.get(indexFromPercentage);
            int currentSegmentProgress = 0;
            int currentTotalSegmentSize = focusedRow.parentSegment.Groups.size();

            // Finds the focused group's position in the parent segment by reference identity; it
            // stays 0 if no match is found.
            for (int i = 0; i < currentTotalSegmentSize; i++) {
                Group groupFromSegment = focusedRow.parentSegment.Groups.get(i);

                if (groupFromSegment == groupWithFocus) {
                    currentSegmentProgress = i;
                    break;
                }
            }

            // Milliseconds from now until the segment's start, positive when the segment lies in
            // the future.
            float currentTime = (float) focusedRow.parentSegment.DateTime.getTime() - new Date().getTime();
            // Half hours between the segment's start and now
            float currentTimeDisplacementFromFirstSegment = (currentTime) / 1800000;

            // Displacements of 1 or less become segment 0; otherwise they are rounded, so a
            // segment starting 75 minutes ahead gives 2.5, which becomes 3.
            setProgressForSegments(currentTimeDisplacementFromFirstSegment > 1 ? Math.round(currentTimeDisplacementFromFirstSegment) : 0, currentSegmentProgress, focusedRow.parentSegment.Groups.size());

            if (row != mFirstVisibleRow) {
                mFirstVisibleRow = row;
            }
        }
    }

    public void setProgressForSegments(int currentSegment, int currentSegmentProgress, int currentTotalSegmentSize) {
        // Before onCreateView binds the tick view, progress updates are dropped.
        if (mTickMarkView != null) {
            mTickMarkView.setCurrentSegment(currentSegment, currentSegmentProgress, currentTotalSegmentSize);
        }
    }

    /**
     * Receives the scrubbed time when a drag longer than the minimum ends.
     */
    public interface OnScrubberDragEndListener {
        public void onScrubberDragged(Date dateToSet);
    }
}
