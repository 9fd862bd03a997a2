/*
 * Forwards a click to onClickRegistered only when more than the throttle duration has passed since
 * the last forwarded click, so rapid repeated taps are dropped. Dropped clicks do not move the
 * timestamp.
 */
package com.caldavex.helpers.listener;

import android.view.View;

import java.util.Date;

public abstract class ThrottledClickListener implements View.OnClickListener {

    private static final long DEFAULT_THROTTLE_DURATION = 1000;//1 second default
    private final Long mThrottleDuration;
    private Date mLastClickTime;

    public ThrottledClickListener(){
        this(DEFAULT_THROTTLE_DURATION);
    }

    public ThrottledClickListener(Long throttleDuration){
        this.mThrottleDuration = throttleDuration;
    }

    @Override
    public void onClick(View view) {
        if(waitTimeHasPassed()){
            onClickRegistered(view);
            // Stamped after the handler returns, so the window starts when handling finishes; if
            // onClickRegistered throws, no stamp is recorded.
            mLastClickTime = new Date();
        }
    }

    private boolean waitTimeHasPassed() {
        // The comparison is strict: with the default 1000 ms, a click 1000 ms after the last one
        // is dropped and one at 1001 ms goes through.
        return (mLastClickTime == null)
                || (new Date().getTime() - getmLastClickTime() > mThrottleDuration);
    }

    public Long getmLastClickTime(){
        // Calling this before any click stores now as the timestamp, so a click within the next
        // window is then dropped.
        if(mLastClickTime == null){
            mLastClickTime = new Date();
        }
        return mLastClickTime.getTime();
    }

    public abstract void onClickRegistered(View view);
}
