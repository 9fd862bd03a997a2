/*
 * Keeps the EPG program grid, the channel (source) list and the time-slot header scrolling
 * together. link() places the grid, installs listeners on all three views and pushes the starting
 * position once. After that, each grid position change scrolls the source list vertically and the
 * time list horizontally. The lists report their visible range back, and the grid is asked for
 * views only when that range changes. Drags on either list are turned into grid positions by
 * onSourceListTouchEvent and onTimeListTouchEvent, using mOldPosition as the last known grid
 * position.
 */
package tv.simple.ui.fragment.epg;

import android.view.MotionEvent;

import com.caldavex.helpers.listener.IListener;

import tv.simple.ui.fragment.EPGFragment;
import tv.simple.ui.view.ThreeDScrollView;
import tv.simple.utilities.Point;

/**
 * View linker for Epg.
 * 
 */
public class EpgViewLinker {

    private static final String TAG = "EPG_VIEW_LINKER";

    private final EPGGridView mGridView;
    private final SourceListView mSourceList;
    private final TimeListView mTimeSlotList;
    private final EPGFragment mFragment;

    /**
     * Last position reported by the grid listener; the touch handlers read it to keep the
     * undragged axis fixed and to record where a drag started.
     */
    private Point mOldPosition = new Point(0, 0);
    /**
     * The first index and count of each list's visible range are cached so addSourceViews or
     * addTimeSlots runs only when the range actually differs; -1 means no range has been recorded
     * yet.
     */
    private int mFirstVisibileTimeSlot = -1;
    private int mFirstVisibleSource = -1;
    private int mVisibleSourceCount = 0;
    private int mVisibleTimeSlotCount = 0;
    /**
     * True while a quick detail view is open; the grid then stops scrolling the source list, whose
     * rows are being animated around the opened row.
     */
    private boolean mDisableLink = false;

    /**
     * Y of the ACTION_DOWN that started a drag, or null when no drag is active, so a MOVE with no
     * prior DOWN is ignored.
     */
    private Float mSourceDragStart;
    private double mSourceStartPosition;
    private Float mTimeDragStart;
    private double mTimeStartPosition;

    /**
     * Constructor
     * 
     * @param gridView {@link EPGGridView}
     * @param sourceList {@link SourceListView}
     * @param timeSlotList {@link TimeListView}
     * @param fragment {@link EPGFragment}
     */
    public EpgViewLinker(final EPGGridView gridView,
                         final SourceListView sourceList,
                         final TimeListView timeSlotList,
                         final EPGFragment fragment) {

        mGridView = gridView;
        mSourceList = sourceList;
        mTimeSlotList = timeSlotList;
        mFragment = fragment;
    }

    /**
     * Link all the head and grid views for scrolling
     * and obtains index of last visible element
     */
    public void link() {
        link(new Point(0, 0));
    }

    /**
     * Link all the head and grid views for scrolling
     * and obtains index of last visible element
     * 
     * @param gridPosition
     */
    public void link(final Point gridPosition) {
        // The position is set before linkGridView registers the grid listener, so this call does
        // not reach mOnGridPositionChanged.
        mGridView.setPositionWithinBounds(gridPosition);
        linkGridView();
        linkSourcesView();
        linkTimeSlotsView();

        // Called directly because the listener was attached after the grid was positioned; it
        // passes the requested position, so both lists start aligned with it.
        mOnGridPositionChanged.onPositionChanged(gridPosition);
    }

    private ThreeDScrollView.OnPositionChangedListener mOnGridPositionChanged =
            new ThreeDScrollView.OnPositionChangedListener() {
                @Override
                public void onPositionChanged(final Point position) {

                    mOldPosition = position;
                    if (!mDisableLink) {
                        // Grid coordinates are negated for the lists; e.g. a grid Y of -120
                        // scrolls the source list to offset 120.
                        mSourceList.scrollToGridPosition((int) -position.getY());
                    }
                    // The time header follows the grid even while a quick detail view is open.
                    mTimeSlotList.scrollTo((int) -position.getX(), 0);
                }
            };

