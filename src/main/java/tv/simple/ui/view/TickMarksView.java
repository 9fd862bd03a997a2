/*
 * Draws a tick-mark bitmap tiled down a transparent surface and scrolls it at a set velocity,
 * counting whole segments as they pass. Once the surface exists, renderTicks draws a frame and
 * posts mAnimationLoopRunnable on a Handler about every 33 ms. The runnable advances
 * mAnimationOffset, folds each full bitmap height into mCurrentSegmentIndex and calls renderTicks
 * again, so the loop keeps itself running. Callers set the speed with setVelocity and the starting
 * segment with setCurrentSegment, and stop or restart the loop with disable and enable.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.caldavex.helpers.utility.Log;

import tv.simple.R;

public class TickMarksView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "TACK-MARKS-VIEW";
    /**
     * Upper bound for mCurrentSegmentIndex; both the forward stop in the runnable and
     * incrementCurrentSegment check it.
     */
    private static final int MAX_SEGMENTS = 672;
    public static final int FPS = 30;
    private int mTotalSegments;
    private Bitmap mBitmap;
    /**
     * Pixel shift of the tiles within one segment; the loop in the runnable keeps it within plus
     * or minus one bitmap height.
     */
    private double mAnimationOffset = 0;
    private boolean mIsDrawable = false;
    private Handler mAnimationLoopHandler;
    private Canvas mCanvas;
    /**
     * Speed in bitmap heights per second, capped at 16 by setVelocity; at zero the offset stays
     * put while frames keep rendering.
     */
    private double mVelocity = 0;
    private int mBitmapHeight = 0;
    private int mCurrentSegmentIndex;
    private int mTop = 0;
    private int mGroupIndexPositionInSegment;
    private int mSegmentGroupCount;
    private OnTickPassedListener mOnTickPassedListener;
    private SCROLL_DIRECTION mScrollDirection;
    private Runnable mAnimationLoopRunnable = new Runnable() {
        @Override
        public void run() {
            if (mVelocity > 0) {
                if ((mScrollDirection == SCROLL_DIRECTION.BACKWARD && mCurrentSegmentIndex == 0)) {
                    // At the first segment, scrolling back pins the tiles in place instead of
                    // letting them drift.
                    mAnimationOffset = 0;
                } else if ((mScrollDirection == SCROLL_DIRECTION.FORWARD && mCurrentSegmentIndex == MAX_SEGMENTS)) {
                    // Do nothing, we can't go any further into the future
                } else {
                    // Example: velocity 3 and a 60 px bitmap give 60 * 3 / 30 = 6 px per frame;
                    // FORWARD's -1 makes the offset grow negative.
                    double animationOffsetMultiplier = (mVelocity * (1f / FPS)) * mScrollDirection.get();
                    mAnimationOffset += getBitmapHeight() * animationOffsetMultiplier;

                    // Each whole bitmap height crossed becomes one segment step: an offset of -66
                    // becomes -66 + 60 = -6 and increments the index, while a positive overflow
                    // decrements it.
                    while (Math.abs(mAnimationOffset) > getBitmapHeight()) {
                        if (mAnimationOffset > 0) {
                            mAnimationOffset = mAnimationOffset - getBitmapHeight();
                            decrementCurrentSegment();
                        } else if (mAnimationOffset < 0) {
                            mAnimationOffset = mAnimationOffset + getBitmapHeight();
                            incrementCurrentSegment();
                        }
                    }
                }
            }

            // Runs on every tick, whether moving or not, and renderTicks posts the next tick.
            renderTicks();
        }
    };

    public TickMarksView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TickMarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TickMarksView(Context context) {
        super(context);
        init();
    }

    public void disable() {
        SurfaceHolder holder = getHolder();

        if (holder != null) {
            holder.removeCallback(this);
        }

        // Drops every pending frame on this handler, ending the loop until enable or a new surface
        // starts it again.
        mAnimationLoopHandler.removeCallbacksAndMessages(null);
    }

    public void enable() {
        // init re-registers the surface callback and creates a fresh Handler before the first
        // frame is drawn.
        init();
        renderTicks();
    }

    /**
     * Stores the speed, capped at 16 heights per second, and the direction; the running loop picks
     * both up on its next tick.
     */
    public void setVelocity(double velocity, boolean forward) {
        velocity = Math.min(velocity, 16);

        mVelocity = velocity;
        mScrollDirection = (forward) ? SCROLL_DIRECTION.FORWARD : SCROLL_DIRECTION.BACKWARD;

        Log.d(TAG, "Velocity: " + mVelocity);
    }

    /**
     * Sets the segment shown at the top and its position within a group; getFirstSegmentTopOffest
     * turns position over count into a pixel shift.
     */
    public void setCurrentSegment(int segmentIndex,
                                  int segmentPositionInSegmentGroup,
                                  int segmentGroupCount) {
        mCurrentSegmentIndex = segmentIndex;
        mGroupIndexPositionInSegment = segmentPositionInSegmentGroup;
        mSegmentGroupCount = segmentGroupCount;
    }

    /**
     * Steps back one segment unless already at 0, and notifies the listener only when the index
     * really changes.
     */
    private void decrementCurrentSegment() {
        Log.d(TAG, "Decrement segment index");
        if (mCurrentSegmentIndex > 0) {
            mCurrentSegmentIndex--;

            if (mOnTickPassedListener != null) {
                mOnTickPassedListener.OnTickPassed();
            }
        }
    }

    /**
     * Steps forward, stopping at MAX_SEGMENTS, with the same rule of one callback per real change.
     */
    private void incrementCurrentSegment() {
        Log.d(TAG, "Increment segment index");

        if (mCurrentSegmentIndex < MAX_SEGMENTS) {
            mCurrentSegmentIndex++;
            if (mOnTickPassedListener != null) {
                mOnTickPassedListener.OnTickPassed();
            }
        }
    }

    /**
     * Walks down from the bottom edge of the current segment one bitmap height at a time; position
     * 1 of 4 with a 60 px bitmap puts the top at -15, so the first edge is 45 and y = 100 returns
     * the current index plus one.
     */
    public int getSegmentIndex(float position) {
        int itemPosition = getFirstSegmentTopOffest() + getBitmapHeight();
        int index = mCurrentSegmentIndex;

        Log.d(TAG, "Segment Index: " + index);

        while (position > itemPosition) {
            itemPosition += getBitmapHeight();
            index++;
        }

        Log.d(TAG, "Returned Segment Index: " + index);

        return index;
    }

    public void setOnTickMarkPassedListener(OnTickPassedListener listener) {
        mOnTickPassedListener = listener;
    }

    private Bitmap getTickMarksBitmap() {
        if (mBitmap == null) {
            mBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.scrubber_ticks);
        }

        return mBitmap;
    }

    /**
     * Caches the height, with 0 meaning not yet read; the bitmap is decoded on first use.
     */
    private int getBitmapHeight() {
        if (mBitmapHeight == 0) {
            mBitmapHeight = getTickMarksBitmap().getHeight();
        }

        return mBitmapHeight;
    }

    private void init() {
        SurfaceHolder holder = getHolder();

        if (holder != null) {
            holder.addCallback(this);
            // The transparent format, together with the CLEAR fill in clearCanvas, lets whatever
            // lies under the surface show between ticks.
            holder.setFormat(PixelFormat.TRANSPARENT);
        }

        // The Handler binds to the calling thread's Looper, so the loop and all drawing run on
        // that thread.
        mAnimationLoopHandler = new Handler();
    }

    private void renderTicks() {
        startDrawing();

        clearCanvas();

        Bitmap bitmap = getTickMarksBitmap();

        if (bitmap != null && getBitmapHeight() > 0) {
            long position = 0;

            // With no group count the shift would divide by zero, so the tiles start at 0 instead.
            if (mSegmentGroupCount > 0) {

                // Find the position
                position = getFirstSegmentTopOffest() + Math.round(mAnimationOffset);
            }

            // Paint twice - so if we have passed a segment we still have a image in place
            if (position > 0) {
                // Example: a -15 px shift and an offset of 20 give 5; stepping back to -55 fills
                // the gap above, then tiles land at -55, 5, 65 and so on past the view height.
                position = position - getBitmapHeight();
            }

            while (position < getHeight()) {
                if (mCanvas != null) {
                    mCanvas.drawBitmap(bitmap, 0, position, null);
                }

                position = position + getBitmapHeight();
            }
        }

        endDrawing();
        // Schedules the next tick 33 ms later (integer 1000 / 30).
        mAnimationLoopHandler.postDelayed(mAnimationLoopRunnable, 1000 / FPS);
    }

    private int getFirstSegmentTopOffest() {
        float positionPerCent = (float) mGroupIndexPositionInSegment / mSegmentGroupCount;
        // Negative because a segment partway through its group starts above the top edge: position
        // 1 of 4 with 60 px gives -15.
        return Math.round(positionPerCent * getBitmapHeight()) * -1;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        renderTicks();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Stops the loop and forgets the canvas, because the surface it came from is gone.
        mAnimationLoopHandler.removeCallbacks(mAnimationLoopRunnable);
        mCanvas = null;
        mIsDrawable = false;
    }

    private void endDrawing() {
        SurfaceHolder holder = getHolder();

        if (holder != null && mCanvas != null) {
            // Posting and then clearing mCanvas keeps lock and unlock paired; when lockCanvas
            // returned null, nothing is posted.
            holder.unlockCanvasAndPost(mCanvas);
            mCanvas = null;
            mIsDrawable = false;
        }
    }

    private void startDrawing() {
        SurfaceHolder holder = getHolder();

        if (holder != null) {
            // lockCanvas returns null when the surface is not ready, which the null checks in the
            // drawing steps handle.
            mCanvas = holder.lockCanvas();
            mIsDrawable = true;
        }
    }

    private void clearCanvas() {

        if (mIsDrawable && mCanvas != null) {
            mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
    }

    public interface OnTickPassedListener {
        void OnTickPassed();
    }

    public enum SCROLL_DIRECTION {
        /**
         * FORWARD is -1, so forward movement drives the offset negative, which the runnable turns
         * into segment increments.
         */
        FORWARD(-1),
        BACKWARD(1);

        private final int mValue;

        SCROLL_DIRECTION(int value) {
            mValue = value;
        }

        public int get() {
            return mValue;
        }
    }
}
