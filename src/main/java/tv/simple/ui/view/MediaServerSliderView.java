/*
 * A ViewPager that pages through media servers, one MediaServerView per server, and makes the
 * selected page the current server. setMediaServers sorts the list, registers the page listener
 * once through setEventBus, and moves to the current server's page. Selecting a page that is not
 * the current server clears the worker cache, caches that server and posts a change event on the
 * bus. mViews tracks the live pages so polling can follow the selected page and be stopped when
 * the dashboard closes.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.caldavex.helpers.events.EventBus;
import com.caldavex.helpers.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tv.simple.R;
import tv.simple.config.BUS;
import tv.simple.model.system.MediaServer;
import tv.simple.worker.SystemWorker;

public class MediaServerSliderView extends ViewPager {

    private static final String TAG = "MEDIA_SERVER_SLIDER_VIEW";

    private final Context mContext;

    private List<MediaServer> mMediaServers = new ArrayList<MediaServer>();
    /**
     * Pages currently created by the adapter: added in instantiateItem and removed in destroyItem.
     * The pager keeps only a few of them at once.
     */
    private final List<MediaServerView> mViews = new ArrayList<MediaServerView>();

    private EventBus mEventBus;

    public MediaServerSliderView(Context context) {
        super(context);
        mContext = context;
        setAdapter(new Adapter());
    }

    public MediaServerSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setAdapter(new Adapter());
    }

    public MediaServerSliderView setMediaServers(List<MediaServer> servers, final EventBus eventBus) {
        setEventBus(eventBus);

        // Sorts the caller's list in place, in MediaServer's natural order, and keeps a reference
        // to it.
        Collections.sort(servers);

        mMediaServers = servers;
        Integer defaultServerPosition = null;
        for (int i = 0; i < mMediaServers.size(); i++) {
            //track the current one so we can default to it
            MediaServer server = mMediaServers.get(i);
            // If ids repeat, the last match wins; with no match, position 0 is used.
            if (server != null && server.getId().equals(SystemWorker.getCurrentMediaServerId())) {
                defaultServerPosition = i;
            }
        }

        // The adapter must be notified before setCurrentItem so the pager knows the new count.
        getAdapter().notifyDataSetChanged();
        setSelectedServer(defaultServerPosition != null ? defaultServerPosition : 0);
        return this;
    }

    public MediaServerSliderView setEventBus(final EventBus eventBus) {
        // Only the first bus is used. Later calls with a different bus neither register a listener
        // nor subscribe again, and the page listener keeps posting to the first bus.
        if (mEventBus == null) {
            setOnPageChangeListener(new OnPageChangeListener() {
                @Override
                public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(final int position) {
                    Log.d(TAG, "onPageSelected");

                    final MediaServer selectedMediaServer = mMediaServers.get(position);
                    // Selecting the page of the current server changes nothing here, but polling
                    // is still updated below.
                    if (selectedMediaServer != null && !selectedMediaServer.getId().equals(SystemWorker.getCurrentMediaServerId())) {
                        SystemWorker.clearStaticCache();
                        SystemWorker.setCachedMediaServer(Arrays.asList(selectedMediaServer));
                        eventBus.triggerStringEvent(BUS.MEDIA_SERVER_CHANGED.code(), selectedMediaServer.getId());
                    }

                    updateViewPolling(position);
                }

                @Override
                public void onPageScrollStateChanged(final int state) {

                }
            });

            mEventBus = eventBus;

            // Closing the dashboard stops polling on every tracked page.
            eventBus.addVoidSubscriber(BUS.MEDIA_SERVER_DASHBOARD_CLOSED.code(), new EventBus.ChannelSubscriber<Void>() {
                @Override
                public void receive(final Void data) {
                    stopPolling();
                }
            });

        }
        return this;
    }

    private void updateViewPolling(final int position) {
        final int viewsLength = mViews.size();
        for (int index = viewsLength - 1; index >= 0; index--) {
            if (mViews.get(index) != null) {
                final MediaServerView view = mViews.get(index);
                if (view.getTag(R.id.VIEW_POSITION) != null) {
                    // Starts polling on the selected page's view and stops it on every other
                    // tracked view that has a position tag.
                    if (Integer.valueOf(position) == view.getTag(R.id.VIEW_POSITION)) {
                        view.startPolling();
                    } else {
                        view.stopPolling();
                    }
                }
            }
        }
    }

    private void setSelectedServer(final Integer currentMediaServerPosition) {
        setCurrentItem(currentMediaServerPosition);
    }

    public void stopPolling() {
        for (final MediaServerView server : mViews) {
            server.stopPolling();
        }
    }

    private class Adapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mMediaServers.size();
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final MediaServer server = mMediaServers.get(position);
            final MediaServerView view = new MediaServerView(mContext, server, mEventBus);
            view.setTag(R.id.MEDIA_SERVER_ID, server.getId());
            view.setTag(R.id.VIEW_POSITION, position);
            // Each new page starts polling at once, so neighbour pages created by the pager also
            // poll until the next page selection switches them off.
            view.startPolling();
            container.addView(view);

            mViews.add(view);
            return view;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            final MediaServerView view = (MediaServerView) object;
            // Stopping polling before removal keeps destroyed pages from polling off-screen.
            view.stopPolling();
            container.removeView(view);
            mViews.remove(view);
        }
    }
}
