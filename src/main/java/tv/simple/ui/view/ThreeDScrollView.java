/*
 * A scrollable window onto a larger slider panel: drag gestures move a FrameLayout child by
 * setting negative left and top margins. Gesture callbacks feed an OverScroller in positive
 * coordinates (the absolute margins), and computeScroll negates its current values and clamps them
 * into the slider's bounds before applying them. When a drag ends or a fling runs out, snap asks
 * the subclass for a target via getSnapPoint and animates there over 400 ms. mScrollState is
 * changed only through updateScrollState, which also owns the VelocityTracker, so snapping reads
 * velocity only while the state is not IDLE.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Log;

import java.lang.ref.SoftReference;

import org.jdeferred.Promise;

import tv.simple.utilities.Point;

public abstract class ThreeDScrollView extends RelativeLayout{

	private static final String TAG = "THREE-D-SCROLL-VIEW";
	
	public static enum SCROLL_STATE{
		IDLE,
		SCROLLING,
		FLINGING,
		BEFORE_SNAP,
		SNAPPING
	}
	
	public static abstract class OnPositionChangedListener{
		public abstract void onPositionChanged(Point newPosition);
	}
	
	/**
	 * Receives every touch event from onTouchEvent and dispatches to mGestureListener.
	 */
	private final GestureDetectorCompat mGestureDetector;
	private OnPositionChangedListener mOnPositionChangedListener;
	private final OverScroller mScroller;
	private FrameLayout mSlider;
	private VelocityTracker mVelocityTracker;
	
	private boolean mIsDragging;

	protected Point mCurrentPosition = new Point(0,0);
	protected SCROLL_STATE mScrollState = SCROLL_STATE.IDLE;
	private Point mSnapPoint = null;
	private Point mMaxScroll;
	/**
	 * Stored as zero or negative; setMinLeft negates the absolute value, so 50 becomes -50 and the
	 * slider can never move right of -50.
	 */
	private double mMinLeft = 0;
	private float mMinTop = 0;

	private final Context mContext;
	
	protected abstract double getSliderHeight();


	protected abstract double getSliderWidth();


	protected abstract void onClick(Point at);

	public ThreeDScrollView(final Context context) {
		this(context, null);
	}

	public ThreeDScrollView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ThreeDScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		mContext  = context;
		mGestureDetector = new GestureDetectorCompat(mContext, mGestureListener);
		mScroller = new OverScroller(mContext);
		
		createSliderView();
		
		// Leaves the slider as the only child before it is added.
		removeAllViews();
		addView(mSlider);
	}
	
	protected void onScrollStateChanged(SCROLL_STATE newState){
		
	}
	
	private void createSliderView(){
		mSlider = new FrameLayout(mContext);
	}
	protected FrameLayout getSlider(){
		return mSlider;
	}

	protected Promise<Void,Void,Void> setupSlider(){
		adjustSliderSize();
		
		return null;
	}
	
	/**
	 * Moves a view into the slider, detaching it from any other ViewGroup first; does nothing if
	 * the view is already there.
	 */
	protected void addViewToSlider(View view){
		ViewParent currentParent = view.getParent();
		if(mSlider!=currentParent){
			if(currentParent!=null){
				((ViewGroup)currentParent).removeView(view);
			}
			mSlider.addView(view);
		}
	}
	
	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener(){
		
		@Override
		public boolean onDown(MotionEvent event)
		{
			// Stops any running fling or snap animation so the new drag starts from where the
			// slider is now.
			updateScrollState(SCROLL_STATE.SCROLLING);
			mScroller.forceFinished(true);
			ViewCompat.postInvalidateOnAnimation(ThreeDScrollView.this);
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent eventStart, MotionEvent eventEnd, float velocityX, float velocityY)
		{
			mScroller.forceFinished(true);

			Point minScroll = getMinScroll();
			Point maxScroll = getMaxScroll();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSlider.getLayoutParams();

			// Minus signs are because the slider moves in the opposite direction of the drag
			if (params != null) {
				updateScrollState(SCROLL_STATE.FLINGING);
				
				// Scroller space is the negated margin space, so velocity and bounds are negated
				// too; only the faster axis gets velocity. With slider width 1000, view width 400
				// and no min left, the x range passed is 0 to 600.
				mScroller.fling(
						(int)Math.abs(params.leftMargin),
						(int)Math.abs(params.topMargin),
						(int)(Math.abs(velocityX) > Math.abs(velocityY) ? (-1 * velocityX) : 0),
						(int)(Math.abs(velocityY) > Math.abs(velocityX) ? (-1 * velocityY) : 0),
						(int)(-1 * minScroll.getX()), (int)(-1 * maxScroll.getX()),
						(int)(-1 * minScroll.getY()), (int)(-1 * maxScroll.getY())
				);
			}
			ViewCompat.postInvalidateOnAnimation(ThreeDScrollView.this);
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent eventStart, MotionEvent eventEnd, float distanceX, float distanceY)
		{
			updateScrollState(SCROLL_STATE.SCROLLING);
			mScroller.forceFinished(true);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSlider.getLayoutParams();

			// Scroll along the dominant axis only
			if (params != null) {
				// A zero-duration startScroll lets the next computeScroll apply the move at once
				// along the dominant axis.
				if (Math.abs(distanceX) >= Math.abs(distanceY)) {
					mScroller.startScroll(
							Math.abs(params.leftMargin),
							Math.abs(params.topMargin),
							(int)distanceX,
							0,
							0
					);
				} else {
					mScroller.startScroll(
							Math.abs(params.leftMargin),
							Math.abs(params.topMargin),
							0,
							(int)distanceY,
							0
					);
				}
			}
			ViewCompat.postInvalidateOnAnimation(ThreeDScrollView.this);
			return true;
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e){
			updateScrollState(SCROLL_STATE.IDLE);
			// Converts the tap into slider coordinates: position (-200,-50) and tap (30,40) give
			// (230,90).
			onClick(new Point(Math.abs(mCurrentPosition.getX())+e.getX(),Math.abs(mCurrentPosition.getY())+e.getY()));
			return true;
		}
	};
	
	private Point getMinScroll(){
		return new Point(mMinLeft,mMinTop);
	}
	
	public void setMinLeft(double left){
		mMinLeft = -1 *  Math.abs(left);
	}
	
	/**
	 * Cached until adjustSliderSize clears it. Width 1000 in a 400 view gives -600; a 300 slider
	 * gives min(100,0) = 0, so a slider smaller than the view cannot scroll.
	 */
	private Point getMaxScroll(){
	 
		if(mMaxScroll==null){
		
			double maxXOffset = getSliderWidth();
			double maxYOffset = getSliderHeight();
	
			mMaxScroll = new Point((int)Math.min(-1 * (maxXOffset - getWidth()),0),(int)Math.min(-1 * (maxYOffset - getHeight()),0));
		}
		
		return mMaxScroll;
	}

	public void setPositionWithinBounds(Point point){
		Point minScroll = getMinScroll();
		Point maxScroll = getMaxScroll();
		
		// Clamps each axis between max (most negative) and min: x = -700 with bounds 0 and -600
		// gives min(-700,0) = -700, then max(-700,-600) = -600.
		setPosition(new Point(Math.max(Math.min(point.getX(), minScroll.getX()), maxScroll.getX()), Math.max(Math.min((int)point.getY(), minScroll.getY()), maxScroll.getY())));
	}
	
	
	private void setPosition(Point position) {
		boolean hasChanged = false;
		RelativeLayout.LayoutParams sliderParams = (RelativeLayout.LayoutParams) mSlider.getLayoutParams();
		if (sliderParams != null) {
			
			// The listener is told only when an integer margin actually moves; mCurrentPosition is
			// left alone when the slider has no layout params.
			if(sliderParams.leftMargin!=(int)position.getX() || sliderParams.topMargin!=(int)position.getY()) hasChanged = true;
			
			sliderParams.leftMargin = (int) position.getX();
			sliderParams.topMargin = (int) position.getY();
			
			mSlider.setLayoutParams(sliderParams);
		
			if(hasChanged && mOnPositionChangedListener!=null) mOnPositionChangedListener.onPositionChanged(position);
			
			mCurrentPosition = position;
		}
	}
	
	public Point getPosition(){
		return mCurrentPosition;
	}

	protected void adjustSliderSize() {
		Log.d(TAG,"adjustSliderSize()");
		int width,heigh = 0;
		
		
		// The slider is never made smaller than this view; before layout getWidth and getHeight
		// are 0.
		width = Math.max((int)getSliderWidth(),getWidth());
		heigh = Math.max((int)getSliderHeight(),getHeight()); 
		
		if (mSlider != null) {
			RelativeLayout.LayoutParams sliderParams = (RelativeLayout.LayoutParams) mSlider.getLayoutParams();
			if(sliderParams==null){
				sliderParams = new RelativeLayout.LayoutParams(width,heigh);
			}else{
				sliderParams.width = width;
				sliderParams.height = heigh;
			}
			sliderParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			sliderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mSlider.setLayoutParams(sliderParams);
		
		}
		
		// remove the saved max scroll
		mMaxScroll = null;
	}
	
	public void setOnPositionChangedListener(OnPositionChangedListener listener){
		mOnPositionChangedListener = listener;
	}
	protected abstract Point getSnapPoint(int x, int y, float xVelocity, float yVelocity);

	
	/**
	 * Snaps from the slider's current margins, or just goes IDLE when it has no layout params yet.
	 */
	protected Point snap() {
		Point rv = null;
		LayoutParams params = (LayoutParams)mSlider.getLayoutParams();
		if(params!=null){
			rv = snap(params.leftMargin, params.topMargin);
		}else{
			updateScrollState(SCROLL_STATE.IDLE);
		}

		return rv;
	}
	
	protected Point snap(final int x, final int y) {
		return snap(x, y, null, false);
	}

	protected Point snap(final int x, final int y, final IListener<Point> listener,final boolean exactY) {
		Point rv = null;
		// While an animated snap is pending, repeated calls return the same target instead of
		// restarting the animation.
		if(mScrollState == SCROLL_STATE.SNAPPING) return mSnapPoint;
		
		updateScrollState(SCROLL_STATE.BEFORE_SNAP);
		ViewCompat.postInvalidateOnAnimation(ThreeDScrollView.this);
		
		if (mSlider != null && !(mScrollState.equals(SCROLL_STATE.FLINGING))) {
			final RelativeLayout.LayoutParams sliderParams = (RelativeLayout.LayoutParams)mSlider.getLayoutParams();
			if (sliderParams != null) {
				if(exactY){
					// With exactY the given point is used as the target directly, forced
					// non-positive, skipping getSnapPoint.
					rv = new Point(Math.abs(x) * -1, Math.abs(y) * -1);
				}else{
					float xVelocity = 0,yVelocity = 0;
					if(mVelocityTracker!=null){
						// Units of 1000 give pixels per second; the tracker exists only while the
						// state is not IDLE.
						mVelocityTracker.computeCurrentVelocity(1000);
						xVelocity = mVelocityTracker.getXVelocity();
						yVelocity = mVelocityTracker.getYVelocity();
					}
					rv = getSnapPoint(Math.abs(x) * -1, Math.abs(y) * -1, xVelocity, yVelocity);
				}
				// Distance in scroller space: margin -120 and target -200 give -(-200 - -120) =
				// 80, so the scroller runs from 120 to 200 and computeScroll sets margin -200.
				int xOffset = Math.round((long)(rv.getX() - sliderParams.leftMargin))*-1;
				int yOffset = Math.round((long)(rv.getY() - sliderParams.topMargin))*-1;


				if (xOffset == 0 && yOffset == 0) {
					updateScrollState(SCROLL_STATE.IDLE);
					if(listener!=null){
						listener.onComplete(null);
					}
				} else {
					mSnapPoint = rv;
					Log.d(TAG,"Snap to "+rv.getX()+":"+rv.getY());
					updateScrollState(SCROLL_STATE.SNAPPING);
					mScroller.forceFinished(true);

					mScroller.startScroll(Math.abs(sliderParams.leftMargin), Math.abs(sliderParams.topMargin), xOffset, yOffset, 400);

					if(listener!=null){
						final SoftReference<Point> closestRef = new SoftReference<Point>(rv);
						// Runs 450 ms later, after the 400 ms animation, keeping the state
						// SNAPPING until then so snap keeps returning mSnapPoint; the Handler
						// posts to the calling thread's looper.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable(){

							@Override
							public void run() {
								mSnapPoint = null;
								updateScrollState(SCROLL_STATE.IDLE);
								listener.onComplete(closestRef.get());
							}}, 450);
					}else{
						// Without a listener the state drops to IDLE at once while computeScroll
						// keeps animating the scroller.
						updateScrollState(SCROLL_STATE.IDLE);
					}
				}
			}else{
				updateScrollState(SCROLL_STATE.IDLE);
				if(listener!=null) listener.onComplete(null);
				rv = new Point(x,y);
			}
		}else{
			updateScrollState(SCROLL_STATE.IDLE);
			if(listener!=null) listener.onComplete(null);
			rv = new Point(x,y);
		}
		
		return rv;
	}
	
	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {
		if(mVelocityTracker!=null){
			// Events reach the tracker only when it exists, so an event that arrives while IDLE is
			// not recorded; the tracker is created when onDown sets SCROLLING.
			mVelocityTracker.addMovement(event);
		}
		
		if (!(mGestureDetector.onTouchEvent(event))){
			
			// Up or cancel events that the detector reports as unhandled, such as the end of a
			// drag without a fling, trigger a snap here; a fling instead snaps from computeScroll
			// when it runs out.
			switch (event.getAction()) {
			case MotionEvent.ACTION_CANCEL:	
			case MotionEvent.ACTION_UP:
				snap();
				break;
				
			}
		}
		return true;
	}

    @Override
    public void computeScroll() {
    	super.computeScroll();
        // The framework calls this while drawing after postInvalidateOnAnimation; scroller values
        // are negated back into margin space and clamped.
        if (mScroller.computeScrollOffset()) {
            setPositionWithinBounds(new Point(mScroller.getCurrX() * -1, mScroller.getCurrY() * -1));
        } else if(mScrollState == SCROLL_STATE.FLINGING){
        	snap();
        }
    }
    
    
    /**
     * Calls onScrollStateChanged only on a real change, obtains a VelocityTracker when leaving
     * IDLE and recycles it when returning to IDLE.
     */
    private void updateScrollState(SCROLL_STATE newState){
    	if(!newState.equals(mScrollState)){
    		mScrollState = newState;
    		onScrollStateChanged(newState);
    		if(newState!=SCROLL_STATE.IDLE){
    			if(mVelocityTracker == null) {
    				// Retrieve a new VelocityTracker object to watch the velocity of a motion.
    				mVelocityTracker = VelocityTracker.obtain();
    			}
    		}else if(mVelocityTracker!=null){
    			mVelocityTracker.recycle();
    			mVelocityTracker = null;
    		}
    	}
    }
}
