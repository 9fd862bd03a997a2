/*
 * Shows a programme guide as a scrollable grid of title blocks, with sources as rows and time
 * slots as columns, and keeps views only for the cells near the viewport. Segments passed to
 * setData or fetched later go through addSegmentToEpgTitleMatrix into mDateRowsBySources, which is
 * the model for every cell, and mFilledTimeSlots marks which columns already hold data. When the
 * visible window changes, addTimeSlots and addSourceViews update mVisibleTimes and mVisibleSources
 * and recycle views outside them. renderGridRunnable then walks the window on the SCROLL thread
 * and posts view binding to the UI thread, while fillSegmentsRunnable on the LOAD thread requests
 * missing columns through a request limiter. Clicking a block opens a gap under its row with
 * EPGGridOpener, places a quick-detail view in the gap, and EPGGridCloser later reverses the
 * animation.
 */
package tv.simple.ui.fragment.epg;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.RelativeLayout;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.screensize.ScreenSizeHelpers;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.R;
import tv.simple.config.Constants;
import tv.simple.model.Group;
import tv.simple.model.GroupList;
import tv.simple.model.GroupState;
import tv.simple.model.Segment;
import tv.simple.model.SegmentList;
import tv.simple.model.Source;
import tv.simple.model.SourceList;
import tv.simple.ui.activity.Focus;
import tv.simple.ui.activity.SimpleTvActivity;
import tv.simple.ui.fragment.EPGFragment;
import tv.simple.ui.fragment.QuickDetailFragment;
import tv.simple.ui.fragment.focus.LiveTVControllerFragment;
import tv.simple.ui.fragment.quickDetail.AnimationBuilder;
import tv.simple.ui.fragment.quickDetail.Creator;
import tv.simple.ui.view.ThreeDScrollView;
import tv.simple.utilities.Point;
import tv.simple.worker.filter.GroupFilter;

public class EPGGridView extends ThreeDScrollView {

    /**
     * Thread name constant; the handler threads below are named inline.
     */
    private static final String VIEW_CREATION_THREAD = "VIEW_CREATION_THREAD";

    private static final String TAG = "EPG-GRID-VIEW";

    /**
     * Activity passed in through setData and stored by loadCurrentData.
     */
    private SimpleTvActivity mBase;
    private final Context mContext;

    /**
     * Supplies the category filter and fetches groups for each time slot; it must be set before
     * segments can load.
     */
    private LiveTVControllerFragment mController;

    /**
     * Row model: row index i in every title block refers to mSources.get(i).
     */
    private SourceList mSources = new SourceList(new ArrayList<Source>());

    /**
     * Told when the opening animation starts, with the opener, so callers can animate along with
     * it.
     */
    private IListener<EPGGridOpener> mOnQuickDetailOpenListener;
    /**
     * Receives the source index of the row whose quick detail closed.
     */
    private IListener<Integer> mOnQuickDetailClosedListener;
    private EPGFragment.OnScrolledInTimeListener mOnScrolledInTimeListener;

    /**
     * Rectangle in slider coordinates of the gap opened under a row. Non-null means a quick detail
     * is open or opening, and touches inside it are not scrolled.
     */
    private Rect mOpenArea;

    /**
     * True while an open or close animation runs; slideOpen refuses to start while it is set.
     */
    private boolean mIsCurrentlySliding;
    /**
     * Set during a fling and during programmatic jumps so that fillSegments does not request data
     * for columns that are only passed over.
     */
    private boolean mIsFlinging;

    /**
     * Opener of the current quick detail; addChildToEpg also uses it to give newly bound views the
     * same shifted state.
     */
    private EPGGridOpener mOpener;
    /**
     * Set only after the opening animation ends. A null closer while mOpenArea is set means
     * opening has not finished.
     */
    private EPGGridCloser mCloser;

    private AnimationBuilder mAnimationBuilder;

    /**
     * Column model: column index t starts at mDates.get(t). getPositionOfDate expects these dates
     * in ascending order.
     */
    private List<Date> mDates = new ArrayList<Date>();
    /**
     * Every segment loaded so far. It is used as the lock for the title matrix rebuild, for
     * setData merges and for processLoadedSegment.
     */
    private SegmentList mSegments = new SegmentList();

    private SegmentDimensions mSegmentDimensions = new SegmentDimensions();
    /**
     * Row range currently shown plus one extra row on each side. reset nulls it and
     * getVisibleSources recreates it.
     */
    private ViewWindow mVisibleSources = new ViewWindow(0,0);
    /**
     * Column range currently shown plus one extra column on each side; the render and load
     * runnables both read it.
     */
    private ViewWindow mVisibleTimes = new ViewWindow(0, 0);

    /**
     * The main view. A 3D Dimensional matrix with the
     * following axes:
     *
     *  - Sources
     *  - Date Slots
     *  - Title Views:
     *
     *      For when groups span multiple day slots, we
     *      may need multiple views for a single group. Generally
     *      though, each date slot will have groups spread across
     *      it without any gaps. Hence, each date slot will have a
     *      single child view, even if we load that date slot several
     *      times (which is going to be the case). Each date slot
     *      gets one view even though it will be added to the matrix
     *      multiple times if that is the case.
     *
     */
    private SourcesDatesTitleMatrix mDateRowsBySources = new SourcesDatesTitleMatrix();


    /**
     * Time-slot indices whose fetch is in flight. It is a synchronized set because the LOAD thread
     * and fetch callbacks both touch it.
     */
    private Set<Integer> mCurrentlyLoadingSegments = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Keyed by time-slot index. True means the column has data in the title matrix and loadSegment
     * skips it.
     */
    private final SparseBooleanArray mFilledTimeSlots = new SparseBooleanArray();

    /**
     * Views currently attached to the slider, indexed by source, time slot and position, together
     * with a pool of recycled views.
     */
    private final EPGViewMatrix mVisibleViews;

    /**
     * View whose background transition is currently shown as selected.
     */
    private EPGTitleView mSelectedTitleView;

    /**
     * Pixel width of one time slot, used to convert between x positions and column indices.
     */
    private final int TIME_SLOT_WIDTH =
            Helpers.getPixelsfromDimenstionValue(R.dimen.epg_segment_width);
    /**
     * Pixel height of one source row, used to convert between y positions and row indices.
     */
    private final int SOURCE_HEIGHT =
            Helpers.getPixelsfromDimenstionValue(R.dimen.epg_segment_height);

    /**
     * Receives the slot index and a promise for each fetch that starts; the promise resolves with
     * the index once the slot is rendered.
     */
    private IListener<Pair<Integer, Promise<Integer, Void, Void>>> mTimeSlotLoadListener;

    /**
     * Posts renderGridRunnable onto the SCROLL thread.
     */
    private final Handler mScrollHandler;
    /**
     * Posts fillSegmentsRunnable onto the LOAD thread.
     */
    private final Handler mLoadHandler;

    private Integer mOpenSource = null;

    /**
     * Cached slider size. Zero means it has not been computed yet; reset sets it back to zero.
     */
    private double mSliderWidth = 0;
    private double mSliderHeight = 0;