    /**
     * Obtains index of last visible element
     */
    private void linkSourcesView() {

        mSourceList.setOnPositionChangedListener(new OnPositionChangedListener() {
            @Override
            public void onPositionChanged(final int firstVisibleView, final int visibleItemCount) {

                // A scroll that stays within the same rows reports the same (first, count) pair
                // and adds no views.
                if (mFirstVisibleSource != firstVisibleView
                        || mVisibleSourceCount != visibleItemCount) {
                    mGridView.addSourceViews(firstVisibleView, visibleItemCount);
                    mFirstVisibleSource = firstVisibleView;
                    mVisibleSourceCount = visibleItemCount;
                }
            }
        });
        int firstPosition = mSourceList.getFirstVisiblePosition();
        int lastVisiblePosition = mSourceList.getLastVisiblePosition();
        // Inclusive range: first 3 and last 9 give a count of 7.
        int visibleCount = lastVisiblePosition - firstPosition + 1;
        mGridView.addSourceViews(firstPosition, visibleCount);
        mFirstVisibleSource = firstPosition;
    }

    /**
     * Obtains index of last visible element
     */
    private void linkTimeSlotsView() {

        mTimeSlotList.setOnPositionChangedListener(new OnPositionChangedListener() {
            @Override
            public void onPositionChanged(final int firstVisibleView, final int visibleItemCount) {

                if (mFirstVisibileTimeSlot != firstVisibleView
                        || mVisibleTimeSlotCount != visibleItemCount) {
                    mGridView.addTimeSlots(firstVisibleView, visibleItemCount);
                    mFirstVisibileTimeSlot = firstVisibleView;
                    mVisibleTimeSlotCount = visibleItemCount;
                }
            }
        });

        int firstPosition = mTimeSlotList.getFirstVisiblePosition();
        int lastPosition = mTimeSlotList.getLastVisiblePosition();
        int visibleCount = lastPosition - firstPosition + 1;

        mGridView.addTimeSlots(firstPosition, visibleCount);
        mFirstVisibileTimeSlot = firstPosition;
    }

    private void linkGridView() {
        mGridView.setOnPositionChangedListener(mOnGridPositionChanged);

        // Notify lists to stop scrolling and listening to touches
        mGridView.setOnQuickDetailOpenListener(new IListener<EPGGridView.EPGGridOpener>() {
            @Override
            public void onComplete(final EPGGridView.EPGGridOpener gridOpener) {

                // Set before the list animates so grid moves during the open do not scroll the
                // source list.
                mDisableLink = true;
                mSourceList.open(gridOpener);
                mFragment.onQuickDetailViewOpened();
            }
        });

        mGridView.setOnQuickDetailCloseListener(new IListener<Integer>() {
            @Override
            public void onComplete(final Integer closedChannel) {

                mDisableLink = false;
                mSourceList.close(closedChannel);
                mFragment.onQuickDetailViewClosed();
            }
        });
    }

    /**
     * Vertical drags on the source list move the grid: new Y = grid Y at DOWN + (current Y - DOWN
     * Y), with X kept. E.g. DOWN at y=300 with grid Y -200, then MOVE to y=250, gives -250.
     */
    public void onSourceListTouchEvent(final MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                if (mSourceDragStart != null) {
                    double offset = mOldPosition.getX();
                    mGridView.setPositionWithinBounds(new Point(offset, ev.getY() - mSourceDragStart
                            + mSourceStartPosition));
                }
            }
            break;

            case MotionEvent.ACTION_DOWN: {
                mSourceDragStart = ev.getY();
                mSourceStartPosition = mOldPosition.getY();
            }
            break;

            case MotionEvent.ACTION_UP: {
                mSourceDragStart = null;
            }
        }
    }

    /**
     * Mirrors onSourceListTouchEvent on the X axis: the horizontal drag distance is added to the
     * grid X recorded at DOWN, and Y is kept from mOldPosition.
     */
    public void onTimeListTouchEvent(final MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                if (mTimeDragStart != null) {
                    mGridView.setPositionWithinBounds(new Point(ev.getX() - mTimeDragStart
                            + mTimeStartPosition, mOldPosition.getY()));
                }
            }
            break;

            case MotionEvent.ACTION_DOWN: {
                mTimeDragStart = ev.getX();
                mTimeStartPosition = mOldPosition.getX();
            }
            break;

            case MotionEvent.ACTION_UP: {
                mTimeDragStart = null;
            }
        }
    }
}
