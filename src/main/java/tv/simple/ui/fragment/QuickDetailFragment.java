/*
 * Shows an episode slider overlaid at a caller-supplied position, with fade views filling the
 * space above and below it, and announces its opening and closing through local broadcasts. The
 * host passes the channel, the launching title block, the geometry and a swipe listener through
 * setters. Each setter stores its value and applies it to the slider only if the view already
 * exists; onCreateView applies the stored values again once the layout is inflated. While resumed
 * it listens for record-state broadcasts and forwards them to the slider. The playback and
 * conflict hooks of the base class are answered from the slider's current episode.
 */
package tv.simple.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.caldavex.helpers.view.ViewHelpers;

import tv.simple.R;
import tv.simple.config.Constants;
import tv.simple.model.ImageList;
import tv.simple.model.Item;
import tv.simple.model.ItemInstance;
import tv.simple.ui.fragment.epg.Channel;
import tv.simple.ui.fragment.epg.TitleBlockInfo;
import tv.simple.ui.view.QuickDetailSlider;
import tv.simple.worker.QuickDetailSetupWorker;

public class QuickDetailFragment extends ResolveConflictReceiverFragment
{
    public static final String TAG = "QUICK-DETAIL-FRAGMENT";

    public static final String OPENED = "QUICK_DETAIL_OPENED";
    public static final String CLOSED = "QUICK_DETAIL_CLOSED";

    public static final int FADE_DURATION_MS = 500;

    /**
     * Channel whose unique episodes the slider pages through; setInfo sets it.
     */
    private Channel mChannel;
    /**
     * Title block that launched the overlay; its height sizes the top fade and it picks the
     * initial slider page.
     */
    private TitleBlockInfo mLaunchingInfo;
    private int mHeight;
    private int mTop;
    /**
     * Slider page shown first, taken from the channel in setInfo; stays 0 if setInfo was never
     * called.
     */
    private int mInitialSliderPosition = 0;
    private int mLeftMargin;
    private OnSwipeListener mOnSwipeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.fragment_quick_detail, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        // Setters called before the view existed found no slider, so the stored top, height and
        // left margin are applied here.
        updateDimensions();

        // addBottomFade reads the root's measured height, which is not known until layout, so the
        // fades are recomputed on each layout change.
        ViewHelpers.runRunnableOnLayoutChange(mRootView, new Runnable()
        {
            @Override
            public void run()
            {
                setupFade();
            }
        });

        // Also applied at once, so the top fade, which does not depend on measurement, is sized
        // right away.
        setupFade();
        setCloseOnClickListeners();
        QuickDetailSlider slider = (QuickDetailSlider) getView(R.id.slider);
        setSliderChannel(slider, mChannel, mInitialSliderPosition);
        slider.setOnSwipeListener(mOnSwipeListener);

        // Sends the OPENED broadcast before the fade animation starts.
        fadeIn();

        return mRootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The receiver is registered only between onResume and onPause, so record-state changes
        // sent while paused do not reach the slider.
        LocalBroadcastManager.getInstance(getBaseActivity()).unregisterReceiver(onInstanceStateChangedReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getBaseActivity());

        IntentFilter filter = new IntentFilter("INSTANCE_RECORD_STATE_CHANGED");

        manager.registerReceiver(onInstanceStateChangedReceiver, filter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Closing is reported when the fragment is destroyed, not when the fade or a click
        // dismisses it.
        notifyViewClosed();
    }

    public void setTop(int top)
    {
        mTop = top;
        updateDimensions();
    }

    public void setHeight(int height)
    {
        mHeight = height;
        updateDimensions();
    }

    public void setLeftMargin(int leftMargin)
    {
        mLeftMargin = leftMargin;
        updateDimensions();
    }

    /**
     * Can be called before or after the view exists: the computed position is kept in a field for
     * onCreateView, and setSliderChannel does nothing while the slider lookup returns null.
     */
    public void setInfo(Channel channel, TitleBlockInfo titleBlockInfo)
    {
        mChannel = channel;
        mLaunchingInfo = titleBlockInfo;
        mInitialSliderPosition = mChannel.getPositionOfUniqueEpisode(mLaunchingInfo);
        setSliderChannel((QuickDetailSlider)getView(R.id.slider), channel, mInitialSliderPosition);
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener)
    {
        mOnSwipeListener = onSwipeListener;
        QuickDetailSlider slider = (QuickDetailSlider) getView(R.id.slider);
        if (slider != null)
        {
            slider.setOnSwipeListener(mOnSwipeListener);
        }
    }

    /**
     * Each call builds a new QuickDetailSetupWorker for the slider, and reapplies the swipe
     * listener so that it survives setup.
     */
    private void setSliderChannel(QuickDetailSlider slider, Channel channel, int initialPosition)
    {
        if (slider != null && mChannel != null)
        {
            slider.setup(channel, initialPosition, new QuickDetailSetupWorker(getBaseActivity(), this));
            slider.setOnSwipeListener(mOnSwipeListener);
        }
    }

