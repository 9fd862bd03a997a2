/*
 * Draws a title bar that shows a title and subtitle built from a display date and label, manages
 * four icon slots whose visibility decides where the title is anchored, and hosts a pull-down
 * dashboard with logout and settings buttons. onCreateView must run first, because it inflates and
 * caches the views that every other method reads. A vertical drag on the title bar, or a local
 * OPEN_DASHBOARD broadcast, opens the dashboard. Opening and closing keep mIsOpen, the dashboard
 * height, focusability and click listeners in step, and post events on the event bus. On resume
 * the Chromecast button is placed in slot 3, whose visibility then follows a local availability
 * broadcast. A nested Marquee rotates several subtitle strings with fades, and OptionsMenu adds or
 * finds a tagged OptionsFragment and runs registered setup routines on it.
 */
package tv.simple.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.events.EventBus;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Disableable;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.view.ViewHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.R;
import tv.simple.bigscreen.ChromeCastWorker;
import tv.simple.bigscreen.Receiver;
import tv.simple.bigscreen.Sender;
import tv.simple.bigscreen.SenderFactory;
import tv.simple.config.BUS;
import tv.simple.config.Constants;
import tv.simple.mixins.activities.DashboardAnimator;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;
import tv.simple.mixins.activities.starters.SettingsActivityStarter;
import tv.simple.mixins.activities.starters.SplashScreenActivityStarter;
import tv.simple.model.AirDate;
import tv.simple.ui.fragment.focus.OptionsFragment;
import tv.simple.ui.view.DashboardPullDownView;
import tv.simple.ui.view.SettingsDashboardView;
import tv.simple.ui.view.TouchInterceptorLayout;
import tv.simple.utilities.DisableableClickListener;
import tv.simple.worker.Initialize;

/**
 * Implements OnTouchListener because onCreateView installs this fragment as the title bar's touch
 * listener, and those touches drive the dashboard drag.
 */
public class TitleBarFragment extends BaseFragment implements View.OnTouchListener {

    /**
     * Log tag; some calls below pass the literal "TITLE" instead, which is the same value.
     */
    private static final String TAG = "TITLE";
    private View mTitleBar;
    private TextView mTitleView;
    private TextView mSubTitleView;
    private SettingsDashboardView mDashboard;
    private BroadcastReceiver broadcastReceiverChromeCast;
    private Marquee mSubtitleMarquee;
    /**
     * Y coordinate recorded on ACTION_DOWN; on ACTION_UP it is subtracted from the new Y to get
     * both the drag distance and the drag direction.
     */
    private float mStartDragPosition;
    /**
     * Height the dashboard gets when it opens, read from the pull-down container in onCreateView;
     * closing sets the height back to 0.
     */
    private int mDashboardHeight;
    /**
     * Tracked open state; toggleOpen uses it so that a drag down only opens a closed dashboard and
     * a drag up only closes an open one.
     */
    private boolean mIsOpen = false;
    /**
     * Cleared by disableDashboard. When false, onTouch leaves title bar touches unhandled, but the
     * OPEN_DASHBOARD broadcast can still open the dashboard.
     */
    private boolean mDashboardEnabled = true;

    private enum DRAG_DIRECTION {
        UP, DOWN
    }
    private TextView mAMPMView;

    /**
     * Input for setTitle(DisplayData). A null date gives an empty time string, and a null label
     * leaves the title text empty.
     */
    public interface DisplayData {
        public Date getDisplayDate();
        public String getDisplayLabel();
    }

