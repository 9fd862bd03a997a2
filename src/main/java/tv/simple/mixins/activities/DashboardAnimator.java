/*
 * Dims the dashboard body and title bar and blocks touches while the media server dashboard is
 * open, then restores them when it closes. Two bus channels, subscribed in the constructor, drive
 * this. Opening disables touches before fading both views; closing starts both reveal animations
 * and then re-enables touches.
 */
package tv.simple.mixins.activities;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.caldavex.helpers.events.EventBus;
import com.caldavex.helpers.utility.Log;

import tv.simple.R;
import tv.simple.config.BUS;
import tv.simple.ui.fragment.TitleBarFragment;
import tv.simple.ui.view.TouchInterceptorLayout;

public class DashboardAnimator {
    private static final String TAG = "DASHBOARD-ANIMATOR";

    private final View mTitleBarView;
    private final TitleBarFragment mTitleBarFragment;
    private final TouchInterceptorLayout mBodyTouchInterceptor;

    public DashboardAnimator(TitleBarFragment titleBarFragment, TouchInterceptorLayout bodyTouchInterceptor, EventBus bus) {
        mTitleBarFragment = titleBarFragment;
        // The fragment's view must already exist, because the title bar is looked up inside it
        // when the animator is built.
        mTitleBarView = titleBarFragment.getView().findViewById(R.id.title_bar);
        mBodyTouchInterceptor = bodyTouchInterceptor;

        startListening(bus);
    }

    private void startListening(EventBus bus) {
        bus.addVoidSubscriber(BUS.MEDIA_SERVER_DASHBOARD_OPENED.code(), new EventBus.ChannelSubscriber<Void>() {
            @Override public void receive(Void data) {
                onDashboardOpen();
            }
        });

        Log.d(TAG, "added open subscriber");

        bus.addVoidSubscriber(BUS.MEDIA_SERVER_DASHBOARD_CLOSED.code(), new EventBus.ChannelSubscriber<Void>() {
            @Override public void receive(Void data) {
                onDashboardClose();
            }
        });

        Log.d(TAG, "added close subscriber");
    }

    private void onDashboardOpen() {
        fadeGridAndTitleBar();
    }

    private void onDashboardClose() {
        revealGridAndTitleBar();
    }

    private void fadeGridAndTitleBar() {
        disableTouches();

        fadeGrid();
        fadeTitleBar();

        Log.d(TAG, "Fade contents");
    }

    public void fadeGrid() {
        // Animates opacity from full to a quarter over 250 ms; setFillAfter keeps the view at 0.25
        // after the animation ends instead of snapping back to full.
        Animation anim = new AlphaAnimation(1.0f, 0.25f);
        anim.setDuration(250);
        anim.setFillAfter(true);
        mBodyTouchInterceptor.startAnimation(anim);
    }

    public void fadeTitleBar() {
        Animation anim = new AlphaAnimation(1.0f, 0.25f);
        anim.setDuration(250);
        anim.setFillAfter(true);
        mTitleBarView.startAnimation(anim);
    }

    /**
     * Turns off both the body's touch interception and the title bar's click listeners, so taps on
     * the dimmed views do nothing while the dashboard is open.
     */
    private void disableTouches() {
        mBodyTouchInterceptor.setAllowTouches(false);
        mTitleBarFragment.disableViewClickListeners(mTitleBarView);
    }

    private void revealGridAndTitleBar() {
        revealGrid();
        revealTitleBar();

        Log.d(TAG, "Unfade contents");

        enableTouches();
    }

    public void revealGrid() {
        // Starts from 0.25, the level the fade leaves behind, so the reveal does not jump.
        Animation anim = new AlphaAnimation(0.25f, 1.0f);
        anim.setDuration(250);
        anim.setFillAfter(true);
        mBodyTouchInterceptor.startAnimation(anim);
    }

    public void revealTitleBar() {
        Animation anim = new AlphaAnimation(0.25f, 1.0f);
        anim.setDuration(250);
        anim.setFillAfter(true);
        mTitleBarView.startAnimation(anim);
    }

    private void enableTouches() {
        mBodyTouchInterceptor.setAllowTouches(true);
        mTitleBarFragment.enableViewClickListeners();
    }
}
