/*
 * Shows a horizontally scrolling strip of half-hour time headers starting at the current half
 * hour, keeping only the headers that cover the visible width attached to the screen. A background
 * task builds the list of dates, and when it finishes setAdapter creates the adapter and fills the
 * strip. Each header is placed absolutely inside the slider FrameLayout at a left margin of
 * segment width times its index. As the scroll position crosses segment boundaries, the inner
 * ViewWindow attaches a header at one end and hands the header at the other end back to the
 * adapter's pool. Loading promises, registered per segment index, drive a spinner in each header.
 */
package tv.simple.ui.fragment.epg;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.caldavex.helpers.cache.ViewCache;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.R;
import tv.simple.ui.view.InlineSpinnerView;

/**
 * View that handles the time headers for the segments of time on the Epg.
 *
 */
public class TimeListView extends HorizontalScrollView implements IEpgDataList {

    private static final String TAG = "TIME-LIST-VIEW";
    /**
     * 24 * 4 * 7 = 672 half-hour entries, which is 336 hours or 14 days of headers.
     */
    private static final int TOTAL_SEGMENT_COUNT = 24 * 4 * 7;
    private int mTotalVisibleSegments;
    private int mSegmentWidth = Helpers.getPixelsfromDimenstionValue(R.dimen.epg_segment_width);
    private int mSegmentHeight = Helpers.getPixelsfromDimenstionValue(R.dimen.epg_time_indicator_height);
    private IListener<List<Date>> mOnDateListCreatedListener;
    private EpgViewLinker mViewLinker;
    private ViewWindow mVisibleViews;
    private TimeArrayAdapter mAdapter;
    /**
     * One flag per adapter entry, set once a header for that index has been attached to the
     * slider.
     */
    private boolean[] mViewMatrix;
    private List<Date> mDateList;
    private ViewCache mViewCache;
    /**
     * Loading promises keyed by segment index; getView and the data-set observer read them to
     * decide whether a header shows its spinner.
     */
    private SparseArray<Promise<Integer, Void, Void>> mLoadingPromises
            = new SparseArray<Promise<Integer, Void, Void>>();
    private OnPositionChangedListener mOnPositionChangedListener;
    /**
     * Formats each header's date, for example as "3:30 PM".
     */
    SimpleDateFormat mTimeFormat = new SimpleDateFormat("h:mm a");

    public TimeListView(Context context) {
        super(context);
        setup(context);
    }

    public TimeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public TimeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    public void setViewLinker(EpgViewLinker linker) {
        mViewLinker = linker;
    }

    /**
     * Every touch is passed to the linker and reported as consumed, so the base class's own touch
     * scrolling is not invoked here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mViewLinker.onTimeListTouchEvent(ev);
        return true;
    }

    /**
     * Needs mVisibleViews and mAdapter, which are assigned only in setAdapter after the date list
     * is built.
     */
    @Override
    protected void onScrollChanged(int left, int t, int oldLeft, int oldt) {

        // Integer division already drops the fraction: with 200 px segments and left = 650, the
        // first visible segment is 3.
        final int newFirstVisibleSegment = (int) Math.floor(left / mSegmentWidth);
        int segmentOffset = Math.abs(newFirstVisibleSegment - mVisibleViews.getFirstVisibleSegment());

        // Moves the window one segment per step; for example, going from segment 1 to segment 3
        // calls scrollForward twice.
        while (segmentOffset > 0) {
            if (mVisibleViews.getFirstVisibleSegment() > newFirstVisibleSegment) {
                scrollBackward();

            } else if (mVisibleViews.getFirstVisibleSegment() < newFirstVisibleSegment) {
                scrollForward();

            }
            segmentOffset--;
        }

        // Checks whether the attached headers, minus the part of the first one scrolled off, still
        // fall short of the view width. For example, 4 headers of 200 px at left = 650 span 800 -
        // 50 = 750 px, which is less than an 800 px view, so one more header is attached; this
        // adds at most one header per scroll event.
        if (mVisibleViews.size() * mSegmentWidth - left % mSegmentWidth < getWidth()) {
            View v = addViewAt(mVisibleViews.getLastVisibleSegment() + 1);
            if (v != null) {
                mVisibleViews.push(v);
            }
        }
    }