    /**
     * Registered in onResume and unregistered in onPause. It calls openDashboard directly, so
     * neither mDashboardEnabled nor mIsOpen is checked.
     */
    BroadcastReceiver mOpenDashboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openDashboard();
        }
    };

    /**
     * How a date relates to the current day; only used to pick the subtitle text.
     */
    private enum RELATIVE_DATE {
        TODAY, TOMORROW, OTHER;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_title_bar, container, false);
        // Must follow the inflate, since cacheViews reads mRootView, and must precede
        // closeDashboard, which needs mDashboard.
        cacheViews();
        // Passing true forces the collapse path even though nothing has opened yet. The dashboard
        // starts at height 0 with its buttons unfocusable and their listeners disabled, and the
        // closed event is posted.
        closeDashboard(true);
        mTitleBar.setOnTouchListener(this);

        setViewClickHandler(R.id.logout_button, mLogoutClickListener);
        setViewClickHandler(R.id.settings_button, mSettingsClickListener);

        // Reads the open height from a field of the pull-down container view rather than from a
        // measured size.
        mDashboardHeight = ((DashboardPullDownView)mRootView.findViewById(R.id.title_bar_dashboard_container)).mDashboardHeight;
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    /**
     * Asks ChromeCastWorker whether casting is supported. On success, the sender's button replaces
     * the contents of icon slot 3, and the slot is shown only when the button is enabled or
     * visible. On failure, the slot is emptied but its visibility is left unchanged. Later changes
     * arrive through the availability receiver.
     */
    public void addChromeCastIcon()
    {
        Log.d(TAG, "Chromecast: addChromeCastIcon");

        (new ChromeCastWorker()).isSupported().done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                Log.d(TAG, "Chromecast supported");
                Sender sender = SenderFactory.get(getActivity(), Receiver.TYPE.CHROMECAST);


                View button = sender.getButton();

                if (button != null)
                {
                    RelativeLayout layout = (RelativeLayout) TitleBarFragment.this.mRootView.findViewById(R.id.title_bar_icon_3);
                    // This runs on every onResume, so clearing the slot first keeps a second cast
                    // button from being stacked next to the old one.
                    layout.removeAllViews();
                    layout.addView(button);
                    Log.d(TAG, "Added chromecast button");

                    // Either condition is enough to show the slot; for example, a button that is
                    // disabled but visible still shows it.
                    if (button.isEnabled() || button.getVisibility() == View.VISIBLE)
                    {
                        Log.d(TAG, "Show cast icon");
                        showIcon(R.id.title_bar_icon_3);
                    }
                    else
                    {
                        Log.d(TAG, "Hide cast icon");
                        hideIcon(R.id.title_bar_icon_3);
                    }

                }
                else
                {
                    Log.d(TAG, "Button was null. No chromecast");
                }
            }
        }).fail(new FailCallback<Void>() {
            @Override
            public void onFail(Void result) {
                Log.d(TAG, "Chromecast not supported");
                RelativeLayout layout = (RelativeLayout) TitleBarFragment.this.mRootView.findViewById(R.id.title_bar_icon_3);
                layout.removeAllViews();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the cast button and its slot visibility are rebuilt each time
        // the fragment comes back.
        addChromeCastIcon();

        if (mSubtitleMarquee != null) {
            mSubtitleMarquee.resume();
        }

        // Both receivers are registered here and unregistered in onPause. The Chromecast receiver
        // comes from a lazy getter, so the same instance is used for both calls.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOpenDashboardReceiver, new IntentFilter(Constants.BROADCAST_MESSAGE.OPEN_DASHBOARD.toString()));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(getChromecastBroadcastReceiver(), new IntentFilter("CAST_DEVICE_AVAILABILITY"));  //TODO change to use constant
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dashboard is collapsed whenever the fragment pauses. When it is already closed and
        // has no height, this call returns early.
        closeDashboard();

        if (mSubtitleMarquee != null) {
            mSubtitleMarquee.pause();
        }

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOpenDashboardReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(getChromecastBroadcastReceiver());

    }

    /**
     * Asks for confirmation first. Only on the done path does it clear the stored authentication
     * string and start the splash screen. No callback is registered for the rejected case, so
     * nothing happens then.
     */
    public void goLogout() {
        final Base base = (Base) getActivity();
        new SimpleTvConfirmationDialog(base).showConfirmation(Helpers.getStringValue(R.string.confirm_logout)).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                new Initialize(base).clearUserAuthenticationString();
                new SplashScreenActivityStarter(base).startActivity();
            }
        });
    }


    public void goSettings()
    {
        new SettingsActivityStarter((Base)getActivity(), null).startActivity();
    }

    /**
     * False both when the id is not found under the root view and when the view is invisible or
     * gone.
     */
    public boolean iconIsVisible(int nIconId) {
        View icon = mRootView.findViewById(nIconId);
        return icon != null && icon.getVisibility() == View.VISIBLE;
    }

    /**
     * Uses INVISIBLE rather than GONE, so the icon keeps its layout space. The title is
     * re-anchored only when the visibility actually changes. Returns this so calls can be chained.
     */
    public TitleBarFragment hideIcon(int id) {
        View icon = mRootView.findViewById(id);
        if (icon != null && icon.getVisibility() != View.INVISIBLE) {
            icon.setVisibility(View.INVISIBLE);
            adjustTitle();
        }
        return this;
    }

    /**
     * The mirror of hideIcon: the title is re-anchored only when the icon was not already visible.
     */
    public TitleBarFragment showIcon(int id) {
        View icon = mRootView.findViewById(id);
        if (icon != null && icon.getVisibility() != View.VISIBLE) {
            icon.setVisibility(View.VISIBLE);
            adjustTitle();
        }
        return this;
    }

    /**
     * Re-anchors the title depending on the visible icons.
     *
     * While icon 2 or icon 3 is visible the title is placed between those two icons,
     * otherwise it is placed between icon 1 and icon 4.
     */
    private void adjustTitle() {
        // mViewCache comes from the base class; until it exists, nothing is re-anchored.
        if (mViewCache != null) {
            View icon2 = mViewCache.getView(R.id.title_bar_icon_2);
            View icon3 = mViewCache.getView(R.id.title_bar_icon_3);

            RelativeLayout title = (RelativeLayout) mViewCache.getView(R.id.genre_title_wrapper);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
            if (title != null) {
                if (icon2.getVisibility() == View.VISIBLE || icon3.getVisibility() == View.VISIBLE) {

                    //Convert GONE -> INVISIBLE so the layout will still align title bar correctly
                    if (icon2.getVisibility() == View.GONE)
                        icon2.setVisibility(View.INVISIBLE);
                    if (icon3.getVisibility() == View.GONE)
                        icon3.setVisibility(View.INVISIBLE);

                    if (params != null) {
                        // addRule replaces any earlier anchor for the same verb, so switching
                        // between the two cases overwrites LEFT_OF and RIGHT_OF instead of piling
                        // up rules. For example, with icon 2 visible and icon 3 hidden, the title
                        // sits between slots 2 and 3.
                        params.addRule(RelativeLayout.LEFT_OF, R.id.title_bar_icon_3);
                        params.addRule(RelativeLayout.RIGHT_OF, R.id.title_bar_icon_2);
                        title.setLayoutParams(params);
                    }
                } else if (params != null) {
                    params.addRule(RelativeLayout.LEFT_OF, R.id.title_bar_icon_4);
                    params.addRule(RelativeLayout.RIGHT_OF, R.id.title_bar_icon_1);
                    title.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Shows the icon, then attaches the listener through the inherited setViewClickHandler. The
     * cast is there because that method's declared result is not TitleBarFragment.
     */
    public <Subscriber extends Disableable & View.OnClickListener> TitleBarFragment customizeIcon(int iconId, Subscriber subscriber) {
        return (TitleBarFragment) this.showIcon(iconId)
                .setViewClickHandler(iconId, subscriber);
    }

    /**
     * Attaches the listener first, then sets the image. The second showIcon call inside does
     * nothing, because the icon is already visible.
     */
    public <Subscriber extends Disableable & View.OnClickListener> TitleBarFragment customizeIcon(int iconId, int drawableId, Subscriber subscriber) {
        return this.customizeIcon(iconId, subscriber)
                .customizeIcon(iconId, drawableId);
    }

    public TitleBarFragment customizeIcon(int iconId, int drawableId) {
        return this.setIconImage(iconId, drawableId)
                .showIcon(iconId);
    }

    /**
     * If the slot contains a view tagged "icon", only that ImageView's drawable is swapped and the
     * slot size is kept. Otherwise the drawable becomes the slot's background and the slot width
     * is rescaled to match.
     */
    public TitleBarFragment setIconImage(int iconID, int drawableID) {
        View view = mRootView.findViewById(iconID);
        View v = view.findViewWithTag("icon");
        if (v == null) {
            setBackgroundAndAdjustAspectRatio(view, drawableID);
        } else {
            ((ImageView) v).setImageDrawable(Helpers.getDrawable(drawableID));
        }

        return  this;
    }

    /*
    * Builds the title from the display label and time and, for guide-like labels, the subtitle from the display date
    * */
    public TitleBarFragment setTitle(DisplayData titleData) {
        String title = "";
        String AMPM = "";


        if (titleData != null) {
            // Drops any running marquee first, so a later tick cannot overwrite the subtitle
            // chosen below.
            if (mSubtitleMarquee != null) {
                mSubtitleMarquee.pause();
                mSubtitleMarquee = null;
            }

            String displayDateTime = getDisplayTime(titleData);
            String ON_NOW = Helpers.getStringValue(R.string.on_now);

            // Treats an empty label, the live TV name and the guide string as guide-like labels.
            // The guide label shows itself. Without a date the label shows itself; otherwise the
            // title is the time. For example, an empty label with a date tomorrow at 21:00 gives
            // the formatted time, the tomorrow subtitle and the AM/PM marker.
            if (titleData.getDisplayLabel() != null && (titleData.getDisplayLabel().equals("") || titleData.getDisplayLabel().equals(tv.simple.api.Constants.LIVE_TV.NAME.toString()) || titleData.getDisplayLabel().equals(Helpers.getStringValue(R.string.guide)))) {
                if (titleData.getDisplayLabel().equals(Helpers.getStringValue(R.string.guide))) {
                    title += titleData.getDisplayLabel();
                }
                else if (titleData.getDisplayDate() == null) {
                    title += titleData.getDisplayLabel();
                }
                else {
                    title += displayDateTime;
                }

                // With a null date, setSubtitleFromDate changes nothing, so the previous subtitle
                // text stays.
                setSubtitleFromDate(titleData.getDisplayDate());
            }
            else if (titleData.getDisplayLabel() != null) {
                title += titleData.getDisplayLabel();
                title += " " + displayDateTime;
            }


            // The AM/PM marker is left out when there is no time or when the programme is shown as
            // on now.
            if (displayDateTime.equals("") || displayDateTime.equals(ON_NOW)) {
                AMPM = "";
            }
            else {
                AMPM = getAMPM(titleData);
            }

            // The title and the marker are joined into one Spanned, with the marker rendered as
            // small text after the title.
            setTitle(Html.fromHtml("<span>" + title + "</span><small>" + AMPM + "</small>"));
        }

        return this;
    }

    /*
 * This is used to generate the subtitle from the date and day.
 *
 * If no date is provided nothing is changed
 * */
    private void setSubtitleFromDate(Date dateIn) {
        // Has no effect on a null date. Otherwise it shows the subtitle and uses the today or
        // tomorrow string, falling back to the month-day pattern from resources in the app locale.
        Calendar date = Calendar.getInstance();

        if (dateIn != null) {
            date.setTime(dateIn);
            RELATIVE_DATE relativeDate = getRelativeDayType(Calendar.getInstance(), date);
            showSubTitle();
            switch (relativeDate) {
                case TODAY:
                    setSubtitle(Helpers.getStringValue(R.string.today));
                    break;

                case TOMORROW:
                    setSubtitle(Helpers.getStringValue(R.string.tomorrow));
                    break;

                default:
                    SimpleDateFormat dateFormat = new SimpleDateFormat(Helpers.getStringValue(R.string.date_format_month_day), Helpers.getLocale());
                    setSubtitle(dateFormat.format(dateIn));
                    break;
            }
        }
    }

    private void showSubTitle() {
        getSubTitleView().setVisibility(View.VISIBLE);
    }

    private void hideSubTitle() {
        getSubTitleView().setVisibility(View.GONE);
    }

    /**
     * A null or empty list hides the subtitle. A single item goes to the String overload, which
     * also stops any marquee. Two or more items start a Marquee, or hand the new list to the
     * running one.
     */
    public TitleBarFragment setSubtitle(List<String> subtitle) {
        if (subtitle == null || subtitle.size() == 0) {
            hideSubTitle();
            return this;
        }
        if (1 == subtitle.size()) {
            return setSubtitle(subtitle.get(0));
        }

        showSubTitle();

        if (mSubtitleMarquee == null) {
            // The marquee starts cycling as soon as it is constructed.
            mSubtitleMarquee = new Marquee(getSubTitleView(), subtitle, 7000);
        } else {
            // The running marquee keeps its index, and its modulo lookup maps that index onto the
            // new list size.
            mSubtitleMarquee.setText(subtitle);
        }
        return this;
    }

    /**
     * Stops the marquee so a plain subtitle is not overwritten. Only the exact empty string hides
     * the view.
     */
    public TitleBarFragment setSubtitle(String subTitle) {
        if (mSubtitleMarquee != null) {
            mSubtitleMarquee.pause();
            mSubtitleMarquee = null;
        }

        if ("".equals(subTitle)) {
            hideSubTitle();
        } else {
            getSubTitleView().setText(subTitle);
            showSubTitle();
        }

        return this;
    }

    /**
     * Unlike setSubtitleFromDate, a null date here hides the subtitle instead of leaving it as it
     * was.
     */
    public TitleBarFragment setSubtitle(Date subtitle) {


        if(subtitle != null) {
            setSubtitleFromDate(subtitle);
        }
        else {
            hideSubTitle();
        }

        return this;
    }

    /**
     * Looked up lazily under mTitleBar, so cacheViews must have run before the first call.
     */
    private TextView getSubTitleView()
    {
        if (mSubTitleView == null)
        {
            mSubTitleView = (TextView) mTitleBar.findViewById(R.id.subtitle);
        }

        return mSubTitleView;
    }

    public TitleBarFragment setTitle(String title) {
        mTitleView.setText(title);
        return this;
    }

    /**
     * Used by setTitle(DisplayData) to set styled text; the public overload sets plain text.
     */
    private void setTitle(Spanned title) {
        mTitleView.setText(title);
    }



    /**
     * Checks the time against now's day with AirDate.isOnDay, then against a clone moved one day
     * ahead. Calendar.add rolls over month and year ends, and cloning keeps the caller's now
     * unchanged.
     */
    private RELATIVE_DATE getRelativeDayType(Calendar now, Calendar time) {
        RELATIVE_DATE relativeDate = RELATIVE_DATE.OTHER;

        if(new AirDate(time.getTime()).isOnDay(now)) {
            relativeDate = RELATIVE_DATE.TODAY;
        } else {
            Calendar tomorrow = (Calendar) now.clone();
            tomorrow.add(Calendar.DATE, 1);
            if (new AirDate(time.getTime()).isOnDay(tomorrow)) {
                relativeDate = RELATIVE_DATE.TOMORROW;
            }
        }

        return relativeDate;
    }


    /**
     * Returns an empty string for a null date. Otherwise it returns the on now string or the time
     * formatted without a marker, which setTitle later tags with AM or PM.
     */
    private String getDisplayTime(DisplayData titleData) {
        SimpleDateFormat hourMinuteFormat = new SimpleDateFormat(Helpers.getStringValue(R.string.today_time_format_no_am_pm), Helpers.getLocale());
        Calendar tRangeStart = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        Date date = titleData.getDisplayDate();
        String displayTime = "";

        if (date != null) {

            tRangeStart.setTime(date);

            int minute = now.get(Calendar.MINUTE);
            // Rounds now down to its half hour. For example, at 20:47 now becomes 20:30. A start
            // of 20:30 matches and shows on now, a start of 20:00 is before now and also shows on
            // now, and 21:00 or 20:40 shows the formatted time.
            now.set(Calendar.MINUTE, minute < 30 ? 0 : 30);

            if((new AirDate(date).isOnDay(now) && now.get(Calendar.HOUR_OF_DAY) == tRangeStart.get(Calendar.HOUR_OF_DAY) && (now.get(Calendar.MINUTE) == tRangeStart.get(Calendar.MINUTE))) || now.after(tRangeStart)) {
                displayTime = Helpers.getStringValue(R.string.on_now);
            }
            else {
                displayTime = hourMinuteFormat.format(tRangeStart.getTime());
            }
        }
        return displayTime;
    }

    /**
     * The "a" pattern gives the locale's AM/PM marker. When the date is null, the current time is
     * used instead.
     */
    private String getAMPM(final DisplayData titleData) {
        SimpleDateFormat format = new SimpleDateFormat("a", Helpers.getLocale());
        Date date = titleData.getDisplayDate();
        date = date == null ? new Date() : date;

        return format.format(date);
    }

    /**
     * Width equals the intrinsic width divided by the intrinsic height, times the icon height
     * dimension. For example, a 60x30 drawable with a 40px icon height gives a width of 80. The
     * height is left as it was, and nothing is resized when the view has no layout params.
     */
    private void setBackgroundAndAdjustAspectRatio(View view, int drawableID) {
        Drawable originalDrawable = Helpers.getDrawable(drawableID);
        int height = originalDrawable.getIntrinsicHeight();
        int width = originalDrawable.getIntrinsicWidth();

        view.setBackgroundResource(drawableID);
        float titleBarIconHeight = getResources().getDimension(R.dimen.title_bar_icon_height);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = Math.round(((float) width / (float) height) * titleBarIconHeight);

            view.setLayoutParams(layoutParams);
            view.invalidate();
        }
    }

    /**
     * The argument goes straight to View.setBackgroundColor, so it is a color value rather than a
     * resource id. The views are cached on demand; the call does nothing while there is no root
     * view.
     */
    public TitleBarFragment setBackgroundColor(int colorID) {
        if (mTitleBar == null)
            cacheViews();

        if (mTitleBar != null) {
            mTitleBar.setBackgroundColor(colorID);
        }

        return this;
    }



    /**
     * Like setBackgroundColor, this passes a color value directly to setTextColor, and does
     * nothing before the root view exists.
     */
    public TitleBarFragment setTextColor(int colorID) {
        if (mTitleView == null)
            cacheViews();

        if (mTitleView != null) {
            mTitleView.setTextColor(colorID);
        }

        return this;
    }

    /**
     * Does nothing while mRootView is null, so callers check the cached fields for null
     * afterwards.
     */
    private void cacheViews() {
        if (mRootView != null) {
            this.mTitleView = (TextView) mRootView.findViewById(R.id.genre_title);
            this.mDashboard = (SettingsDashboardView) mRootView.findViewById(R.id.dashboard);
            this.mTitleBar = mRootView.findViewById(R.id.title_bar);
        }
    }

    /**
     * Creates the receiver once, so that onResume and onPause register and unregister the same
     * instance.
     */
    private BroadcastReceiver getChromecastBroadcastReceiver()
    {
        if (broadcastReceiverChromeCast == null)
        {
            broadcastReceiverChromeCast = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "Cast Device Availability event detected");

                    // A missing "AVAILABLE" extra counts as false and hides the cast slot.
                    boolean castAvailable = intent.getBooleanExtra("AVAILABLE", false);

                    if (castAvailable)
                    {
                        showIcon(R.id.title_bar_icon_3);
                    }
                    else
                    {
                        hideIcon(R.id.title_bar_icon_3);
                    }
                }
            };
        }

        return broadcastReceiverChromeCast;
    }

    /*
    * Prevents the dashboard from being opened by dragging the title bar.
    * */
    public TitleBarFragment disableDashboard() {
        mDashboardEnabled = false;
        return this;
    }


    /**
     * Rotates a list of strings in one TextView. On each tick it fades the text out, swaps it, and
     * fades it back in. The Handler is bound to the looper of the thread that builds the Marquee,
     * and mState stops resume from starting a second loop.
     */
    private static class Marquee {

        private final TextView mView;
        private List<String> mText;
        private final int mDelayMS;
        private STATE mState = STATE.PAUSED;
        private Handler mHandler = new Handler();
        /**
         * Advances by one on each tick and is never reset; lookups wrap it with a modulo of the
         * list size.
         */
        private int index = 0;
        /**
         * Position of the animation currently playing in startAnimations' sequence; it is reset at
         * the start of each sequence.
         */
        private int mCompletedAnimations = 0;
        private Animation.AnimationListener mFadeOutListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        private enum STATE {
            RUNNING, PAUSED
        }

        /**
         * Shows the first item at once and starts cycling, so the list must not be empty. Callers
         * only build a Marquee for two or more items.
         */
        public Marquee(final TextView a_View, final List<String> a_Text, final int a_nDelayMS) {
            mView = a_View;
            mText = a_Text;
            mDelayMS = a_nDelayMS;

            mView.setText(mText.get(index));
            resume();
        }

        /**
         * Removes every pending callback on this handler, which stops the next tick. An animation
         * already playing is not cancelled.
         */
        public void pause() {
            mHandler.removeCallbacksAndMessages(null);
            mState = STATE.PAUSED;
        }

        /**
         * Schedules a tick only when paused, so repeated onResume calls do not queue loops in
         * parallel.
         */
        public void resume() {
            if (mState != STATE.RUNNING) {
                cycle();
            }
        }

        /**
         * Swaps the list in place; the next tick reads it.
         */
        public void setText(List<String> subtitle) {
            mText = subtitle;
        }

            /*
             * Changes the text every seven seconds
             */
        private void cycle() {
            mState = STATE.RUNNING;
            // The next tick is posted from inside run, so while the marquee is running one
            // callback is pending at a time.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With an empty list, the tick skips the animation but still reschedules
                    // itself.
                    if (mText != null && mText.size() > 0 && mView != null) {
                        index++;


                        final Animation fadeOutAnimation = getFadeOutAnimation();
                        final Animation fadeInAnimation = getFadeInAnimation();

                        startAnimations(fadeOutAnimation, fadeInAnimation).progress(new ProgressCallback<Animation>() {
                            @Override
                            public void onProgress(Animation stage) {
                                if (stage == fadeOutAnimation) {
                                    // The text is swapped when the fade-out ends, while it is
                                    // invisible and before the fade-in starts. With three items,
                                    // index values 1, 2, 3 and 4 show items 1, 2, 0 and 1.
                                    mView.setText(mText.get(index < mText.size() ? index : index % mText.size()));
                                }
                            }
                        });
                    }
                    cycle();
                }
            }, 7000);
        }

        private Animation getFadeInAnimation() {
            Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(500);
            // Fill-after keeps the text fully opaque once the fade-in finishes.
            fadeIn.setFillAfter(true);
            return fadeIn;
        }

        private Animation getFadeOutAnimation() {
            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(500);
            return fadeOut;
        }

        /**
         * Plays the given animations one after another. Each end notifies progress on the
         * deferred, the internal progress callback starts the next animation, and the last one
         * resolves the promise. Callers see every finished animation through progress.
         */
        private Promise<Void, Void, Animation> startAnimations(final Animation... animations) {

            final DeferredObject<Void, Void, Animation> deferredObject = new DeferredObject<Void, Void, Animation>();
            mCompletedAnimations = 0;

            for (Animation animation : animations) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        deferredObject.notify(animation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            // The listeners are attached above before the first animation starts, so its end is
            // not missed.
            this.mView.startAnimation(animations[mCompletedAnimations]);

            deferredObject.progress(new ProgressCallback<Animation>() {
                @Override
                public void onProgress(Animation progress) {
                    // The identity check ignores a notification that does not belong to the
                    // animation currently in the sequence.
                    if (progress == animations[mCompletedAnimations]) {
                        if (mCompletedAnimations < animations.length - 1) {
                            ++mCompletedAnimations;
                            mView.startAnimation(animations[mCompletedAnimations]);
                        } else {
                            deferredObject.resolve(null);
                        }
                    }
                }
            });

            return deferredObject.promise();
        }

    }



    /* ******************************** All of the setup for the dashboard ***************************************** */

    /*
    * Drag logic
    */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consume = false;
        switch (v.getId()) {
            case R.id.title_bar:
                if (mDashboardEnabled) {
                    consume = handleTitleBarTouchEvent(event);
                }
                break;
            default:
                break;
        }
        return consume;
    }

    private boolean handleTitleBarTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTitleBarStartDrag(event);
                break;

            case MotionEvent.ACTION_UP:
                onTitleBarEndDrag(event);
                break;
        }
        // Returns true even for moves, so the gesture stays with the title bar until it is
        // released.
        return true;
    }

    private void onTitleBarStartDrag(MotionEvent event) {
        mStartDragPosition = event.getY();
    }

    private void onTitleBarEndDrag(MotionEvent event) {
        // Distance is in pixels from MotionEvent.getY. For example, down at y=10 and up at y=45
        // gives 35, which is more than 20, in the DOWN direction. Up at y=25 gives 15 and is
        // ignored.
        int mMinimumDrag = 20;
        if (getUnsignedDragDistance(event) > mMinimumDrag) {
            Log.d("TITLE", "Toggle Open!");
            toggleOpen(getDragDirection(event));
        }
    }

    private float getUnsignedDragDistance(MotionEvent event) {
        float delta = getDragDistance(event);
        if (delta < 0) {
            delta *= -1;
        }
        return delta;
    }

    private float getDragDistance(MotionEvent event) {
        float endDragPosition = event.getY();
        return endDragPosition - mStartDragPosition;
    }

    private DRAG_DIRECTION getDragDirection(MotionEvent event) {
        float endDragPosition = event.getY();

        // Equal positions count as DOWN, but a zero distance never passes the threshold.
        return (endDragPosition < mStartDragPosition) ? DRAG_DIRECTION.UP : DRAG_DIRECTION.DOWN;
    }

    private void toggleOpen(DRAG_DIRECTION direction) {
        // After closing, mIsOpen is false but the direction is UP, so the second check cannot
        // reopen the dashboard in the same call.
        if (mIsOpen && direction == DRAG_DIRECTION.UP) {
            closeDashboard();
        }

        if (!mIsOpen && direction == DRAG_DIRECTION.DOWN) {
            openDashboard();
        }
    }

    public void closeDashboard() {
        // Passing mIsOpen lets the private method skip the work, and the closed event, when the
        // dashboard is already closed and collapsed.
        closeDashboard(mIsOpen);
    }

    private void closeDashboard(boolean isOpen) {
        // Runs when the dashboard is open, when forced, or when it still has a height. Each run
        // collapses it, removes focus from its controls, re-enables the title bar click listeners,
        // and posts the closed event.
        if (!isOpen && mDashboard.getHeight() <= 0)
            return;
        Log.d("TITLE", "Close dashboard");

        LinearLayout.LayoutParams titleContainerLayoutParams = ViewHelpers.getLinearLayoutParams(mDashboard);

        titleContainerLayoutParams.height = 0;

        mDashboard.setLayoutParams(titleContainerLayoutParams);

        disableDashboardFocus();
        enableTitlebarClickHandlers();

        mIsOpen = false;

        getEventBus().triggerVoidEvent(BUS.MEDIA_SERVER_DASHBOARD_CLOSED.code());

    }

    /**
     * Does not check mIsOpen; toggleOpen does that for drags. Each call subscribes to the error
     * channel so an error closes the dashboard, swaps focus and click handling from the title bar
     * to the dashboard, expands it to mDashboardHeight, opens it with the event bus, and posts the
     * opened event.
     */
    private void openDashboard() {
        LinearLayout.LayoutParams titleContainerLayoutParams = ViewHelpers.getLinearLayoutParams(mDashboard);

        getEventBus().addVoidSubscriber(BUS.MEDIA_SERVER_DASHBOARD_ERROR.code(), new EventBus.ChannelSubscriber<Void>(){
            @Override
            public void receive(Void nothing){
                closeDashboard();
            }
        });

        enableDashboardFocus();

        disableTitlebarClickHandlers();

        titleContainerLayoutParams.height = mDashboardHeight;

        mDashboard.setLayoutParams(titleContainerLayoutParams);
        mDashboard.open(getEventBus());

        Log.d("TITLE", "Open dashboard");
        mIsOpen = true;

        getEventBus().triggerVoidEvent(BUS.MEDIA_SERVER_DASHBOARD_OPENED.code());

    }

    /*
    * Turns the click listeners of the title bar off while the dashboard is open and back on when it closes.
    * */
    private void disableTitlebarClickHandlers() {
        View titleBar = mRootView.findViewById(R.id.title_bar);
        disableViewClickListeners(titleBar);
    }

    /**
     * The counterpart of disableTitlebarClickHandlers, called on every collapse.
     */
    private void enableTitlebarClickHandlers() {
        View titleBar = mRootView.findViewById(R.id.title_bar);
        enableViewClickListeners(titleBar);
    }

    /**
     * While the dashboard is open, the logout button, settings button and media server slider can
     * take focus, and the two click listeners are enabled.
     */
    private void enableDashboardFocus() {
        View logoutButton = mRootView.findViewById(R.id.logout_button);
        View settingsButton = mRootView.findViewById(R.id.settings_button);
        View mediaServerSliderContainer = mRootView.findViewById(R.id.media_server_slider);

        logoutButton.setFocusable(true);
        settingsButton.setFocusable(true);
        mediaServerSliderContainer.setFocusable(true);

        mSettingsClickListener.enable();
        mLogoutClickListener.enable();
    }

    /**
     * The mirror of enableDashboardFocus, so the collapsed dashboard's controls can be neither
     * focused nor clicked.
     */
    private void disableDashboardFocus() {
        View logoutButton = mRootView.findViewById(R.id.logout_button);
        View settingsButton = mRootView.findViewById(R.id.settings_button);
        View mediaServerSliderContainer = mRootView.findViewById(R.id.media_server_slider);

        logoutButton.setFocusable(false);
        settingsButton.setFocusable(false);
        mediaServerSliderContainer.setFocusable(false);
        mSettingsClickListener.disable();
        mLogoutClickListener.disable();
    }

    /**
     * onComplete is the hook this listener type calls; the dashboard focus methods enable and
     * disable it. The field is initialised before onCreateView uses it.
     */
    private DisableableClickListener mLogoutClickListener = new DisableableClickListener() {
        @Override
        public void onComplete(View result) {
            goLogout();
        }
    };

    private DisableableClickListener mSettingsClickListener = new DisableableClickListener() {
        @Override
        public void onComplete(View result) {
            goSettings();
        }
    };



    /**
     * Manages an OptionsFragment added over android.R.id.content under a fixed tag. It holds a
     * DashboardAnimator built from the title bar, the activity's body touch interceptor and the
     * event bus. Routines registered through setup run each time the fragment is prepared.
     */
    public static class OptionsMenu
    {
        private static final String OPTIONS_FRAGMENT_TAG = "OPTIONS_FRAGMENT";

        private final TitleBarFragment mTitleBarFragment;

        private OptionsFragment mOptions;
        private ArrayList<IListener<OptionsFragment>> mSetupRoutines = new ArrayList<IListener<OptionsFragment>>();
        public DashboardAnimator animator;

        public OptionsFragment getOptionsFragment(){return mOptions;}

        public OptionsMenu(final TitleBarFragment titleBar){
            mTitleBarFragment = titleBar;
            // Reads the activity's view, so the menu must be created while the title bar fragment
            // is attached to an activity.
            this.animator = new DashboardAnimator(this.mTitleBarFragment, (TouchInterceptorLayout)this.mTitleBarFragment.getActivity().findViewById(R.id.body_touch_interceptor), mTitleBarFragment.getEventBus());
        }

        /**
         * Does something only when a tagged options fragment already exists. It reuses that
         * fragment, re-runs setup and shows it.
         */
        public void restore(){
            if(getExistingOptionsFragment(this.mTitleBarFragment.getBaseActivity()) != null)
                setupOptionsFragment(createOptionsFragment()).show();
        }

        /**
         * Finds the fragment by tag in the support fragment manager; returns null when there is
         * none.
         */
        public static OptionsFragment getExistingOptionsFragment(FragmentActivity activity){

            Fragment options =
                activity
                    .getSupportFragmentManager()
                    .findFragmentByTag(OPTIONS_FRAGMENT_TAG);

            options = options != null
                ? (OptionsFragment) options
                : null;

            return (OptionsFragment) options;
        }

        /**
         * Reuses a tagged fragment when one exists, attaching the animator and fading the grid.
         * Otherwise it adds a new fragment with a back stack entry, so back removes it. The return
         * value is never null.
         */
        private OptionsFragment createOptionsFragment(){
            this.mOptions= getExistingOptionsFragment(this.mTitleBarFragment.getBaseActivity());

            if(this.mOptions == null) {
                this.mOptions = new OptionsFragment();
                final FragmentTransaction transaction =
                    this.mTitleBarFragment.getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction();
                transaction.add(android.R.id.content, this.mOptions, OPTIONS_FRAGMENT_TAG).addToBackStack(null).commit();
            }
            else {
                this.mOptions.setDashboardAnimator(this.animator);
                this.animator.fadeGrid();
            }

            return this.mOptions;
        }

        /**
         * A null argument is returned unchanged. Otherwise the animator is set, and every setup
         * routine runs in registration order on the mOptions field, which after
         * createOptionsFragment is the same object as the argument.
         */
        protected OptionsFragment setupOptionsFragment(OptionsFragment options)
        {
            if(options == null){
                options = null;
            }
            else {
                options.setDashboardAnimator(this.animator);
                for(IListener<OptionsFragment> setup : this.mSetupRoutines){
                    setup.onComplete(this.mOptions);
                }
            }
            return options;
        }

        /**
         * Routines accumulate and are never removed; the same routine added twice runs twice.
         */
        public void setup(IListener<OptionsFragment> setupOptions){
            mSetupRoutines.add(setupOptions);
        }

        /**
         * Each click creates or reuses the fragment, runs setup and then calls show on it.
         */
        public DisableableClickListener onOptionsClickedListener
            = new DisableableClickListener()
        {
            @Override
            public void onComplete(final View clicked){
                setupOptionsFragment(createOptionsFragment()).show();
            }
        };
    };
}
