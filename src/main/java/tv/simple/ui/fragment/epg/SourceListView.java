/*
 * Shows the EPG's channel sources as a ListView filled by an ArrayAdapter and keeps it in step
 * with the program grid. Each scroll reports the visible range to the registered
 * OnPositionChangedListener. scrollToGridPosition lets the grid drive the list by pixel offset.
 * open and close animate the visible rows around a quick detail view. Touches that the gesture
 * detector does not report as taps go to the EpgViewLinker, which drags the grid instead of the
 * list. setViewLinker therefore has to be called before touches arrive, and open has to run before
 * close, since close reads the closer stored by open.
 */
package tv.simple.ui.fragment.epg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.caldavex.helpers.cache.ViewCache;
import com.caldavex.helpers.utility.Helpers;

import java.util.ArrayList;
import java.util.List;

import tv.simple.R;
import tv.simple.model.Image;
import tv.simple.model.Source;
import tv.simple.model.SourceList;
import tv.simple.ui.fragment.quickDetail.AnimationBuilder;
import tv.simple.utilities.VolleyImageLoader;

/**
 * Getting the list view for adapter with sources.
 * 
 */
public class SourceListView extends ListView implements IEpgDataList {

    private static final String TAG = "SOURCE LIST VIEW";
    private OnPositionChangedListener mOnPositionChangedListener;
    private EPGGridView.EPGGridCloser mCloser;
    /**
     * Row height in pixels, read from the same dimension as a grid segment's height;
     * scrollToGridPosition uses it to turn a grid offset into a row and a remainder.
     */
    private final int SOURCE_HEIGHT = Helpers
            .getPixelsfromDimenstionValue(R.dimen.epg_segment_height);
    private AnimationBuilder mAnimationBuilder;
    private EpgViewLinker mViewLinker;

    /**
     * Constructor
     * @param context
     */
    public SourceListView(final Context context) {
        super(context);
    }

    /**
     * Constructor
     * @param context
     * @param attrs
     */
    public SourceListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     * @param context
     * @param attrs
     * @param defStyle
     */
    public SourceListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Pass linker or mediator reference for possible events
     * @param viewLinker
     */
    public void setViewLinker(final EpgViewLinker viewLinker) {
        mViewLinker = viewLinker;
    }

