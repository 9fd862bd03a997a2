/*
 * Relative layout that can stop its children from receiving touches: while blocked,
 * onInterceptTouchEvent claims every event, and otherwise the default interception applies.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.caldavex.helpers.utility.Log;

public class TouchInterceptorLayout extends RelativeLayout {

    private static final String TAG = "TOUCH-INTERCEPTOR";
    private boolean mAllowTouches = true;

    public TouchInterceptorLayout(Context context) {
        super(context);
    }

    public TouchInterceptorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchInterceptorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAllowTouches(boolean allowTouches) {
        if (allowTouches) {
            Log.d(TAG, "Touches are now allowed");
        } else {
            Log.d(TAG, "Touches are now blocked");
        }

        // Read on each intercept check, so a change applies from the next touch event onward.
        mAllowTouches = allowTouches;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true hands the event to this layout's own onTouchEvent, so children receive no
        // new events while blocked.
        boolean isInterception = true;

        if (mAllowTouches) {
            isInterception = super.onInterceptTouchEvent(ev);
        } else {
            Log.d(TAG, "Touch is blocked");
        }

        return isInterception;
    }
}
