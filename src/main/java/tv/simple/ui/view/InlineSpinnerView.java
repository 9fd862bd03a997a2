/*
 * An inline loading indicator: a rotating icon with a message that can switch to a confirmation
 * icon and message before hiding itself. show posts showSpinner after a delay, and
 * showConfirmation stops the rotation and schedules hide after a set duration. hide cancels both
 * pending posts. Two handlers hold these posts, and the optional show and hide animations wrap the
 * visibility changes. The icon, its margin and its diameter come from XML attributes at
 * construction.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.view.TextViewHelpers;
import com.caldavex.helpers.view.ViewHelpers;

import tv.simple.R;

public class InlineSpinnerView extends LinearLayout {

    /**
     * Holds the pending delayed showSpinner post; each show call replaces it, and hide clears it.
     */
    private Handler mShowDelayedHandler;
    private Handler mConfirmationHandler;
    /**
     * Even at 0, show still posts, so the spinner appears on a later message-loop pass, not during
     * the call.
     */
    private int delayMS = 0;
    private int confirmDurationMS = 5000;
    private Animation showAnimation;
    private Animation hideAnimation;
    private String mSpinningMessage = Helpers.getStringValue(R.string.loading);
    private String mConfirmationMessage = Helpers.getStringValue(R.string.loading_done);
    private Drawable mDrawable;
    private int mSpinnerMargin;
    private int mSpinnerDiameter;

    public InlineSpinnerView(Context context) {
        this(context, null);
    }

    public InlineSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewHelpers.getLayoutInflater().inflate(R.layout.view_inline_spinner, this);

        // Attributes are read by index in styleable order: drawable, margin, diameter. Missing
        // dimensions stay 0, which setupIcon treats as unset.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.InlineSpinnerView, 0, 0);
        if (attributes != null) {
            mDrawable = attributes.getDrawable(0);
            mSpinnerMargin = attributes.getDimensionPixelSize(1, 0);
            mSpinnerDiameter = attributes.getDimensionPixelSize(2, 0);
        }

        // Must run after the attributes are read, since it uses the margin and diameter.
        setupIcon();

        // When laid out side by side, the message gets a left margin to separate it from the icon;
        // a vertical layout keeps its own spacing.
        if (getOrientation() == HORIZONTAL) {
            final TextView text = (TextView) findViewById(R.id.message);

            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) text.getLayoutParams();

            if (params != null) {
                params.leftMargin = Helpers.getPixelsfromDimenstionValue(R.dimen.dips_15);
                text.setLayoutParams(params);
            }
        }
    }

    /**
     * Overrides the icon's layout params only for positive values. With a margin of 8, all four
     * margins become 8; with a diameter of 0, the layout's own size is kept.
     */
    private void setupIcon() {
        ImageView icon = (ImageView) findViewById(R.id.icon);

        LayoutParams iconParams = null;
        if (icon != null) {
            iconParams = (LayoutParams) icon.getLayoutParams();
        }

        if (icon != null && iconParams != null) {
            if (mSpinnerMargin > 0) {
                iconParams.leftMargin = mSpinnerMargin;
                iconParams.rightMargin = mSpinnerMargin;
                iconParams.topMargin = mSpinnerMargin;
                iconParams.bottomMargin = mSpinnerMargin;
            }

            if (mSpinnerDiameter > 0) {
                iconParams.width = mSpinnerDiameter;
                iconParams.height = mSpinnerDiameter;
            }

            icon.setLayoutParams(iconParams);
        }
    }

    /**
     * Cancels any earlier pending show, so repeated calls restart the delay instead of stacking.
     * With delayMS 500 and calls at 0 ms and 300 ms, the spinner appears at 800 ms.
     */
    public InlineSpinnerView show() {
        if (mShowDelayedHandler != null) {
            mShowDelayedHandler.removeCallbacksAndMessages(null);
        }

        // new Handler binds to the calling thread's looper, so show must be called on a thread
        // that has one, normally the UI thread.
        mShowDelayedHandler = new Handler();
        mShowDelayedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSpinner();
            }
        }, delayMS);

        return this;
    }

    /**
     * Shows at once, ignoring delayMS; it is also the target of the delayed post from show.
     */
    public InlineSpinnerView showSpinner() {
        if (showAnimation != null) {
            showAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            this.startAnimation(showAnimation);
        }
        setVisibility(View.VISIBLE);

        // Each call resets the icon and message, so a view left showing the confirmation returns
        // to the spinning state.
        final ImageView icon = (ImageView) ViewHelpers.getView(R.id.icon, this);
        if (mDrawable != null) {
            ViewHelpers.setDrawable(icon, mDrawable);
        } else {
            ViewHelpers.setDrawable(icon, R.drawable.icon_transferring);
        }

        TextViewHelpers.setText(mSpinningMessage, R.id.message, this);
        // The rotation runs on the icon alone, which leaves the container free for the show and
        // hide animations.
        final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.rotation);
        if (anim != null) {
            icon.startAnimation(anim);
        }
        return this;
    }

    /**
     * Changes no visibility: on a hidden view, the swapped icon and text are not seen until it is
     * shown.
     */
    public InlineSpinnerView showConfirmation(final IListener<Void> onDone) {
        ViewHelpers.getView(R.id.icon, this).clearAnimation();
        ViewHelpers.setDrawable(ViewHelpers.getView(R.id.icon, this), R.drawable.icon_confirm);

        TextViewHelpers.setText(mConfirmationMessage, R.id.message, this);

        // Replacing the earlier post means only the latest call's onDone runs; an earlier callback
        // is dropped.
        if (mConfirmationHandler != null) {
            mConfirmationHandler.removeCallbacksAndMessages(null);
        }

        mConfirmationHandler = new Handler();
        mConfirmationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // onDone runs whether or not the view was still visible when the duration ended.
                if (getVisibility() == VISIBLE) {
                    hide();
                }

                if (onDone != null) {
                    onDone.onComplete(null);
                }
            }
        }, confirmDurationMS);
        return this;
    }

    /**
     * With a hide animation, visibility becomes GONE only when the animation ends; without one, it
     * changes at once.
     */
    public InlineSpinnerView hide() {
        if (hideAnimation != null) {
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            this.startAnimation(hideAnimation);
        } else {
            setVisibility(View.GONE);
        }

        // Cancelling both posts stops a pending delayed show from reappearing after hide, and
        // drops a pending auto-hide together with its onDone callback.
        if (mConfirmationHandler != null) {
            mConfirmationHandler.removeCallbacksAndMessages(null);
        }

        if (mShowDelayedHandler != null) {
            mShowDelayedHandler.removeCallbacksAndMessages(null);
        }

        return this;
    }

    public int getDelayMS() {
        return delayMS;
    }

    /**
     * Takes effect on the next show; a post already scheduled keeps its old delay.
     */
    public InlineSpinnerView setDelayMS(int delayMS) {
        this.delayMS = delayMS;
        return this;
    }

    public int getConfirmDurationMS() {
        return confirmDurationMS;
    }

    public InlineSpinnerView setConfirmDurationMS(int confirmDurationMS) {
        this.confirmDurationMS = confirmDurationMS;
        return this;
    }

    public Animation getShowAnimation() {
        return showAnimation;
    }

    /**
     * showSpinner sets its own listener on this animation each time it starts, replacing any
     * listener set earlier; hide does the same for the hide animation.
     */
    public InlineSpinnerView setShowAnimation(Animation showAnimation) {
        this.showAnimation = showAnimation;
        return this;
    }

    public Animation getHideAnimation() {
        return hideAnimation;
    }

    public InlineSpinnerView setHideAnimation(Animation hideAnimation) {
        this.hideAnimation = hideAnimation;
        return this;
    }

    public InlineSpinnerView setSpinningMessage(String message) {
        mSpinningMessage = message;
        return this;
    }

    public InlineSpinnerView setConfirmationMessage(String confirmationMessage) {
        mConfirmationMessage = confirmationMessage;
        return this;
    }

    public InlineSpinnerView setTextColor(int color) {
        final TextView textView = (TextView) this.findViewById(R.id.message);
        textView.setTextColor(color);
        return this;
    }

}