    /**
     * Sets list adapter with sources.
     * @param sourceList List of sources to be rendered
     */
    public void setSources(final SourceList sourceList) {

        // Without dividers, no extra pixels are added between rows, so row offsets match multiples
        // of SOURCE_HEIGHT.
        setDividerHeight(0);
        setDivider(null);

        SourceList list = sourceList;
        // A null source list becomes an empty one, so an adapter is still installed and later
        // calls can refill it.
        if (list == null) {
            list = new SourceList(new ArrayList<Source>());
        }

        // The first call creates the adapter. Later calls reuse it and replace its contents only
        // when the sources differ, keeping them in the new order.
        if (getAdapter() == null) {
            setAdapter(new SourceListAdapter(getContext(), R.layout.epg_source, list));
        } else {
            if (hasDifferentSources((SourceListAdapter) getAdapter(), list)) {
                SourceListAdapter adapter = (SourceListAdapter) getAdapter();
                adapter.clear();
                for (Source source : list) {
                    adapter.add(source);
                }
            }
        }

        // The scroll listener is installed again on each call and replaces the previous one.
        setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {
                // Empty scroll callbacks (no visible items, e.g. before layout) are not passed on,
                // so the linker never asks the grid for a zero-sized range.
                if (visibleItemCount > 0) {
                    callPositionChangedListener(firstVisibleItem, visibleItemCount);
                }
            }
        });
    }

    /**
     * Items are compared by reference: a new list holding equal but distinct Source objects counts
     * as different and triggers a refill.
     */
    private boolean hasDifferentSources(final SourceListAdapter adapter, final SourceList list) {
        if (adapter.getCount() != list.size()) {
            return true;
        }
        for (int i = 0; i < list.size(); i++) {
            if (adapter.getItem(i) != list.get(i)) {
                return true;
            }
        }
        return false;
    }

    /** Adapter which sets up each source. */
    private class SourceListAdapter extends ArrayAdapter<Source> {

        private final VolleyImageLoader mImageLoader;

        public SourceListAdapter(final Context context, final int resource, final List<Source> sources) {
            super(context, resource, sources);
            mImageLoader = new VolleyImageLoader();
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            // Recycled rows keep their ViewCache under the view_cache tag, so child lookups are
            // done once per inflated row.
            View view = convertView;
            // if we weren't given a view, inflate one
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.epg_source, parent, false);
                if (view != null) {
                    view.setTag(R.id.view_cache, new ViewCache(view));
                }
            }

            Source source = getItem(position);
            setupSourceView(view, source);

            return view;
        }

        private void setupSourceView(final View view, final Source source) {

            ViewCache cache = (ViewCache) view.getTag(R.id.view_cache);
            // A row without a cache is returned unbound.
            if (cache != null) {
                NetworkImageView image = (NetworkImageView) cache.getView(R.id.network_logo);
                // The logo is chosen for the row's current width, which can still be 0 for a row
                // that has not been laid out.
                Image src = source.getImage(view.getWidth());
                // For generic images the URL is cleared and the logo hidden, so a recycled row
                // does not keep showing the previous channel's logo.
                if (src.IsGeneric) {
                    image.setImageUrl(null, mImageLoader);
                    image.setVisibility(View.INVISIBLE);
                } else {
                    image.setVisibility(View.VISIBLE);
                    image.setImageUrl(src.getImageUrl(), mImageLoader);
                }

                TextView networkIdentification =
                        (TextView) cache.getView(R.id.network_identification);
                networkIdentification.setText(source.Name);

                // Set channel
                TextView channelNumberView = (TextView) cache.getView(R.id.channel_number);
                channelNumberView.setText(source.ChannelID);
            }
        }
    }

    /**
     * With this listener the detector reports a touch as handled when it recognises a single tap,
     * which onTouchEvent uses to tell taps from drags.
     */
    private GestureDetector mGestureDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {

                    return true;
                }
            }, null);

    /**
     * Taps go to the normal ListView handling, so item clicks still work. Every other event is
     * passed to the linker and consumed, so the list does not scroll itself by touch; it only
     * follows the grid.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {

        boolean toReturn;

        boolean gestureDetected = mGestureDetector.onTouchEvent(ev);
        if (!gestureDetected) {
            mViewLinker.onSourceListTouchEvent(ev);
            toReturn = true;
        } else {
            toReturn = super.onTouchEvent(ev);
        }

        return toReturn;

    }

    private void callPositionChangedListener(final int firstVisibleItem, final int visibleItemCount) {

        if (mOnPositionChangedListener != null) {
            mOnPositionChangedListener.onPositionChanged(firstVisibleItem, visibleItemCount);
        }
    }

    /**
     * Sets position changed listener
     * @param onPositionChangedListener
     */
    public void setOnPositionChangedListener(final OnPositionChangedListener onPositionChangedListener) {
        mOnPositionChangedListener = onPositionChangedListener;
    }

    /**
     * Scrolls the list so that it matches the given vertical grid offset, by selecting the item at that offset
     * and shifting it by the remainder within the item.
     * 
     * @param newPosition
     */
    public void scrollToGridPosition(final int newPosition) {

        // Example with SOURCE_HEIGHT 100 and newPosition 250: firstPosition is 2, the remainder is
        // 50, and row 2 is placed 50 px above the top.
        int firstPosition = (int) Math.floor(newPosition / (float) SOURCE_HEIGHT);
        float offsetFromItemStart = newPosition % (float) SOURCE_HEIGHT;
        int adjustedOffset = Math.round(offsetFromItemStart) * -1;
        setSelectionFromTop(firstPosition, adjustedOffset);
    }

    /**
     * Stores the closer for the matching close call. When sliding down, it animates visible rows
     * whose adapter position is after the opened source; otherwise it animates the rows at or
     * before it.
     */
    public void open(final EPGGridView.EPGGridOpener opener) {

        int itemCount = this.getChildCount();
        mCloser = opener.getCloser();
        for (int i = 0; i < itemCount; i++) {
            int pos = this.getPositionForView(this.getChildAt(i));
            if (opener.shouldSlideDown() && pos > opener.getOpenedSourceIndex()) {
                this.getChildAt(i).startAnimation(opener.getSlideAnimation());
            }
            if (!opener.shouldSlideDown() && pos <= opener.getOpenedSourceIndex()) {
                this.getChildAt(i).startAnimation(opener.getSlideAnimation());
            }
        }
    }

    /**
     * Uses the closer stored by open and applies the same split around closedChannel: rows after
     * it when sliding up, otherwise rows at or before it.
     */
    public void close(final Integer closedChannel) {

        int itemCount = this.getChildCount();
        for (int i = 0; i < itemCount; i++) {
            int pos = this.getPositionForView(this.getChildAt(i));
            if (mCloser.shouldSlideUp() && pos > closedChannel.intValue()) {
                this.getChildAt(i).startAnimation(mCloser.getSlideAnimation());
            } else
                if (!mCloser.shouldSlideUp() && pos <= closedChannel.intValue()) {
                    this.getChildAt(i).startAnimation(mCloser.getSlideAnimation());
                }
        }
    }

}
