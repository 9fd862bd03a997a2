// Stand-in for jfeinstein10's SlidingMenu library: a menu behind the activity's content, shown by sliding the content aside.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int SLIDING_CONTENT = 1;

	// the width of the left edge from which a swipe opens the menu, as in the library
	private static final int MARGIN_THRESHOLD_DIPS = 48;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final int mTouchSlop;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindWidth;
	private float mFadeDegree;
	private boolean mMenuShowing;
	private boolean mTouchAllowed;
	private float mDownX;

	private final Runnable mHideBehind = new Runnable() {
		@Override
		public void run() {
			if (!mMenuShowing) {
				mBehind.setVisibility(INVISIBLE);
			}
		}
	};

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(INVISIBLE);
		addView(mBehind, new LayoutParams(0, LayoutParams.MATCH_PARENT));
		mAbove = new FrameLayout(context);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	// SLIDING_CONTENT, the only style offered: the activity's content moves into the upper layer, over the menu
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = contentParent.getChildAt(0);
		contentParent.removeView(content);
		contentParent.addView(this);
		mAbove.addView(content);
		showContent();
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view);
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	// the app sets no shadow drawable, so there is no shadow to size
	public void setShadowWidthRes(int resId) {
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setBehindWidth(int width) {
		mBehindWidth = width;
		mBehind.getLayoutParams().width = width;
		mBehind.requestLayout();
		if (mMenuShowing) {
			mAbove.setTranslationX(width);
		}
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		mMenuShowing = true;
		mBehind.setVisibility(VISIBLE);
		mBehind.animate().alpha(1);
		mAbove.animate().translationX(mBehindWidth);
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		mMenuShowing = false;
		if (animate) {
			mBehind.animate().alpha(1 - mFadeDegree);
			mAbove.animate().translationX(0).withEndAction(mHideBehind);
		} else {
			mBehind.animate().cancel();
			mAbove.animate().cancel();
			mBehind.setAlpha(1 - mFadeDegree);
			mAbove.setTranslationX(0);
			mHideBehind.run();
		}
	}

	// an open menu closes on a touch of the content; a closed one opens by a swipe from the left margin
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getX();
				mTouchAllowed = mMenuShowing ? mDownX >= mBehindWidth
						: mTouchModeAbove == TOUCHMODE_MARGIN && mDownX <= MARGIN_THRESHOLD_DIPS * getResources().getDisplayMetrics().density;
				return mMenuShowing && mTouchAllowed;
			case MotionEvent.ACTION_MOVE:
				return mTouchAllowed && Math.abs(event.getX() - mDownX) > mTouchSlop;
			default:
				return false;
		}
	}

	/**
	 * Nothing moves until the finger lifts, unlike the library's menu, whose content follows the
	 * drag.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mTouchAllowed && event.getActionMasked() == MotionEvent.ACTION_UP) {
			if (event.getX() - mDownX > mTouchSlop) {
				showMenu();
			} else if (mMenuShowing) {
				showContent();
			}
		}
		return mTouchAllowed;
	}
}
