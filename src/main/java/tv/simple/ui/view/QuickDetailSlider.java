/*
 * Pages through a channel's unique episodes, with one quick-detail view per episode filled in by a
 * setup worker. setup binds the channel, sizes the adapter from its unique-episode count and keeps
 * that count in step whenever the channel reports a change. Live pages are tracked in mViews by
 * episode UUID, so instance-state and schedule events reach any page that exists; otherwise the
 * state change goes to the channel. Scrolling records the leftmost visible page and forwards its
 * info to the swipe listener.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import tv.simple.config.Constants;
import tv.simple.model.Item;
import tv.simple.ui.fragment.QuickDetailFragment;
import tv.simple.ui.fragment.epg.Channel;
import tv.simple.ui.fragment.epg.TitleBlockInfo;
import tv.simple.worker.QuickDetailSetupWorker;

public class QuickDetailSlider extends ViewPager {
    private static final String TAG = "QUICK-DETAIL-SLIDER";
    private static final String EMPTY = "EMPTY";

    private final Context mContext;
    private Channel mChannel;
    /**
     * This is the count the adapter reports. It changes only together with notifyDataSetChanged,
     * because PagerAdapter needs the count and the notification to agree.
     */
    private int mSize = 0;
    private TitleBlockInfo mCurrentTitleBlockInfo;
    /**
     * Holds only the pages currently instantiated, keyed by UUID. destroyItem removes entries, so
     * events for pages that have scrolled off fall back to the channel.
     */
    private HashMap<String, ViewQuickDetail> mViews = new HashMap<String, ViewQuickDetail>();

    private QuickDetailFragment.OnSwipeListener mOnPageScrolledListener;
    private int mLastPosition;

    public QuickDetailSlider(Context context) {
        this(context, null);
    }

    public QuickDetailSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * getItemForInstanceId needs an earlier setup with a non-null channel, because only then is an
     * adapter set.
     */
    public void setup(Channel channel, final int position, QuickDetailSetupWorker worker) {
        mChannel = channel;
        mCurrentTitleBlockInfo = getInfoAtPosition(position);
        if(null != mChannel){
            mSize = mChannel.getUniqueEpisodesSize();
            final Adapter adapter = new Adapter(worker);
            setAdapter(adapter);
            setCurrentItem(position);

            mChannel.setOnContentsChangedListener(new Channel.OnContentsChanged() {
                @Override
                public void onContentsChanged() {
                    // Posting makes the count update and the notify run together on the view's
                    // thread, whatever thread the channel reports from.
                    post(new Runnable() {
                        public void run(){
                            mSize = mChannel.getUniqueEpisodesSize();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns the last position seen by onPageScrolled, not getCurrentItem, and stays 0 until the
     * first scroll callback.
     */
    public int getCurrentPosition() {
        return mLastPosition;
    }

    public Item getItemForInstanceId(String instanceId) {
        return ((Adapter)getAdapter()).getItemForInstanceId(instanceId);
    }
    
    public TitleBlockInfo getInfoAtPosition(int position){
        return (mChannel != null) ? mChannel.getUniqueEpisodeAt(position) : null;
    }
    
    public void setOnSwipeListener(QuickDetailFragment.OnSwipeListener onSwipeListener) {
        mOnPageScrolledListener = onSwipeListener;
    }
    
    @Override
    protected void onPageScrolled(int position, final float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);

        // ViewPager passes the leftmost visible page. Dragging from page 3 toward 4 reports 3 with
        // the offset rising from 0 toward 1, and reports 4 with offset 0 once page 4 settles.
        if (mLastPosition != position) {
            mLastPosition = position;
        }

        final TitleBlockInfo titleBlockInfo = getInfoAtPosition(position);
        mCurrentTitleBlockInfo = titleBlockInfo;

        if (mOnPageScrolledListener != null && titleBlockInfo != null) {
            // The listener runs on a later pass of the message queue, not inside the scroll
            // callback.
            post(new Runnable() {
                @Override
                public void run() {
                    mOnPageScrolledListener.onScrolled(titleBlockInfo, offset);
                }
            });
        }
    }

    private class Adapter extends PagerAdapter {
        private final QuickDetailSetupWorker mWorker;

        public Adapter(QuickDetailSetupWorker worker) {
            mWorker = worker;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as its key, so comparing identity is
            // enough.
            return arg0 == arg1;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            TitleBlockInfo info = getInfoAtPosition(position);
            // A position with no episode info gets a tagged blank view, so the pager still has a
            // page there.
            if (info == null) {
                view = new View(mContext);
                view.setTag(EMPTY);
                container.addView(view);
            } else {
                ViewQuickDetail v = new ViewQuickDetail(mContext);
                v.setTag(info);
                mViews.put(info.UUID, v);
                mWorker.setupQuickDetailView(v, info);
                container.addView(v);
                view = v;
            }

            return view;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            // empty placeholder pages are plain views, not quick details
            ViewQuickDetail quickDetail = (object instanceof ViewQuickDetail) ? (ViewQuickDetail) object : null;
            if (quickDetail != null) {
                TitleBlockInfo info = (TitleBlockInfo) quickDetail.getTag();
                if (info != null) {
                    mViews.remove(info.UUID);
                }
            }
            container.removeView((View) object);
        }
        
        public Item getItemForInstanceId(String instanceId) {
            return mWorker.getItemFromCache(instanceId);
        }
    }

    public void onInstanceStateChanged(String instanceId, Constants.INSTANCE_STATE newState) {
        // The instance id is looked up against the UUID keys. When no live page matches, the
        // channel's stored data is updated instead.
        ViewQuickDetail quickDetail = mViews.get(instanceId);
        if (quickDetail != null) {
            quickDetail.setInstanceState(newState);
            // The default getItemPosition keeps existing pages, so this refreshes the pager
            // without rebuilding the updated view.
            getAdapter().notifyDataSetChanged();
        } else {
            mChannel.updateInstanceState(instanceId, newState);
        }
    }

    public void onScheduleRequestMade(String instanceId) {
        if (mViews.get(instanceId) != null) {
            mViews.get(instanceId).onScheduleRequestMade();
        }
    }

}