    /**
     * Reports the first visible index and a count of last - first + 1, so a window from 3 to 7 is
     * reported as (3, 5).
     */
    private void callPositionChangedListener() {
        if (mOnPositionChangedListener != null) {
            int firstVisiblePosition = mVisibleViews.getFirstVisibleSegment();
            int lastVisiblePosition = mVisibleViews.getLastVisibleSegment();
            mOnPositionChangedListener.onPositionChanged(firstVisiblePosition, lastVisiblePosition - firstVisiblePosition + 1);
        }
    }

    private void scrollBackward() {
        mVisibleViews.moveLeft();
        callPositionChangedListener();
    }

    private void scrollForward() {
        mVisibleViews.moveRight();
        callPositionChangedListener();
    }

    /**
     * The view comes from the adapter's pool or is newly inflated, and it is attached to the
     * slider only when the index lies within the adapter's range. Past that range it is returned
     * without being positioned or attached.
     */
    private View addViewAt(final int indexToGet) {
        final View newChild = mAdapter.getView(indexToGet);

        if (indexToGet < mViewMatrix.length) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mSegmentWidth, mSegmentHeight);
            params.leftMargin = mSegmentWidth * indexToGet;
            newChild.setLayoutParams(params);

            mViewMatrix[indexToGet] = true;