    private void setCloseOnClickListeners()
    {
        // A click on the root view is routed to the activity's back handling, which is how the
        // overlay is dismissed.
        mRootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getActivity() != null)
                {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    private void fadeIn()
    {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setFillAfter(true);
        anim.setDuration(FADE_DURATION_MS);
        notifyViewOpened();
        mRootView.startAnimation(anim);
    }

    private void notifyViewOpened()
    {
        Intent intent = new Intent(OPENED);

        // The episode id is attached only when the initial position is in range; with 3 unique
        // episodes, position 3 sends OPENED with no INSTANCE_ID.
        if (mChannel != null && mInitialSliderPosition < mChannel.getUniqueEpisodesSize())
        {
            intent.putExtra("INSTANCE_ID", mChannel.getUniqueEpisodeAt(mInitialSliderPosition).UUID);
        }
        // Sent synchronously, so receivers have run before the fade animation begins.
        LocalBroadcastManager.getInstance(getBaseActivity()).sendBroadcastSync(intent);
    }

    private void notifyViewClosed()
    {
        Intent intent = new Intent(CLOSED);
        LocalBroadcastManager.getInstance(getBaseActivity()).sendBroadcastSync(intent);
    }

    private void setupFade()
    {
        addTopFade(getView(R.id.fade_top));
        addBottomFade(getView(R.id.fade_bottom));
    }

    /**
     * The bottom fade starts just below the slider and fills the rest of the root; with a root of
     * 1200, top 300 and height 400, it gets topMargin 700 and height 500. Until both top and
     * height are positive it is left unchanged.
     */
    private void addBottomFade(View view)
    {

        if (mTop <= 0 || mHeight <= 0)
        {
            return;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

        if (layoutParams != null)
        {
            int measuredHeightOfContent = mRootView.getHeight();
            int quickDetailHeight = mTop + mHeight;
            layoutParams.height = measuredHeightOfContent - quickDetailHeight;
            layoutParams.topMargin = quickDetailHeight;
            view.setLayoutParams(layoutParams);
        }
    }

    private void addTopFade(View view)
    {
        if (mTop > 0)
        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

            if (layoutParams != null)
            {
                // The top fade stops above the launching title block; with top 300 and a block 100
                // high, the fade is 200 high.
                layoutParams.height = mTop - (int) mLaunchingInfo.titleBlockDimensions.height;
                view.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Copies the stored top, height and left margin onto the slider's layout params; does nothing
     * while the slider cannot be found.
     */
    private void updateDimensions()
    {
        if (getSlider() != null)
        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getSlider().getLayoutParams();

            if (layoutParams != null)
            {
                layoutParams.topMargin = mTop;
                layoutParams.height = mHeight;
                layoutParams.leftMargin = mLeftMargin;
                getSlider().setLayoutParams(layoutParams);
            }
        }
    }

    private QuickDetailSlider getSlider()
    {
        return getView(R.id.slider);
    }

    private <T extends View> T getView(int id)
    {
        // Returns null until the view cache exists, which is why the callers check for a null
        // view.
        return mViewCache != null ? mViewCache.<T> getView(id) : null;
    }

    @Override
    protected ItemInstance getInstanceById(String instanceId)
    {
        // The id argument is not consulted: the instance comes from the episode at the slider's
        // current page.
        if (mChannel == null || getSlider() == null) return null;

        TitleBlockInfo titleBlockInfo = mChannel.getUniqueEpisodeAt(getSlider().getCurrentPosition());
        return titleBlockInfo != null ? titleBlockInfo.getInstance() : null;
    }

    @Override
    protected Item getItemByInstanceId(String instanceId)
    {
        // The item, title and image lookups below all delegate to the slider's item for the given
        // instance id.
        return getSlider().getItemForInstanceId(instanceId);
    }

    @Override
    protected String getTitleForPlayback(String instanceId)
    {
        return getSlider().getItemForInstanceId(instanceId).Title;
    }

    @Override
    protected ImageList getImagesForPlayback(String instanceId)
    {
        return getSlider().getItemForInstanceId(instanceId).Images;
    }

    @Override
    protected void onScheduleRequestMade(String instanceId)
    {
        getSlider().onScheduleRequestMade(instanceId);
    }

    /**
     * Acts only when both the instance id and the new state are present; the state string is
     * parsed with INSTANCE_STATE.fromString before being passed to the slider.
     */
    private final BroadcastReceiver onInstanceStateChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null && intent.hasExtra("INSTANCE_ID") && intent.hasExtra("NEW_INSTANCE_STATE"))
            {
                getSlider().onInstanceStateChanged(intent.getStringExtra("INSTANCE_ID"), Constants.INSTANCE_STATE.fromString(intent.getStringExtra("NEW_INSTANCE_STATE")));
            }
        }
    };

    /**
     * Lets the host follow slider scrolling: it receives the first visible title block and how
     * much of it has been scrolled over.
     */
    public static abstract class OnSwipeListener
    {
        public abstract void onScrolled(TitleBlockInfo firstVisibleItem, float coveredPercentage);
    }
}