    private int mLeftOffset = 0;
    private Creator mDetailCreator;

    /**
     * Thread that builds the title matrix. It is started lazily by getEPGDataHandler and replaced
     * on detach.
     */
    private HandlerThread mEPGTitleMatrixHandler = new HandlerThread("ADD_TO_EPG");
    private HandlerThread mScrollHandlerThread = new HandlerThread("SCROLL");
    private HandlerThread mLoadHandlerThread = new HandlerThread("LOAD");
    private HandlerThread mRecyclerThread = new HandlerThread("RECYCLER");

    /**
     * Column that a programmatic jump in setData is moving to. addTimeSlots ignores window updates
     * for other columns until one call gets past its guard.
     */
    private Integer mJumpToPosition = null;

    public EPGGridView(Context context) {
        this(context, null);
    }

    public EPGGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The recycler, scroll and load threads start here because each getter starts its thread when
     * it has no looper yet.
     */
    public EPGGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.mContext = context;

        mVisibleViews = new EPGViewMatrix(getRecycleLooper());

        mScrollHandler = new Handler(getScrollLooper());
        mLoadHandler = new Handler(getLoadLooper());

    }

    @Override
    protected void onDetachedFromWindow() {
        // Quitting the threads drops any render, load or matrix work still queued on them.
        super.onDetachedFromWindow();
        // The threads belong to this view; a late setData starts a fresh ADD_TO_EPG thread
        mEPGTitleMatrixHandler.quit();
        mEPGTitleMatrixHandler = new HandlerThread("ADD_TO_EPG");
        mScrollHandlerThread.quit();
        mLoadHandlerThread.quit();
        mRecyclerThread.quit();
    }

    @Override
    protected double getSliderWidth() {
        if (0 == mSliderWidth && mDates != null && mSegmentDimensions != null)
            mSliderWidth = mDates.size() * mSegmentDimensions.getWidth();

        return mSliderWidth;
    }

    @Override
    protected double getSliderHeight() {
        if (0 == mSliderHeight && mSources != null && mSegmentDimensions != null)
            mSliderHeight = mSources.size() * mSegmentDimensions.getHeight();

        return mSliderHeight;
    }

    @Override
    protected Point getSnapPoint(int left, int top, float xVelocty, float yVelocity) {
        double snappedLeft = left / mSegmentDimensions.getWidth();
        double snappedTop = top / mSegmentDimensions.getHeight();

        double x = Math.round(snappedLeft);
        double y = Math.round(snappedTop);

        if (Math.abs(xVelocty) >= Math.abs(yVelocity)) {
            if (xVelocty > 0) {
                x = Math.ceil(snappedLeft);
            } else {
                x = Math.floor(snappedLeft);
            }
        } else {
            if (yVelocity > 0) {
                y = Math.ceil(snappedTop);
            } else {
                y = Math.floor(snappedTop);
            }
        }
        return new Point((float) (mSegmentDimensions.getWidth() * x), (float) (mSegmentDimensions.getHeight() * y));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean returnVal = true;
        Log.d(TAG, "ON INTERCEPT TOUCH");
        if (!mIsCurrentlySliding && (null == mOpenArea || !mOpenArea.contains((int)ev.getX(), (int)ev.getY()))) {
            if (null != mOpenArea)
                slideClosed(mOpenArea.top / SOURCE_HEIGHT - 1);
            else
                returnVal = super.onInterceptTouchEvent(ev);
        } else {
            returnVal = true;
            Log.d(TAG, "SLIDING!");
        }
        return returnVal;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean returnVal;
        if (!mIsCurrentlySliding && (null == mOpenArea || !mOpenArea.contains((int)ev.getX(), (int)ev.getY()))) {
            returnVal = super.onTouchEvent(ev);
        } else {
            returnVal = true;
            Log.d(TAG, "SLIDING!");
        }
        return returnVal;
    }

    @Override
    protected void onClick(Point point) {
        Log.d(TAG, "Find view at point: " + point.getX() + ":" + point.getY());
        int sourcesIndexClicked = (int)Math.floor(point.getY() / SOURCE_HEIGHT);
        int dateSlotIndexFilled = (int)Math.floor(point.getX() / TIME_SLOT_WIDTH);

        TitleBlockInfo info = null;

        if (null != mDateRowsBySources) {
            // loop over date slots until we find a cell
            while(null == info && dateSlotIndexFilled >= 0) {
                List<TitleBlockInfo> infos = mDateRowsBySources.get(sourcesIndexClicked, dateSlotIndexFilled);

                for (TitleBlockInfo item : infos) {
                    double left = item.titleBlockDimensions.left;
                    double right = left + item.titleBlockDimensions.width;

                    // A block matches when its horizontal span, edges included, contains the click
                    // x.
                    if (left <= point.getX() && right >= point.getX()) {
                        info = item;
                        break;
                    }
                }

                dateSlotIndexFilled--;
            }
            // A second quick detail never opens while one is open, and blocks whose getGroup is
            // null never open one.
            if (null == mOpenArea) {
                if (info != null && info.getGroup() != null) {
                    slideOpen(sourcesIndexClicked, info);
                }
            }
        }
    }

    @Override
    public void setPositionWithinBounds(Point point) {
        super.setPositionWithinBounds(point);
        mVisibleViews.notifyScroll(this);
    }

    public void setOnQuickDetailOpenListener(IListener<EPGGridOpener> listener) {
        mOnQuickDetailOpenListener = listener;
    }

    public void setOnQuickDetailCloseListener(IListener<Integer> listener) {
        mOnQuickDetailClosedListener = listener;
    }

    public void setOnScrolledInTimeListener(EPGFragment.OnScrolledInTimeListener onScrolledInTimeListener) {
        mOnScrolledInTimeListener = onScrolledInTimeListener;
    }

    /**
     * Returns early only when a close is already running. When no closer exists yet, the listener
     * is told and the sliding flag is cleared without any animation. The close listener fires
     * immediately, while mOpenArea and mOpenSource are cleared only when the close animation
     * finishes.
     */
    private void slideClosed(int sourceIndex) {
        if (mIsCurrentlySliding && null != mCloser)
            return;

        Log.d(TAG, "SLIDE CLOSED!");

        if (null != mCloser) {
            mIsCurrentlySliding = true;
            mCloser.close()
                    .done(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void aVoid) {
                            mIsCurrentlySliding = false;
                            mOpenArea = null;
                            mOpenSource = null;
                        }
                    });
            if (null != mOnQuickDetailClosedListener)
                mOnQuickDetailClosedListener.onComplete(sourceIndex);
        } else {
            mIsCurrentlySliding = false;
            if (null != mOnQuickDetailClosedListener)
                mOnQuickDetailClosedListener.onComplete(sourceIndex);
        }

        mOpener = null;
        mCloser = null;
    }

    /**
     * Opens a gap directly under the clicked row that spans every column. For example, row 3 with
     * rows of 100 pixels gives top 400 and a gap from 400 to 400 plus the builder height. The grid
     * first scrolls to the block; then it highlights the view, animates the rows apart, stores the
     * closer, and finally places the quick detail.
     */
    private void slideOpen(int sourcesIndexFilled, final TitleBlockInfo info) {
        if (mIsCurrentlySliding)
            return;

        Log.d(TAG, "SLIDE OPEN!");

        mIsCurrentlySliding = true;

        // A slide went open. A source was clicked.
        int top = (sourcesIndexFilled * SOURCE_HEIGHT) + SOURCE_HEIGHT;
        int right = TIME_SLOT_WIDTH * mDates.size();

        mOpenArea = new Rect(0, top, right, top + AnimationBuilder.getHeight());

        mOpener = new EPGGridOpener(this, mOpenArea, sourcesIndexFilled, mVisibleViews, getAnimationBuilder(), info);
        DeferredObject<Point, Void, Void> deferredScroll = scrollToReveal(info);

        deferredScroll.then(new DoneCallback<Point>() {
            @Override
            public void onDone(Point point) {
                onSelectedTitleViewChanged(getTitleViewWithInfo(info));
                mOpener.open()
                        .done(new DoneCallback<EPGGridCloser>() {
                                  @Override
                                  public void onDone(EPGGridCloser closer) {
                                      mCloser = closer;
                                      openQuickDetailView(info);
                                      mIsCurrentlySliding = false;
                                  }
                              }
                        );

                // The open listener fires when the opening animation starts, not when it ends.
                if (null != mOnQuickDetailOpenListener)
                    mOnQuickDetailOpenListener.onComplete(mOpener);
            }
        });
    }

    /**
     * currentTop is read before the guard and kept by the swipe callback, so swiping the detail
     * moves the grid only horizontally.
     */
    private void openQuickDetailView( final TitleBlockInfo info) {
        int currentTop = getCurrentTop();
        if (null == mDetailCreator || null == mDateRowsBySources || null == info || null == mOpenArea)
            return;

        int offset = 0;
        int leftMargin = 0;

        if (ScreenSizeHelpers.getOrientation() == ScreenSizeHelpers.ORIENTATION.LANDSCAPE)
            leftMargin = Helpers.getPixelsfromDimenstionValue(R.dimen.epg_sources_width);

        if (null != mCloser)
            offset = mCloser.getTopOffset();

        // The detail top is the view top, plus the slider top, plus the gap top, plus the closer
        // offset, which is negative when rows above were moved up on opening.
        mDetailCreator.create(
                info,
                mDateRowsBySources.getChannel(info.titleBlockDimensions.sourcesIndex),
                // plus offset for slide in/out
                getTop() + getSlider().getTop() + mOpenArea.top + offset,
                mOpenArea.height(),
                leftMargin,
                new IListener<Void>() {
                    @Override
                    public void onComplete(Void result) {
                        slideClosed(info.titleBlockDimensions.sourcesIndex);
                        onSelectedTitleViewChanged(null);
                    }
                },
                new QuickDetailFragment.OnSwipeListener() {
                    @Override
                    public void onScrolled(TitleBlockInfo info, float percentage) {
                        if (mSelectedTitleView == null || info != mSelectedTitleView.getTitleBlockInfo()) {
                            onSelectedTitleViewChanged(getTitleViewWithInfo(info));
                        }
                        Log.d(TAG, "onScrolled(" + info.titleBlockDimensions.left + "," + percentage +")");
                        // Moves the grid to the same fraction of the block width. For left 600,
                        // width 400 and 50 percent, x becomes -800. Positions are negative
                        // offsets.
                        long newLeft = Math.round(
                                info.titleBlockDimensions.left +
                                (info.titleBlockDimensions.width * percentage)
                        );

                        Point newPosition = new Point(-1L * newLeft, currentTop * -1);
                        setPositionWithinBounds(newPosition);
                    }
                }
        );
    }

    /**
     * Reverses the old view's background transition and starts the new one, both over 250 ms.
     * Backgrounds that are not TransitionDrawable are skipped by the caught cast failure.
     */
    protected void onSelectedTitleViewChanged(EPGTitleView newSelected) {
        if (mSelectedTitleView != null) {
            try {
                TransitionDrawable transitionDrawable = (TransitionDrawable) mSelectedTitleView.getBackground();
                transitionDrawable.reverseTransition(250);
            } catch (ClassCastException e) { }
        }
        if (newSelected != null) {
            try {
                TransitionDrawable transitionDrawable = (TransitionDrawable) newSelected.getBackground();
                transitionDrawable.startTransition(250);
            } catch (ClassCastException e) {}
        }
        mSelectedTitleView = newSelected;
    }

    /**
     * Matches by identity, so only the view bound to this exact info object is returned, and only
     * if it is in the visible matrix.
     */
    private EPGTitleView getTitleViewWithInfo(TitleBlockInfo info) {
        List<EPGTitleView> views = mVisibleViews.get(info.titleBlockDimensions.sourcesIndex,
                info.titleBlockDimensions.timeSlotIndex);

        for (EPGTitleView view : views) {
            if (view.getTitleBlockInfo() == info) {
                return view;
            }
        }
        return null;
    }

    /**
     * The slider's top margin is the negative vertical scroll, so its absolute value is how far
     * the grid has scrolled down.
     */
    private int getCurrentTop() {
        int top = 0;

        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) getSlider().getLayoutParams());
        if (params != null) {
            top = Math.abs(params.topMargin);
        }

        return top;
    }

    /**
     * The promise resolves with null at once when there is nothing to measure. Otherwise it
     * resolves once, when the snap to the block's left edge completes; the isPending check stops a
     * second completion from resolving it again.
     */
    private DeferredObject<Point, Void, Void> scrollToReveal(final TitleBlockInfo info) {
        final DeferredObject<Point, Void, Void> deferredObject = new DeferredObject<Point, Void, Void>();
        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) getSlider().getLayoutParams());
        if (params == null || null == mOpenArea || null == info || null == info.titleBlockDimensions) {
            deferredObject.resolve(null);
        } else {
            int top = Math.abs(params.topMargin);

            // If the gap would end below the visible area, the block's row is scrolled to the top;
            // otherwise the current vertical scroll is kept.
            if (mOpenArea.bottom > getHeight() + top) {
                top = (int)info.titleBlockDimensions.top;
            }

            Point newTopLeft = snap((int) info.titleBlockDimensions.left, top, new IListener<Point>() {
                @Override
                public void onComplete(Point result) {
                    if (deferredObject.isPending()) {
                        deferredObject.resolve(result);
                    }
                }
            }, true);

            Log.d(TAG, "Scroll to: " + newTopLeft.getX() +
                    " - " + newTopLeft.getY());
        }

        return deferredObject;
    }

    @Override
    protected void onScrollStateChanged(SCROLL_STATE scroll_state) {
        switch(scroll_state) {
            case IDLE:
                mIsFlinging = false;
                fillSegments();
                mVisibleViews.recycleChildren(getSlider(), mVisibleSources, mVisibleTimes);
                System.gc();
                break;
            case SCROLLING:
                mIsFlinging = false;
                break;
            case FLINGING:
                mIsFlinging = true;
                break;
            default:
                break;
        }
    }

    /**
     * Merges extra segments on the ADD_TO_EPG thread and then rebuilds the title matrix. The jump
     * to the date of items.get(2) is made only when no quick detail is open and that column is
     * outside the visible time window.
     */
    public void setData(final SegmentList items) {
        new Handler(getEPGDataHandler()).post(new Runnable() {
            @Override
            public void run() {
                if (null == mSegments || null == items)
                    return;

                synchronized (mSegments) {
                    mSegments.addAll(items);

                    populateFilledTimeSlots(mDates, mSegments);
                }

                EPGGridView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        setupSlider().done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void aVoid) {
                                int posOfDate = getPositionOfDate(mDates, items.get(2));

                                if (null != mOpenArea || (posOfDate >= mVisibleTimes.getFirstVisibleView() &&
                                        posOfDate < mVisibleTimes.getLastVisibleView())) {
                                    return;
                                }

                                // mIsFlinging is true during the jump so that any fillSegments
                                // triggered by the move returns early; the single call after the
                                // jump loads the target columns.
                                mIsFlinging = true;
                                mJumpToPosition = getPositionOfDate(mDates, items.get(2));

                                setPositionWithinBounds(new Point(mJumpToPosition * -1 * TIME_SLOT_WIDTH, 0.0));
                                mIsFlinging = false;
                                fillSegments();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Replaces all data and returns a promise that resolves on the UI thread once the title matrix
     * is built.
     */
    public Promise<Void, Void, Void> setData(
            SourceList sources,
            List<Date> dates,
            SegmentList segments,
            SimpleTvActivity base) {

        reset();

        loadCurrentData(sources, dates, segments, base);
        return setupSlider();
    }

    /**
    * Clears the currently loading segments, otherwise segments still marked
    * as loading would never be requested again.
    */
    public void onPause() {
        mCurrentlyLoadingSegments.clear();
    }

    /**
     * Stores the passed lists by reference and starts an empty title matrix, which setupSlider
     * fills.
     */
    private void loadCurrentData(
            SourceList sources,
            List<Date> dates,
            SegmentList segments,
            SimpleTvActivity base
    ) {
        reset();

        mSources = sources;


        mDates = dates;
        mSegments = segments;
        populateFilledTimeSlots(dates, segments);

        mBase = base;
        mDateRowsBySources = new SourcesDatesTitleMatrix();
    }

    /**
     * Marks each segment's column by exact Date equality. A segment whose DateTime is not in dates
     * is recorded under index -1, which the load loop never asks about.
     */
    private void populateFilledTimeSlots(List<Date> dates, SegmentList segments) {
        if (mFilledTimeSlots != null && dates != null) {
            mFilledTimeSlots.clear();
            for (Segment segment : segments) {
                if (segment != null && segment.DateTime != null) {
                    mFilledTimeSlots.put(dates.indexOf(segment.DateTime), true);
                }
            }
        }
    }

    /**
     * Leaves the grid empty at the origin. The visible windows are nulled and recreated empty by
     * their getters, and cached slider sizes are recomputed on next use.
     */
    public void reset() {
        Log.d(TAG, "reset");

        mSources = null;
        mVisibleSources = null;
        mVisibleTimes = null;
        mSliderHeight = 0;
        mSliderWidth = 0;
        if (mFilledTimeSlots != null) {
            mFilledTimeSlots.clear();
        }
        if (mCurrentlyLoadingSegments != null) {
            mCurrentlyLoadingSegments.clear();
        }
        if (mDateRowsBySources != null) {
            mDateRowsBySources.removeAll();
        }
        if (mVisibleViews != null) {
            mVisibleViews.removeAll();
        }
        if (getSlider() != null) {
            getSlider().removeAllViews();
        }
        snap(0, 0);
    }

    @Override
    protected Promise<Void, Void, Void> setupSlider() {
        final DeferredObject<Void, Void, Void> deferredObject = new DeferredObject<Void, Void, Void>();
        super.setupSlider();
        new Handler(getEPGDataHandler()).post(new Runnable() {
            @Override
            public void run() {
                createEpgTitleMatrix();
                EPGGridView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        deferredObject.resolve(null);
                    }
                });
            }
        });
        return deferredObject.promise();
    }

    /**
     * Holds the mSegments lock so setData merges and processLoadedSegment inserts cannot change
     * the list during the rebuild.
     */
    private void createEpgTitleMatrix() {
        synchronized (mSegments) {
            for(Segment segment : mSegments) {
                addSegmentToEpgTitleMatrix(segment);
            }
        }
    }

    /**
     * Nothing is added until both dates and sources are known, because block dimensions need both.
     * After adding every group instance, each source without a block gets an empty placeholder:
     * with 10 sources and 7 that have data, 3 placeholders are added.
     */
    private void addSegmentToEpgTitleMatrix(Segment segment) {
        if (null == segment)
            return;

        if (null == mFilledTimeSlots ||
                null == mDates || mDates.size() == 0 || null == mSources || mSources.size() == 0) {
            return;
        }

        Date dateTime = segment.DateTime;

        HashSet<String> sourcesWithData = new HashSet<String>();
        mFilledTimeSlots.put(mDates.indexOf(dateTime), true);
        for (Group group : segment.Groups) {
            addGroupToEpgTitleMatrix(group, sourcesWithData);
        }

        //!! check to see if there is missing source data
        //!! fill in empty maps
        int sourcesLength = mSources.size();
        int sourcesWithDataSize = sourcesWithData.size();

        if (sourcesWithDataSize == sourcesLength)
            return;

        // Walks rows from the last to the first and stops as soon as the running count reaches the
        // source count.
        for (int i = sourcesLength - 1; i >= 0; i--) {
            if (!sourcesWithData.contains(mSources.get(i).ID)) {
                //!! if there is missing data, create a title block info
                // with info data set to null
                TitleBlockDimensions dimens =
                        new TitleBlockDimensions(
                                i,
                                dateTime,
                                segment.Duration,
                                mSegmentDimensions,
                                mDates,
                                mSources);

                addEmptyTitleBlockInfo(dimens);

                sourcesWithDataSize += 1;

                if (sourcesLength == sourcesWithDataSize)
                    return;
            }
        }
    }

    /**
     * Columns never marked count as not loaded.
     */
    public boolean hasLoadedTimeSlot(int date) {
        return mFilledTimeSlots.get(date, false);
    }

    /**
     * Placeholder blocks carry only dimensions, so the row shows a block for the slot even without
     * programme data.
     */
    private void addEmptyTitleBlockInfo(TitleBlockDimensions titleBlockDimensions) {
        Log.d(TAG, "Adding no data available view to " + titleBlockDimensions.sourcesIndex +
                ":" + titleBlockDimensions.timeSlotIndex);
        TitleBlockInfo info = new TitleBlockInfo(titleBlockDimensions);

        mDateRowsBySources.put(titleBlockDimensions.sourcesIndex,
                titleBlockDimensions.timeSlotIndex,
                info
        );
    }

    /**
     * extractInstances splits a group into one group per instance. Each is placed separately and
     * its row is recorded from its first instance's SourceID.
     */
    private void addGroupToEpgTitleMatrix(Group group, HashSet<String> sourcesWithData) {
        List<Group> groupInstances = group.extractInstances();

        for (Group grupInstance : groupInstances) {
            addGroupInstanceToEpgTitleMatrix(grupInstance);
            sourcesWithData.add(grupInstance.Instances.get(0).SourceID);
        }
    }

    /**
     * Dimensions decide the row, the column and the pixel span of the block.
     */
    private void addGroupInstanceToEpgTitleMatrix(Group grupInstance) {
        TitleBlockDimensions titleBlockDimensions =
                new TitleBlockDimensions(
                        grupInstance,
                        mSegmentDimensions,
                        mDates,
                        mSources
                );

        TitleBlockInfo titleBlockInfo =
                new TitleBlockInfo(grupInstance, titleBlockDimensions);

        int sourcesIndex = titleBlockDimensions.sourcesIndex;

        mDateRowsBySources.put(sourcesIndex, titleBlockDimensions.timeSlotIndex, titleBlockInfo);
    }

    /**
     * Views may only be changed on the UI thread, and this is called from the SCROLL thread, so
     * binding is posted. Info that is already rendered is skipped, which keeps repeated renders of
     * the same cell from adding duplicate views.
     */
    private void addChildToEpg(final TitleBlockInfo titleBlockInfo) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!mVisibleViews.isRendered(titleBlockInfo)) {
                    EPGTitleView convertView = mVisibleViews.getRecycled();
                    if (null == convertView) {
                        Log.d(TAG, "Creating new view");
                        convertView = new EPGTitleView(mContext);
                    }
                    // clearAnimation drops any animation left on a recycled view from its earlier
                    // use.
                    convertView.clearAnimation();
                    convertView.setTitleBlockInfo(titleBlockInfo);

                    addViewToVisibleViewCache(convertView);
                    addViewToSlider(convertView);

                    convertView.show();

                    // While a quick detail is open, a newly bound view gets the opener's animation
                    // with zero duration, so it shows at once in the shifted and faded state.
                    if (null != mOpener) {
                        Animation anim = mOpener.getAnimation(convertView);
                        if (null != anim) {
                            anim.setDuration(0);
                            convertView.startAnimation(anim);
                        }
                    }
                }
            }
        });
    }

    private AnimationBuilder getAnimationBuilder() {
        if (null == mAnimationBuilder)
            mAnimationBuilder = new AnimationBuilder(mContext);

        return mAnimationBuilder;
    }

    private void addViewToVisibleViewCache(EPGTitleView view) {
        mVisibleViews.put(view);
    }

    /**
     * The window is widened by one column on each side and clamped at zero: first visible 5 with 4
     * visible gives window start 4 and count 6. Nothing happens unless the window changed.
     */
    public void addTimeSlots(int firstVisibleItem, int visibleItemCount) {
        if (null != mJumpToPosition && firstVisibleItem != mJumpToPosition) {
            return;
        }

        ViewWindow window = getVisibleTimes();
        if (window.getFirstVisibleView() != firstVisibleItem -1
                || window.getVisibleViewCount() != visibleItemCount+2) {
            window.setFirstVisibleView(Math.max(firstVisibleItem -1, 0));
            window.setVisibleViewCount(visibleItemCount + 2);

            mVisibleViews.recycle(getVisibleSources(), window);

            renderGrid();
            fillSegments();

            // The listener gets the date of the first visible column, not of the widened window.
            if (null != mOnScrolledInTimeListener && null != mDates) {
                mOnScrolledInTimeListener.onScrolled(firstVisibleItem, visibleItemCount, mDates.get(firstVisibleItem));
            }

        }
        mJumpToPosition = null;
    }

    private ViewWindow getVisibleTimes() {
        if (null == mVisibleTimes) {
            mVisibleTimes = new ViewWindow(0,0);
        }
        return mVisibleTimes;
    }

    /**
     * Loading is skipped while flinging or snapping, or before the windows and data exist; the
     * next idle state calls it again.
     */
    private void fillSegments() {
        if (mIsFlinging
                || null == mVisibleSources
                || null == mVisibleTimes
                || null == mDateRowsBySources
                || null == mDates
                || mScrollState == SCROLL_STATE.SNAPPING
                ) {
            Log.d(TAG, "Not loading segments. Flinging...");
            return;
        }

        mLoadHandler.post(fillSegmentsRunnable);
    }

    public void setTimeSlotLoadListener(IListener<Pair<Integer, Promise<Integer, Void, Void>>> listener) {
        mTimeSlotLoadListener = listener;
    }

    /**
     * A slot is requested only when it is neither loading nor loaded, and only if the limiter has
     * room; otherwise the call is dropped, and a later fillSegments retries it. The limiter's
     * promise resolves after the slot is rendered, or at once when no filter exists.
     */
    private void loadSegment(final int timeSlotIndex) {
        if (!mCurrentlyLoadingSegments.contains(timeSlotIndex) && !hasLoadedTimeSlot(timeSlotIndex)) {
            mLimiter.makeRequest(new RequestLimiter.LimitedRequest() {
                @Override
                public Promise<Void,Void,Void> makeRequest() {
                    GroupFilter filter = getFilterForSegment(timeSlotIndex);
                    DeferredObject<Void, Void, Void> out = new DeferredObject<>();
                    if (null != filter) {
                        // The slot is marked as loading before the fetch, so overlapping
                        // fillSegments passes do not request it twice.
                        final DeferredObject<Integer, Void, Void> currentlyLoadingDeferred = addToCurrentlyLoadingSegments(timeSlotIndex);
                        Log.d(TAG, "loadSegment " + timeSlotIndex);
                        mController.setShowSpinner(false);
                        mController.fetchAndReturnGroups(new IListener<GroupList>() {
                            @Override
                            public void onComplete(GroupList groups) {
                                processLoadedSegment(groups, timeSlotIndex, new Runnable() {
                                    @Override
                                    public void run() {
                                        currentlyLoadingDeferred.resolve(timeSlotIndex);
                                        out.resolve(null);
                                        // Rendering and filling again after each load pulls in the
                                        // next missing columns, until all visible and nearby ones
                                        // are filled.
                                        renderGrid();
                                        fillSegments();
                                    }
                                });
                            }
                        }, filter, (Focus)mContext);
                    } else {
                        // Nothing to request: free the limiter's place
                        out.resolve(null);
                    }
                    return out.promise();
                }
            });
        }
    }

    /**
     * Builds a segment for the slot from the fetched groups and inserts it at the slot index under
     * the segments lock. Adding it to the title matrix also marks the column as filled before the
     * loading mark is removed. The completion runnable is posted only on this path.
     */
    private void processLoadedSegment(GroupList groups, int timeSlotIndex, Runnable onComplete) {
        if (null != mDates && null != mSegments) {
            Segment segment = new Segment();
            segment.Groups = groups;
            segment.DateTime = mDates.get(timeSlotIndex);
            segment.rowCount = segment.Groups.size();

            synchronized (mSegments) {
                mSegments.add(timeSlotIndex, segment);
            }

            addSegmentToEpgTitleMatrix(segment);

            mCurrentlyLoadingSegments.remove(timeSlotIndex);

            post(onComplete);
        } else {
            mCurrentlyLoadingSegments.remove(timeSlotIndex);
        }
    }

    /**
     * Observers get a promise that stays pending until the slot is rendered, so they can show
     * progress per column.
     */
    private DeferredObject<Integer, Void, Void> addToCurrentlyLoadingSegments(int timeSlotIndex) {
        DeferredObject<Integer, Void, Void> deferredObject = new DeferredObject<Integer, Void, Void>();
        mCurrentlyLoadingSegments.add(timeSlotIndex);

        if (null != mTimeSlotLoadListener) {
            mTimeSlotLoadListener.onComplete(new Pair<Integer, Promise<Integer, Void, Void>>(
                            timeSlotIndex,
                            deferredObject.promise()
                    )
            );
        }
        return deferredObject;
    }

    /**
     * Clones the category filter so the shared filter is not changed, then restricts the copy to
     * this slot's date and leaves images out. Returns null when there is no controller, category
     * or filter.
     */
    private GroupFilter getFilterForSegment(int timeSlotIndex) {
        GroupFilter filter = null;
        if (null != mController && null != mController.getCategory() && null != mController.getCategory().filter) {
            filter = mController.getCategory().filter.clone();
            filter.setTRange(
                    mDates.get(timeSlotIndex),
                    0,
                    1
            );
            filter.setIncludeImages(false);
        }
        return filter;
    }

    /**
     * Same window widening as addTimeSlots for rows. Segments are requested per time slot, so a
     * vertical move only recycles and re-renders and does not load.
     */
    public void addSourceViews(int firstVisibleItem, int visibleItemCount) {
        ViewWindow sources = getVisibleSources();
        if (sources.getFirstVisibleView() != Math.max(firstVisibleItem -1, 0)
                || sources.getVisibleViewCount() != visibleItemCount+2) {
            sources.setFirstVisibleView(Math.max(firstVisibleItem -1, 0));
            sources.setVisibleViewCount(visibleItemCount + 2);

            mVisibleViews.recycle(sources, getVisibleTimes());

            renderGrid();
        }
    }

    private ViewWindow getVisibleSources() {
        if (null == mVisibleSources) {
            mVisibleSources = new ViewWindow(0, 0);
        }
        return mVisibleSources;
    }

    /**
     * Rendering is skipped until both windows exist.
     */
    private void renderGrid() {
        if (null == mVisibleTimes || null == mVisibleSources) {
            return;
        }

        mScrollHandler.post(renderGridRunnable);
    }

    /**
     * When the cell is empty, the search moves back through earlier columns until a non-empty list
     * is found or the index drops below zero, since a block from an earlier slot may cover this
     * one. The blocks found are posted for binding from the last to the first.
     */
    private void renderSliderChildView(int sourcesIndex, int timeIndex) {
        if (null == mDateRowsBySources)
            return;

        List<TitleBlockInfo> rowBySource;
        int tmpTimeIndex = timeIndex;
        rowBySource = mDateRowsBySources.get(sourcesIndex,tmpTimeIndex);

        while((null == rowBySource || rowBySource.size() == 0) && tmpTimeIndex >= 0) {
            rowBySource = mDateRowsBySources.get(sourcesIndex, tmpTimeIndex--);
        }

        if (rowBySource != null) {
            int rowByDateCloneLength = rowBySource.size();
            for (int columnInRow = rowByDateCloneLength - 1; columnInRow >= 0; columnInRow--) {
                addChildToEpg(rowBySource.get(columnInRow));
            }
        }
    }

    public void setController(LiveTVControllerFragment controllerFragment) {
        mController = controllerFragment;
    }

    public void setDetailCreator(Creator detailCreator) {
        mDetailCreator = detailCreator;
    }

    /**
     * Positions are stored as negative offsets, so the absolute values give the scroll distance.
     */
    public double getLeftOffset() { return Math.abs(mCurrentPosition.getX()); }
    public double getTopOffset() { return Math.abs(mCurrentPosition.getY()); }

    /**
     * Updates the model first, so views refreshed for the group read the new state.
     */
    public void onGroupStateChanged(
            String uid,
            GroupState groupState
    ) {
        mDateRowsBySources.updateGroupState(uid, groupState);
        mVisibleViews.refreshViewsForGroup(uid);
    }

    /**
     * Updates the instance state in every block that holds this instance ID, then rebinds each
     * matching visible view to its own info so it redraws.
     */
    public void onInstanceStateChanged(
            final String instanceId,
            final Constants.INSTANCE_STATE instanceState
    ) {
        if (instanceId != null) {
            mDateRowsBySources.forAll(new ThreeDimensionalSparseMatrix.Iterator<TitleBlockInfo>() {
                @Override
                public void run(TitleBlockInfo object, int titleViewIndex, int timePeriod, int sourceIndex) {
                    if (object != null && object.getInstance() != null &&
                            instanceId.equals(object.getInstance().ID)) {
                        object.getInstance().updateInstanceState(instanceState);
                    }
                }
            });

            mVisibleViews.forAll(new ThreeDimensionalSparseMatrix.Iterator<EPGTitleView>() {
                @Override
                public void run(EPGTitleView object, int titleViewIndex, int timePeriod, int sourceIndex) {
                    if (object != null &&
                            object.getTitleBlockInfo() != null &&
                            object.getTitleBlockInfo().getInstance() != null &&
                            instanceId.equals(object.getTitleBlockInfo().getInstance().ID)) {
                        object.setTitleBlockInfo(object.getTitleBlockInfo());
                    }
                }
            });
        }
    }

    /**
     * Snaps to the column of the segment's date: slot 3 with columns of 200 pixels gives x -600.
     * The vertical position goes to 0 and the flinging flag is cleared when the snap ends.
     */
    public void scrollToSegment(Segment segment) {
        int dateSlot = getPositionOfDate(mDates, segment);

        snap(dateSlot * -1 * TIME_SLOT_WIDTH, 0, new IListener<Point>() {
            @Override
            public void onComplete(Point result) {
                Log.d(TAG, "Done snapping!");
                mIsFlinging = false;
            }
        }, true);
    }

    /**
     * Returns the last index whose date is at or before the segment time, assuming ascending
     * dates. For dates 10:00, 10:30 and 11:00, a segment at 10:45 gives index 1. Any time from the
     * last date onward maps to the last index. Times before the first date, and null inputs, give
     * 0.
     */
    private int getPositionOfDate(List<Date> dates, Segment segment) {
        if (null == dates || null == segment || null == segment.DateTime)
            return 0;

        for (int date = dates.size() - 1; date >= 0; date--) {
            Date dateAtIndex = dates.get(date);
            Date dateAtNextIndex = dates.get(Math.min(date + 1, dates.size() -1));
            long time = segment.DateTime.getTime();
            if (time >= dateAtIndex.getTime() && (date == dates.size() - 1 || time < dateAtNextIndex.getTime())) {
                return date;
            }
        }

        return 0;
    }

    /**
     * HandlerThread.getLooper returns null before start and waits for the looper after start, so
     * each of these getters starts its thread on first use.
     */
    private Looper getEPGDataHandler() {
        Looper looper = mEPGTitleMatrixHandler.getLooper();
        if (looper == null) {
            mEPGTitleMatrixHandler.start();
            looper = mEPGTitleMatrixHandler.getLooper();
        }
        return looper;
    }

    private Looper getScrollLooper() {
        Looper looper = mScrollHandlerThread.getLooper();
        if (null == looper) {
            mScrollHandlerThread.start();
            looper = mScrollHandlerThread.getLooper();
        }

        return looper;
    }

    private Looper getLoadLooper() {
        Looper looper = mLoadHandlerThread.getLooper();
        if (null == looper) {
            mLoadHandlerThread.start();
            looper = mLoadHandlerThread.getLooper();
        }

        return looper;
    }

    private Looper getRecycleLooper() {
        Looper looper = mRecyclerThread.getLooper();

        if (null == looper) {
            mRecyclerThread.start();
            looper = mRecyclerThread.getLooper();
        }

        return looper;
    }

    // sets left and makes sure data is removed
    public void setMinLeft(final Segment segment) {
        // need to multiply by width to get distance in pixels
        final double min = getPositionOfDate(mDates, segment) * new SegmentDimensions().getWidth();
        setMinLeft(min);

        // remove everything < min left
        mDateRowsBySources.forAll(new ThreeDimensionalSparseMatrix.Iterator<TitleBlockInfo>() {
            @Override
            public void run(
                    TitleBlockInfo item,
                    int itemIndex,
                    int timeIndex,
                    int sourceIndex
            ) {
                // Blocks whose right edge is at or before the minimum lie wholly in the hidden
                // part and are dropped from the model.
                if (item.titleBlockDimensions.left + item.titleBlockDimensions.width <= min) {
                    // remove
                    mDateRowsBySources.getChannel(sourceIndex).get(timeIndex).remove(itemIndex);
                }
            }
        });

        // reset location
        setPositionWithinBounds(getPosition());
    }

    /**
     * Re-announces the first visible column's date. The index is checked against the date count,
     * and a failed lookup is caught and printed.
     */
    public void onResume() {
        if (null != mOnScrolledInTimeListener && null != mDates && null != getVisibleTimes()) {
            if (getVisibleTimes().getFirstVisibleView() < mDates.size()) {
                try {
                    mOnScrolledInTimeListener.onScrolled(getVisibleTimes().getFirstVisibleView(), getVisibleTimes().getVisibleViewCount(), mDates.get(getVisibleTimes().getFirstVisibleView()));
                } catch (IndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public boolean isFlinging() {
        return mIsFlinging;
    }

    /**
     * Runs on the LOAD thread. It requests every column in the window, then up to two columns on
     * each side. With a window from 4 to 10, it requests 4 through 9, then 3 and 11, then 2 and
     * 12, skipping indices that fall outside the date list.
     */
    private Runnable fillSegmentsRunnable = new Runnable() {
        @Override
        public void run() {
            for (int i = mVisibleTimes.getFirstVisibleView(); i < mVisibleTimes.getLastVisibleView(); i++) {
                loadSegment(i);
            }
            for (int i = 1; i <= 2; i++) {
                if (mVisibleTimes.getFirstVisibleView() - i >= 0) {
                    loadSegment(mVisibleTimes.getFirstVisibleView() - i);
                }
                if (mVisibleTimes.getLastVisibleView() + i < mDates.size()) {
                    loadSegment(mVisibleTimes.getLastVisibleView() + i);
                }
            }
        }
    };

    /**
     * At most five slot fetches run at once; extra requests are dropped, not queued.
     */
    private RequestLimiter mLimiter = new RequestLimiter(5);

    /**
     * Counts requests in flight and frees a place when a request's promise completes in any state.
     */
    private static class RequestLimiter {
        private final int mLimit;
        private final AtomicInteger mCurrentCount = new AtomicInteger();

        public RequestLimiter(int limit) {
            mLimit = limit;
        }

        public void makeRequest(final LimitedRequest request) {
            if (mCurrentCount.get() < mLimit) {
                mCurrentCount.incrementAndGet();
                request.makeRequest()
                        .always(new AlwaysCallback<Void, Void>() {
                            @Override
                            public void onAlways(Promise.State state, Void aVoid, Void aVoid2) {
                                mCurrentCount.decrementAndGet();
                            }
                        });
            } else {
                Log.d(TAG, "Discarding request. Too many in progress.");
            }
        }

        /**
         * A request must return a promise that always completes, or its place in the limiter is
         * never freed.
         */
        public abstract static class LimitedRequest {
            public abstract Promise<Void, Void, Void> makeRequest();
        }
    }

    /**
     * Runs on the SCROLL thread and walks every row and column of both windows; each cell's views
     * are bound later on the UI thread.
     */
    private Runnable renderGridRunnable = new Runnable() {
        @Override
        public void run() {
            for (int sourcesIndex = mVisibleSources.getFirstVisibleView();
                 sourcesIndex < mVisibleSources.getLastVisibleView();
                 sourcesIndex++) {

                for (int timeIndex = mVisibleTimes.getFirstVisibleView();
                     timeIndex < mVisibleTimes.getLastVisibleView();
                     timeIndex++) {
                    renderSliderChildView(sourcesIndex, timeIndex);
                }
            }
        }
    };

    /**
     * Attaches itself to the animation in its constructor and resolves the deferred with the
     * stored object when the animation ends. The pending check makes a second end harmless.
     */
    private static class AnimationDoneListener<T> implements Animation.AnimationListener {
        private final T mOnDoneObj;
        private final DeferredObject<T,Void,Void> mDeferred;

        public AnimationDoneListener(T obj, Animation anim, DeferredObject<T,Void,Void> deferred) {
            anim.setAnimationListener(this);
            mOnDoneObj = obj;
            mDeferred = deferred;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mDeferred.isPending())
                mDeferred.resolve(mOnDoneObj);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Reverses an opening. slideUp is true when the opener moved rows down, so the same rows move
     * back, and rows other than the opened one fade back in.
     */
    public static class EPGGridCloser {

        private final Rect mOpenArea;
        private final EPGViewMatrix mVisibleViews;
        private final AnimationBuilder mAnimationBuilder;
        private final boolean mShouldSlideUp;
        private final int mOpenedSourceIndex;

        private EPGGridCloser(
                Rect openArea,
                EPGViewMatrix visibleViews,
                AnimationBuilder animationBuilder,
                boolean slideUp,
                int openedSource
        ) {
            mOpenArea = openArea;
            mVisibleViews = visibleViews;
            mAnimationBuilder = animationBuilder;
            mShouldSlideUp = slideUp;
            mOpenedSourceIndex = openedSource;
        }

        /**
         * Every visible view gets its animation, but only the first one gets the listener, so the
         * promise resolves when that view's animation ends. With no visible views, no listener is
         * attached and the promise stays pending.
         */
        public Promise<Void, Void, Void> close() {
            final DeferredObject<Void, Void, Void> deferredObject = new DeferredObject<Void, Void, Void>();
            mVisibleViews.forAll(new ThreeDimensionalSparseMatrix.Iterator<EPGTitleView>() {
                public AnimationDoneListener<Void> mAnimationListener;
                @Override
                public void run(EPGTitleView object, int viewIndex, int timeIndex, int sourceIndex) {
                    if (null != object) {
                        AnimationSet set = getSlideAnimation(object);
                        if (null != set) {
                            if (object.getTitleBlockInfo().titleBlockDimensions.sourcesIndex != mOpenedSourceIndex)
                                set.addAnimation(mAnimationBuilder.getFadeInAnimation());

                            set.setFillAfter(true);
                            object.startAnimation(set);

                            if (null == mAnimationListener)
                                mAnimationListener =
                                        new AnimationDoneListener<Void>(null, set, deferredObject);
                        }
                    }
                }
            });

            return deferredObject.promise();
        }

        public AnimationSet getSlideAnimation() {
            AnimationSet set = new AnimationSet(true);
            if (mShouldSlideUp) {
                set.addAnimation(mAnimationBuilder.getSlideUpAnimation(false));
            } else {
                set.addAnimation(mAnimationBuilder.getSlideDownAnimation(false));
            }
            return set;
        }

        /**
         * Only the rows that moved on opening move back: rows at or below the gap top when sliding
         * up, rows above it when sliding down. Other rows get an empty set.
         */
        public AnimationSet getSlideAnimation(EPGTitleView object) {
            AnimationSet set = new AnimationSet(true);
            if (mShouldSlideUp) {
                if (object.getTitleBlockInfo().titleBlockDimensions.top >= mOpenArea.top)
                    set.addAnimation(mAnimationBuilder.getSlideUpAnimation(false));
            } else {
                if (object.getTitleBlockInfo().titleBlockDimensions.top < mOpenArea.top)
                    set.addAnimation(mAnimationBuilder.getSlideDownAnimation(false));
            }
            return set;
        }

        public boolean shouldSlideUp() {
            return mShouldSlideUp;
        }

        /**
         * Returns the negative gap height when opening moved rows up, so the detail view lines up
         * with the shifted grid; otherwise it returns zero.
         */
        public int getTopOffset() {
            if (!mShouldSlideUp)
                return AnimationBuilder.getHeight() * -1;
            return 0;
        }
    }

    /**
     * Animates rows apart to open the gap under a clicked row and produces the matching closer.
     * The slide direction depends on whether the gap fits inside the slider.
     */
    public static class EPGGridOpener {

        private final Rect mOpenArea;
        private final EPGViewMatrix mVisibleViews;
        private final AnimationBuilder mAnimationBuilder;
        private final TitleBlockInfo mClickedTitleBlockInfo;
        private final int mOpenedSourceIndex;
        private final EPGGridView mGridView;

        public EPGGridOpener(
                EPGGridView gridView,
                Rect openArea,
                int openedSource,
                EPGViewMatrix visibleViews,
                AnimationBuilder animationBuilder,
                TitleBlockInfo clickedTitleBlock
        ) {
            mGridView = gridView;
            mOpenArea = openArea;
            mOpenedSourceIndex = openedSource;
            mVisibleViews = visibleViews;
            mAnimationBuilder = animationBuilder;
            mClickedTitleBlockInfo = clickedTitleBlock;
        }

        public int getOpenedSourceIndex() {
            return mOpenedSourceIndex;
        }

        /**
         * The promise resolves with a fresh closer when the first visible view's animation ends;
         * later views share that timing, but their ends are not observed.
         */
        public Promise<EPGGridCloser, Void, Void> open() {
            final DeferredObject<EPGGridCloser, Void, Void> deferredObject = new DeferredObject<EPGGridCloser, Void, Void>();

            mVisibleViews.forAll(new ThreeDimensionalSparseMatrix.Iterator<EPGTitleView>() {
                private AnimationDoneListener mAnimationListener;

                @Override
                public void run(EPGTitleView object, int viewIndex, int timeIndex, int sourceIndex) {
                    AnimationSet set = getAnimation(object);
                    if (null != set) {
                        object.startAnimation(set);
                        if (null == mAnimationListener)
                            mAnimationListener =
                                    new AnimationDoneListener<EPGGridCloser>(getCloser(), set, deferredObject);
                    }
                }
            });

            return deferredObject;
        }

        /**
         * Rows other than the clicked one also fade out. fillAfter keeps the shifted and faded
         * state after the animation ends, and addChildToEpg applies the same state to newly bound
         * views.
         */
        public AnimationSet getAnimation(EPGTitleView object) {
            AnimationSet set = getSlideAnimation(object);
            if (object.getTitleBlockInfo().titleBlockDimensions.sourcesIndex !=
                    mClickedTitleBlockInfo.titleBlockDimensions.sourcesIndex){
                set.addAnimation(mAnimationBuilder.getFadeOutAnimation());
            }
            set.setFillAfter(true);

            return set;
        }

        public Animation getSlideAnimation() {
            return (shouldSlideDown())
                    ? mAnimationBuilder.getSlideDownAnimation(true)
                    : mAnimationBuilder.getSlideUpAnimation(true);
        }

        /**
         * When sliding down, rows at or below the gap top move down to make room; otherwise rows
         * above the gap move up. Rows that do not move get an empty set.
         */
        private AnimationSet getSlideAnimation(EPGTitleView object) {
            AnimationSet set = new AnimationSet(true);
            if (shouldSlideDown()) {
                if (object.getTitleBlockInfo().titleBlockDimensions.top >= mOpenArea.top)
                    set.addAnimation(mAnimationBuilder.getSlideDownAnimation(true));
            } else {
                if (object.getTitleBlockInfo().titleBlockDimensions.top < mOpenArea.top)
                    set.addAnimation(mAnimationBuilder.getSlideUpAnimation(true));
            }
            return set;
        }

        /**
         * Slides down when the gap ends within the slider height: with a slider 2000 pixels tall,
         * a gap ending at 1800 slides down and one ending at 2100 slides up.
         */
        public boolean shouldSlideDown() {
            return mOpenArea.bottom <= mGridView.getSlider().getHeight();
        }

        /**
         * The closer takes the direction from the current slider height, so the close animation
         * mirrors the open one.
         */
        public EPGGridCloser getCloser() {
            return new EPGGridCloser(
                    mOpenArea,
                    mVisibleViews,
                    mAnimationBuilder,
                    shouldSlideDown(),
                    mClickedTitleBlockInfo.titleBlockDimensions.sourcesIndex
            );
        }
    }
}