            FrameLayout slider = (FrameLayout) mViewCache.getView(R.id.slider);
            slider.addView(newChild);
        }

        return newChild;
    }

    /**
     * The base class's over-scroll handling runs only on API level 9 and above.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (9 <= Build.VERSION.SDK_INT) {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    /**
     * The adapter is set later, on the UI thread, from the date-list callback, so until then there
     * are no headers.
     */
    private void setup(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.epg_view_time_list, this);

        setHorizontalScrollBarEnabled(false);
        mViewCache = new ViewCache(this);

        createDateList(new IListener<List<Date>>() {
            @Override
            public void onComplete(List<Date> dates) {
                setAdapter(new TimeArrayAdapter(context, R.layout.epg_time_header, dates));
            }
        });
    }

    /**
     * Rebuilds the strip from scratch: it clears the slider, sizes it to the full timeline width,
     * and starts the window at index 0 with no views.
     */
    private void setAdapter(TimeArrayAdapter dateArrayAdapter) {
        mAdapter = dateArrayAdapter;
        mVisibleViews = new ViewWindow();
        mViewMatrix = new boolean[mAdapter.getCount()];
        final FrameLayout slider = (FrameLayout) mViewCache.getView(R.id.slider);

        mVisibleViews.setFirstVisibleIndex(0);

        if (slider != null) {
            slider.removeAllViews();
            slider.setMinimumWidth(mAdapter.getCount() * mSegmentWidth);

            // Attaches headers from index 0 until they cover the width. If the view has not been
            // laid out yet, getWidth() is 0 and nothing is added here; the fill step in
            // onScrollChanged then adds headers one scroll event at a time.
            while (getWidth() > mVisibleViews.size() * mSegmentWidth) {
                //start loading the time slot views that will be visible at this time
                int segmentToFill = mVisibleViews.getLastVisibleSegment() + 1;

                View v = addViewAt(segmentToFill);

                if (v != null) {
                    mVisibleViews.push(v);
                } else {
                    break;
                }
            }
        }

        // Any notifyDataSetChanged re-renders every attached header with the date and index stored
        // in its tag, picking up newly registered loading promises.
        mAdapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                for (int i = 0; i < mVisibleViews.size(); ++i) {
                    View v = mVisibleViews.get(i);
                    ViewHolder holder = (ViewHolder) v.getTag();
                    setupView(holder.mDate, v, mLoadingPromises.get(holder.mIndex));
                }
                super.onChanged();
            }

        });
    }

    /**
     * Builds the dates off the UI thread; onPostExecute then stores them and calls the given
     * listener before the external one.
     */
    private void createDateList(final IListener<List<Date>> iListener) {
        new AsyncTask<Void, Void, List<Date>>() {
            @Override
            protected List<Date> doInBackground(Void... voids) {

                List<Date> dates = new ArrayList<>();

                Calendar date = Calendar.getInstance();
                date.set(Calendar.SECOND, 0);
                date.set(Calendar.MILLISECOND, 0);
                // Rounds down to the half hour, for example 14:47:12.350 becomes 14:30:00.000.
                date.set(Calendar.MINUTE, date.get(Calendar.MINUTE) >= 30 ? 30 : 0);

                // Adds TOTAL_SEGMENT_COUNT dates, each 30 minutes after the previous one.
                while (TOTAL_SEGMENT_COUNT > dates.size()) {
                    dates.add(date.getTime());
                    date.add(Calendar.MINUTE, 30);
                }

                return dates;
            }

            @Override
            protected void onPostExecute(List<Date> dates) {
                mDateList = dates;
                iListener.onComplete(dates);
                if (mOnDateListCreatedListener != null) {
                    mOnDateListCreatedListener.onComplete(dates);
                }
            }
        }.execute();
    }

    /**
     * Resolves at once if the list already exists; otherwise it stores a listener that resolves
     * the promise when createDateList finishes.
     */
    public Promise<List<Date>, Void, Void> getDateList() {
        final DeferredObject<List<Date>, Void, Void> deferredObject = new DeferredObject<>();
        if (mDateList != null) {
            deferredObject.resolve(mDateList);
        } else {
            mOnDateListCreatedListener = new IListener<List<Date>>() {
                @Override
                public void onComplete(List<Date> result) {
                    deferredObject.resolve(mDateList);
                }
            };
        }
        return deferredObject.promise();
    }

    @Override
    public int getFirstVisiblePosition() {
        return mVisibleViews.getFirstVisibleSegment();
    }

    @Override
    public int getLastVisiblePosition() {
        return mVisibleViews.getLastVisibleSegment();
    }

    public void setOnPositionChangedListener(OnPositionChangedListener onPositionChangedListener) {
        mOnPositionChangedListener = onPositionChangedListener;
    }

    /**
     * Each reported pair maps a segment index to its loading promise; the adapter notification
     * then makes the observer refresh the spinners of attached headers.
     */
    public IListener<Pair<Integer, Promise<Integer, Void, Void>>> getTimeSlotLoadListener() {
        return new IListener<Pair<Integer, Promise<Integer, Void, Void>>>() {
            @Override
            public void onComplete(Pair<Integer, Promise<Integer, Void, Void>> result) {
                Log.d(TAG, "Loading " + result.first);
                mLoadingPromises.put(result.first, result.second);
                mAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * The child views are looked up right away, but the text and spinner are updated in a posted
     * runnable on the UI thread. The spinner shows only while the promise is pending and hides
     * when it completes; with no promise, or one already settled, it is hidden.
     */
    private void setupView(final Date date, final View viewToRender, final Promise<Integer, Void, Void> loadingPromise) {
        final View time = viewToRender.findViewById(R.id.time_slot_time);
        final InlineSpinnerView loadingSpinner = getLoadingSpinner(viewToRender);
        post(new Runnable() {
            @Override
            public void run() {
                if (time != null) {
                    ((TextView) time).setText(mTimeFormat.format(date));
                }

                if (loadingSpinner != null && loadingPromise != null && loadingPromise.isPending()) {
                    loadingSpinner.setSpinningMessage("").showSpinner();
                    loadingPromise.done(new DoneCallback<Integer>() {
                        @Override
                        public void onDone(Integer result) {
                            loadingSpinner.hide();
                        }
                    });
                } else if (loadingSpinner != null) {
                    loadingSpinner.hide();
                }
            }
        });
    }

    private InlineSpinnerView getLoadingSpinner(View viewToRender) {
        View loading = viewToRender.findViewById(R.id.loading);
        if (loading != null) {
            loading = (InlineSpinnerView) loading;
        } else {
            loading = null;
        }
        return (InlineSpinnerView) loading;
    }

    /**
     * mDateList is the same list the adapter was built with, so removing an entry shifts every
     * later date down by one index before the headers re-render.
     */
    public void removeTimeSlot(int i) {
        if (mDateList != null && i < mDateList.size()) {
            mDateList.remove(i);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stored as each header's tag so the data-set observer can re-render it with the right date
     * and promise.
     */
    private class ViewHolder {

        public ViewHolder(Integer index, Date date) {
            mIndex = index;
            mDate = date;
        }

        Integer mIndex;
        Date mDate;
    }

    /**
     * The attached header views in screen order, plus the range of segment indexes they cover.
     * setFirstVisibleIndex and push keep last equal to first + size - 1.
     */
    private class ViewWindow extends LinkedList<View> {

        private int mFirstVisibleIndex = 0;
        private int mLastVisibleIndex = -1;

        public void setFirstVisibleIndex(int firstVisibleIndex) {
            mFirstVisibleIndex = firstVisibleIndex;
            // On an empty window starting at 0 this gives last = -1, so the first push covers
            // index 0.
            mLastVisibleIndex = mFirstVisibleIndex - 1 + size();
        }

        @Override
        public void push(View viewToAdd) {
            addLast(viewToAdd);
            mLastVisibleIndex++;
        }

        /**
         * Does nothing at index 0; otherwise it attaches the header before the window and recycles
         * the last one, so the window size stays the same.
         */
        public void moveLeft() {
            if (mFirstVisibleIndex > 0) {
                mFirstVisibleIndex--;
                addFirst(addViewAt(mFirstVisibleIndex));
                mLastVisibleIndex--;
                mAdapter.recycle(removeLast());
            }
        }

        /**
         * Mirrors moveLeft: it attaches the header after the window and recycles the first one.
         */
        public void moveRight() {
            if (mLastVisibleIndex < TOTAL_SEGMENT_COUNT) {
                mLastVisibleIndex++;
                addLast(addViewAt(mLastVisibleIndex));
                mFirstVisibleIndex++;
                mAdapter.recycle(removeFirst());
            }
        }

        public Integer getFirstVisibleSegment() {
            return mFirstVisibleIndex;
        }

        public Integer getLastVisibleSegment() {
            return mLastVisibleIndex;
        }

    }

    /**
     * Keeps a pool of detached header views (mAvailableViews) and a list of the views handed out
     * (mVisibleViews), so scrolling reuses views instead of inflating new ones.
     */
    private class TimeArrayAdapter extends ArrayAdapter<Date> {

        List<View> mAvailableViews = new ArrayList<>();
        List<View> mVisibleViews = new ArrayList<>();

        public TimeArrayAdapter(Context context, int resource, List<Date> objects) {
            super(context, resource, objects);
        }

        public View getView(int position) {
            return getView(position, null, null);
        }

        /**
         * With no convertView it takes the oldest pooled view, or inflates one when the pool is
         * empty. It binds the date, loading promise and tag only when position is within the item
         * count.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View viewToRender = convertView;

            if (convertView == null) {

                if (mAvailableViews.size() > 0) {
                    viewToRender = mAvailableViews.remove(0);
                } else {
                    viewToRender = LayoutInflater.from(getContext()).inflate(R.layout.epg_time_header, null, false);
                }
            }

            if (viewToRender != null && position < getCount()) {

                setupView(getItem(position), viewToRender, mLoadingPromises.get(position));
                viewToRender.setTag(new ViewHolder(position, getItem(position)));
                mVisibleViews.add(viewToRender);
            }

            return viewToRender;
        }

        /**
         * Detaches the view from its parent and moves it from the handed-out list into the pool
         * for the next getView.
         */
        public void recycle(View view) {
            if (view.getParent() != null) {
                ((ViewGroup)view.getParent()).removeView(view);
            }
            if (mVisibleViews.contains(view)) {
                mVisibleViews.remove(view);
            }
            mAvailableViews.add(view);
        }
    }
}
