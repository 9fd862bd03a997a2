/*
 * Base overlay fragment that sits over the activity content, with a full-screen catcher view
 * behind it. On attach it asks an optional DashboardAnimator to fade the grid. On detach it
 * notifies registered OnDetachListeners and then reveals the grid again. The catcher view, with id
 * filter_overlay, is created in or reused from the activity content root; a click on it hides it
 * and presses back. positionFragment pins the fragment container below another view by rewriting
 * its FrameLayout margins.
 */
package tv.simple.ui.fragment.focus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.view.ViewHelpers;

import java.io.Serializable;
import java.util.ArrayList;

import tv.simple.R;
import tv.simple.mixins.activities.DashboardAnimator;
import tv.simple.ui.fragment.BaseFragment;

public class FocusActivityOverlayFragment<StoredData extends Serializable> extends BaseFragment<StoredData> {
    private final static String TAG = "FOCUS-OVERLAY-FRAGMENT";

    /**
     * Optional; every use in the lifecycle methods checks it for null.
     */
    protected DashboardAnimator mDashboardAnimator;
    /**
     * Shared catcher view; it is created lazily and is hidden in onStop and in hide().
     */
    private View mOverlay;
    private final ArrayList<OnDetachListener> mOnDetachListeners = new ArrayList<OnDetachListener>();

    public FocusActivityOverlayFragment(StoredData data) {
        super(data);
    }

    public void setDashboardAnimator(DashboardAnimator dashboardAnimator) {
        mDashboardAnimator = dashboardAnimator;
    }

    public DashboardAnimator getDashboardAnimator(DashboardAnimator dashboardAnimator) {
        return mDashboardAnimator;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (mDashboardAnimator != null) {
            mDashboardAnimator.fadeGrid();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Listeners run before the grid is revealed.
        for (OnDetachListener onDetachListener : mOnDetachListeners) {
            onDetachListener.onDetach();
        }

        if (mDashboardAnimator != null) {
            mDashboardAnimator.revealGrid();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping hides the catcher so it does not go on blocking touches on the activity.
        hideFilterOverlay();
        Log.d(TAG, "Stopping");
    }

    public FocusActivityOverlayFragment addOnDetachListener(OnDetachListener onDetachListener) {
        // A listener already present, compared by equals, is not added again, so it runs once per
        // detach.
        if (!mOnDetachListeners.contains(onDetachListener)) {
            mOnDetachListeners.add(onDetachListener);
        }

        return this;
    }

    public FocusActivityOverlayFragment removeOnDetachListener(OnDetachListener onDetachListener) {
        mOnDetachListeners.remove(onDetachListener);

        return this;
    }

    /**
     * Only the top is non-zero, set to the under-view's bottom edge, so by default
     * positionFragment changes only topMargin; subclasses may override this to set other sides.
     */
    protected Rect getMargins(View filter) {
        Rect rect = new Rect();
        rect.right = 0;
        rect.top = filter.getBottom();
        rect.left = 0;
        rect.bottom = 0;

        return rect;
    }

    public FocusActivityOverlayFragment positionFragment(int underViewId, int filterId) {
        return positionFragment(underViewId, filterId, 0, 0, 0, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public FocusActivityOverlayFragment positionFragment(int underViewId, int filterId, int leftAdjust, int topAdjust, int rightAdjust, int bottomAdjust) {
        Activity activity = getActivity();
        if (activity != null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(size);
            } else {
                //noinspection deprecation
                size.x = display.getWidth();
                //noinspection deprecation
                size.y = display.getHeight();
            }

            View filter = activity.findViewById(underViewId);
            int[] coordinates = new int[2];
            if (filter != null) {
                filter.getLocationInWindow(coordinates);
            }
            ViewGroup root = getActivityRootView();

            try {
                // Any exception from here on, including a null under-view reaching getMargins, is
                // printed and skips the layout update.
                FrameLayout.LayoutParams params = ViewHelpers.getFrameLayoutParam(filterId, root);
                Rect margins = getMargins(filter);

                // Each margin is applied only when it is positive, so a side at 0 keeps its
                // current value and its adjust is ignored. For example, a bottom edge of 120 with
                // topAdjust -20 gives topMargin 100.
                if (margins.left > 0) {
                    params.leftMargin = margins.left + leftAdjust;
                }

                if (margins.right > 0) {
                    params.rightMargin = margins.right + rightAdjust;
                }

                if (margins.top > 0) {
                    params.topMargin = margins.top + topAdjust;
                }

                if (margins.bottom > 0) {
                    params.bottomMargin = margins.bottom + bottomAdjust;
                }

                ViewHelpers.setFrameLayoutParams(params, filterId, getActivityRootView());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return this;
    }

    public FocusActivityOverlayFragment positionFragment(int underViewId) {
        // Pulls the panel up by the arrow's height; mRootView must already be laid out for that
        // height to be non-zero.
        return positionFragment(
                underViewId, R.id.filter_focus_fragment,
                0, mRootView.findViewById(R.id.filter_arrow).getHeight() * -1, 0, 0);
    }

    private FocusActivityOverlayFragment deployFilterOverlay() {
        if (getScreenOverlay() != null) {
            getScreenOverlay().setVisibility(View.VISIBLE);
        }
        return this;
    }

    protected View getScreenOverlay() {
        // Because creation is lazy, callers get null only when the activity or its content root is
        // unavailable.
        if (mOverlay == null) {
            createScreenOverlayView();
        }

        return mOverlay;
    }

    protected ViewGroup getActivityRootView() {
        Activity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    return (ViewGroup) decorView.findViewById(android.R.id.content);
                }
            }
        }

        return null;
    }

    protected void createScreenOverlayView() {
        // Reusing an existing filter_overlay keeps a single catcher in the content root even when
        // several overlay fragments create one.
        if (mOverlay == null) {
            ViewGroup highestView = getActivityRootView();
            if (highestView != null) {
                View existingOverlay = highestView.findViewById(R.id.filter_overlay);
                if (existingOverlay == null) {
                    mOverlay = new View(getActivity());
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    mOverlay.setLayoutParams(params);
                    mOverlay.setId(R.id.filter_overlay);
                    // Added last, so it draws above the existing content.
                    highestView.addView(mOverlay);
                } else {
                    mOverlay = existingOverlay;
                    mOverlay.setVisibility(View.VISIBLE);
                }

                // The listener is rebound on reuse, so a click dismisses this fragment rather than
                // the one that created the view.
                mOverlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onOverlayClicked(view);
                    }
                });
            }
        }
    }

    public void onOverlayClicked(View view) {
        // The catcher is hidden first, and the activity's back handling runs after.
        hideFilterOverlay();
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    private void hideFilterOverlay() {
        if (mOverlay != null) {
            mOverlay.setVisibility(View.GONE);
        }
    }

    public FocusActivityOverlayFragment show() {
        // show() restores both the catcher and the content; hide() reverses both.
        deployFilterOverlay();
        if (mRootView != null) {
            mRootView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public FocusActivityOverlayFragment hide() {
        if (mRootView != null) {
            mRootView.setVisibility(View.GONE);
        }

        hideFilterOverlay();

        return this;
    }

    public interface OnDetachListener {
        void onDetach();
    }
}
