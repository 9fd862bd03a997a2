/*
 * Shows groups bucketed by air time into half-hour segments, as a grid of rows, a list of groups
 * or an EPG guide, with a time scrubber beside them. Groups fetched through the controller are
 * sorted and split by NextAirDate into a SegmentList on a background task. setSegments then pushes
 * that list into mSegments, mStoredData.Groups, the scrubber and the active thumb fragment.
 * Scrolling forward lets the base class prefetch later segments, scrolling near the top fetches
 * earlier ones and prepends them, and dragging the scrubber reloads around the chosen half hour.
 * Finished segments are dropped on resume, on each fragment switch and every half hour. After a
 * programmatic scroll, mProgrammaticScrollPosition briefly pins the position so the scroll events
 * that scroll causes are corrected rather than taken as user movement.
 */
package tv.simple.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.caldavex.helpers.cache.ViewCache;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.FunctionalList;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.multiple.MasterProgress;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

import tv.simple.R;
import tv.simple.model.Category;
import tv.simple.model.Group;
import tv.simple.model.GroupList;
import tv.simple.model.Segment;
import tv.simple.model.SegmentList;
import tv.simple.ui.fragment.EPGFragment;
import tv.simple.ui.fragment.IThumbGridFragment;
import tv.simple.ui.fragment.SegmentListFragment;
import tv.simple.ui.fragment.SegmentListGridFragment;
import tv.simple.ui.fragment.TitleBarFragment;
import tv.simple.ui.fragment.focus.BaseFocusControllerFragment;
import tv.simple.ui.fragment.focus.FocusScrubberFragment;
import tv.simple.ui.fragment.focus.LiveTVControllerFragment;
import tv.simple.ui.fragment.focus.OptionsFragment;
import tv.simple.ui.fragment.quickDetail.QuickDetailCleaner;
import tv.simple.worker.FocusWorker;
import tv.simple.worker.SystemWorker;
import tv.simple.worker.filter.Filter;
import tv.simple.worker.filter.GroupFilter;

/**
 * Implements the scrubber's drag-end callback through onScrubberDragged, which turns a dragged-to
 * date into a fresh load.
 */
public class LiveTv extends Focus implements FocusScrubberFragment.OnScrubberDragEndListener {

    private static final String TAG = "LIVE_TV";
    private static final String SCRUBBER_TAG = "SCRUBBER_TAG";

    /**
     * Bundle key for the NextAirDate of the first group in the top row, in epoch milliseconds;
     * onSaveInstanceState writes it and onCreate reads it back into mFirstVisibleTime.
     */
    private static final String FIRST_VISIBLE_TIME = "FIRSTVISIBLETIME";
    private static final String SEGMENTS = "SEGMENTS";
    /**
     * Minimum gap in milliseconds between two scrubber-driven loads, compared against wall-clock
     * millis in onScrubberDragged.
     */
    public static final int SCRUBBER_DRAG_THROTTLE_DURATION = 1000;
    /**
     * Count handed to the filter's setTRange when prefetching forward, after a scrubber jump and
     * when refetching from now; it also caps how many segments are front-loaded.
     */
    public static final int PREFETCH_COUNT = 4;
    protected static final String EPG_FRAGMENT_TAG = "EPG_FRAGMENT_TAG";

    /**
     * Current half-hour segments, earliest first. setSegments refills this same instance in place,
     * and it is the list passed to the scrubber when setupScrubber creates one.
     */
    SegmentList mSegments = new SegmentList();
    /**
     * Epoch millis of the air time to scroll back to after recreation; 0 means none, which
     * getRowIndexMatchingTime turns into index 0.
     */
    private Long mFirstVisibleTime = 0L;
    /**
     * Wall-clock millis of the last scrubber drag that triggered a load; starting at 0 lets the
     * first drag through.
     */
    private long mLastScrubberDragTime = 0;
    private FocusScrubberFragment mScrubberFragment;

    /**
     * True while processLoadedGroups builds segments in the background; onScroll and
     * notifyGridAdapter do nothing while it is set.
     */
    private boolean mIsProcessingGroups;

    /**
     * Handles restoring the scroll position that was automatically set by a side effect from setting
     * the scroll position programatically.
     */
    Integer mProgrammaticScrollPosition = null;
    /**
     * Created lazily, so it binds to the looper of the thread that first asks for it; it carries
     * the delayed clear of mProgrammaticScrollPosition.
     */
    private Handler mRestorePositionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restores the air time saved by onSaveInstanceState; the key is absent when the top row
        // had no next air date at save time.
        if (savedInstanceState != null) {
            if (savedInstanceState.get(FIRST_VISIBLE_TIME) != null) {
                mFirstVisibleTime = savedInstanceState.getLong(FIRST_VISIBLE_TIME);
            }
        }
        // Both fields are set before super.onCreate, so anything the base class does during
        // creation already sees the saved time and the guide as the active thumb fragment tag.
        mActiveThumbFragmentTag = EPG_FRAGMENT_TAG;
        super.onCreate(savedInstanceState);

        // setupScrubber looks up focus_activity_parent in the view hierarchy, which is why it runs
        // after super.onCreate; it attaches its wrapper only when that view is found.
        setupScrubber();
    }

    /**
     * When a guide fragment is found under its tag after recreation, it is set up again as the
     * guide; otherwise the base class restores whichever thumb fragment it tracks.
     */
    protected void restoreThumbFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(EPG_FRAGMENT_TAG);
        if (fragment != null) {
            setupSelectedThumbFragment(EPG_FRAGMENT_TAG);
        } else {
            super.restoreThumbFragment();
        }
    }

    /**
     * The guide tag is handled here and always reports success. Any other tag re-enables the
     * scrubber, which the guide disables, before the base class handles it.
     */
    protected boolean setupSelectedThumbFragment(String fragmentTag) {
        boolean success;
        if (fragmentTag.equals(EPG_FRAGMENT_TAG)) {
            setupEPGFragment();
            success = true;
        } else {
            if (mScrubberFragment != null) {
                mScrubberFragment.enable();
            }
            success = super.setupSelectedThumbFragment(fragmentTag);
        }
        return success;
    }

    /**
     * Adds the guide entry to the base options only when the epg_enabled resource flag is true;
     * choosing it switches straight to the guide fragment.
     */
    protected TitleBarFragment.OptionsMenu createOptionsMenu() {
        TitleBarFragment.OptionsMenu options = super.createOptionsMenu();
        options.setup(new IListener<OptionsFragment>() {
            @Override
            public void onComplete(final OptionsFragment optionsFragment) {
                if (Helpers.getBooleanValue(R.bool.epg_enabled)) {
                    optionsFragment.showEPGButton();
                    optionsFragment.setOnEPGOptionSelectedListener(new IListener<Void>() {
                        @Override
                        public void onComplete(Void result) {
                            setupEPGFragment();
                        }
                    });
                }
            }
        });
        return options;
    }

    /**
     * Switches to the segment grid. refreshScrollPosition must run first so segments and
     * mScrollPosition are ready when the fragment is created and restores itself. After that,
     * every data-set change refreshes the title bar.
     */
    @Override
    protected void setupThumbGridFragment() {
        mViewCache = new ViewCache(this);
        // This needs to be done before the fragments are set up because data must be set in the
        // fragment so the fragment can properly restore itself as you would expect.

        refreshScrollPosition();

        // Created under its own tag, replacing the fragment registered under the current active
        // tag.
        IThumbGridFragment gridFragment = setupThumbFragment("GRID_FRAGMENT", new IThumbFragmentCreator<IThumbGridFragment>() {
            @Override
            public IThumbGridFragment createThumbFragment(IListener<Void> onCreated) {
                return getThumbGridFragment(onCreated);
            }
        }, mActiveThumbFragmentTag);
        // Each later data-set change from the fragment refreshes the title for the position it
        // reports.
        gridFragment.addDataSetChangedListener(new IListener<Integer>() {
            @Override
            public void onComplete(Integer result) {
                onDataSetChanged(result);
            }
        });

        enableExtras();

        // Sets the title at once for the restored position instead of waiting for the first
        // data-set change.
        onDataSetChanged(mScrollPosition);
    }

    /**
     * Same sequence as setupThumbGridFragment, but it creates the list fragment, in which scroll
     * positions count single groups rather than rows.
     */
    @Override
    protected void setupThumbListFragment() {
        mViewCache = new ViewCache(this);
        // This needs to be done before the fragments are set up because data must be set in the
        // fragment so the fragment can properly restore itself as you would expect.

        refreshScrollPosition();

        IThumbGridFragment listFragment = setupThumbFragment("LIST_FRAGMENT", new IThumbFragmentCreator<IThumbGridFragment>() {
            @Override
            public IThumbGridFragment createThumbFragment(IListener<Void> onCreated) {
                return getThumbListFragment(onCreated);
            }
        }, mActiveThumbFragmentTag);

        listFragment.addDataSetChangedListener(new IListener<Integer>() {
            @Override
            public void onComplete(Integer result) {
                onDataSetChanged(result);
            }
        });

        enableExtras();

        onDataSetChanged(mScrollPosition);
    }

    /**
     * Switches to the guide. It rebuilds segments from the stored groups, creates an EPGFragment
     * wired to the controller and a scrolled-in-time listener, shows the guide title with an empty
     * subtitle and disables the scrubber.
     */
    protected void setupEPGFragment() {
        mViewCache = new ViewCache(this);
        // Regenerating here keeps mSegments consistent with mStoredData.Groups before the new
        // fragment reads its data.
        setSegments(generateSegmentsFromGroups(mStoredData.Groups));
        setupThumbFragment(EPG_FRAGMENT_TAG, new IThumbFragmentCreator<IThumbGridFragment>() {
            @Override
            public IThumbGridFragment createThumbFragment(IListener<Void> onCreated) {
                EPGFragment epgFragment = new EPGFragment(mStoredData);
                epgFragment.initialize(onCreated,
                    (LiveTVControllerFragment)getController(),
                    getEPGScrolledInTimeListener());
                return epgFragment;
            }
        }, mActiveThumbFragmentTag);

        if (mTitleBarFragment != null) {
            mTitleBarFragment.setTitle(Helpers.getStringValue(R.string.guide)).setSubtitle("");
        }
        if (mScrubberFragment != null) {
            mScrubberFragment.disable();
        }
        onDataSetChanged(mScrollPosition);
    }

    /**
     * Each call returns a new listener with its own remembered date. The subtitle is set whenever
     * the reported Date is not the same object as the last one, so an equal but distinct Date
     * still updates it.
     */
    private EPGFragment.OnScrolledInTimeListener getEPGScrolledInTimeListener() {
        return new EPGFragment.OnScrolledInTimeListener() {

            private Date mPreviousFirstVisibleDate;

            @Override
            public void onScrolled(int firstVisibleItem, int visibleItemCount, Date displayDate) {
                if (mPreviousFirstVisibleDate == null ||
                    mPreviousFirstVisibleDate != displayDate) {
                    mTitleBarFragment.setSubtitle(displayDate);
                }
                mPreviousFirstVisibleDate = displayDate;
            }
        };
    }

    /**
     * Every thumb fragment switch first drops segments that have finished airing and refreshes the
     * title, then lets the base class create or replace the fragment.
     */
    @Override
    protected IThumbGridFragment setupThumbFragment(String fragmentTag,
            IThumbFragmentCreator<IThumbGridFragment> thumbFragmentCreator,
            String fragmentToReplaceTag) {
        removePastSegments();
        onDataSetChanged(mScrollPosition);
        return super.setupThumbFragment(fragmentTag, thumbFragmentCreator, fragmentToReplaceTag);
    }

    /**
     * Restores what the grid and list views show and the guide hides: the enabled scrubber, the
     * edit icon and the on-now title.
     */
    private void enableExtras() {
        if (mScrubberFragment != null) {
            mScrubberFragment.enable();
        }
        if (mTitleBarFragment != null) {
            mTitleBarFragment.showIcon(R.id.edit_icon).setTitle(Helpers.getStringValue(R.string.on_now));
        }
    }

    /**
     * Returning to the screen may find segments that ended while paused. Only when that shrinks
     * the list is an open quick detail closed and the fragment given the new data. Only then, with
     * segments left, are recording states refetched.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mSegments != null) {
            int oldSegmentCount = mSegments.size();
            removePastSegments();
            if (oldSegmentCount != mSegments.size()) {
                if (mThumbGridFragment != null) {
                    QuickDetailCleaner.cleanUpQuickDetailFragment(getSupportFragmentManager());
                    mThumbGridFragment.setThumbData(mSegments);
                }
            }
            // The title is refreshed even when nothing was removed.
            onDataSetChanged(mScrollPosition);
            if (mSegments.size() != oldSegmentCount && mSegments.size() > 0) {
                fetchUpdatedInRecordGroupsList();
            }
        }
    }

    /**
     * Drops leading segments that are neither airing nor upcoming. remaining starts at the list
     * size, so the loop runs at most size + 1 times even when shiftSegments leaves mSegments to
     * the thumb fragment. With three expired segments ahead of a current one, three are shifted
     * and the loop stops at the current one.
     */
    @Override
    protected void onHalfHourPassed() {
        if (mSegments != null) {
            Integer remaining = mSegments.size();
            while (remaining >= 0
                && mSegments != null
                && mSegments.size() > 0
                && !mSegments.get(0).isCurrentlyAiring()
                && !mSegments.get(0).isInTheFuture()) {
                shiftSegments();
                remaining--;
            }
            super.onHalfHourPassed();
        }
    }

    @Override
    protected BaseFocusControllerFragment createControllerFragment() {
        return new LiveTVControllerFragment(mStoredData);
    }

    private SegmentListGridFragment getThumbGridFragment(IListener<Void> onGridViewCreated) {
        return new SegmentListGridFragment(onGridViewCreated);
    }

    private SegmentListFragment getThumbListFragment(IListener<Void> onListViewCreated) {
        return new SegmentListFragment(onListViewCreated);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The raw scroll state is saved next to the air time of the top row, and onCreate reads
        // back only the time. The time lets the position be recomputed after segments are rebuilt,
        // when row indices may differ.
        outState.putInt("ScrollPosition", mScrollPosition);
        outState.putInt("ScrollOffset", mScrollOffset);

        // Null when the row is missing or its first group has no next air date; the key is then
        // left out.
        Long nextAirTime = getNextAirTimeForRow(mScrollPosition);
        if (nextAirTime != null) {
            outState.putLong(FIRST_VISIBLE_TIME, nextAirTime);
        }
    }

    /**
     * Runs once a grid or list view exists. It rebinds the guide's controller and listener, resets
     * scroll listeners and data, and scrolls to the remembered position. The restore point is set
     * first, so onScroll re-applies that position against the scroll events produced while data is
     * set.
     */
    @Override
    public void onGridViewCreated() {
        Log.d(TAG, "List view created!");
        if (mThumbGridFragment instanceof EPGFragment) {
            ((EPGFragment) mThumbGridFragment).setController((LiveTVControllerFragment) getController());
            ((EPGFragment) mThumbGridFragment).setmOnScrolledInTimeListener(getEPGScrolledInTimeListener());
        }
        setRestoreScrollPoint(mScrollPosition);
        mThumbGridFragment
                .unregisterGridOnScrollListeners()
                .setThumbData(mSegments)
                .customizeView()
                .registerGridOnScrollListener(this);

        // With a quick detail on top, the view is left where it is and the pin is released, so
        // later scrolling is taken as it comes.
        if (!quickDetailFragmentIsShowing()) {
            mThumbGridFragment.setScrollPosition(
                    mProgrammaticScrollPosition,
                    new SegmentListHelper().getOffsetToHideTopBar());
        } else {
            setRestoreScrollPoint(null);
        }
    }

    /**
     * Checks only the topmost back stack entry by name; a quick detail lower in the stack does not
     * count.
     */
    private boolean quickDetailFragmentIsShowing() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        boolean isQuickDetailOpen = false;
        if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry backStackEntry =
                    fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
            isQuickDetailOpen = backStackEntry != null &&
                    "QUICK-DETAIL-FRAGMENT".equals(backStackEntry.getName());
        }
        return isQuickDetailOpen;
    }

    /**
     * Forward prefetch runs when the controller is idle, the filter is still valid and at least
     * one segment exists. It asks for PREFETCH_COUNT more, starting half an hour after the last
     * loaded segment. onMoreTitlesLoaded invalidates the filter once a page comes back empty at
     * rest, which stops later calls here from fetching.
     */
    @Override
    public void onRemainingThumbnailThresholdPassed() {
        if (!getController().isLoadingTitles() &&
            mStoredData.filter.isValid() != false) {
            if (mSegments.size() > 0) {
                Log.d(TAG, "Loading more titles");
                if (mSegments != null && mStoredData != null) {
                    Segment lastSegment = mSegments.get(mSegments.size() - 1);

                    // A last segment starting at 20:00 yields 20:30, the next half hour not yet
                    // loaded.
                    Calendar cal = getNextSegmentTime(lastSegment);

                    if (cal != null) {
                        mStoredData.filter.setTRange(cal.getTime(), 0, PREFETCH_COUNT);
                        fetchMoreGroups(new IListener<GroupList>() {
                            @Override
                            public void onComplete(GroupList result) {
                                onMoreTitlesLoaded(result);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Null when there is no segment; otherwise a Calendar set to that segment's start time plus 30
     * minutes.
     */
    private Calendar getNextSegmentTime(Segment lastSegment) {
        Calendar cal = null;
        if (lastSegment != null) {
            cal = Calendar.getInstance();
            cal.setTime(lastSegment.DateTime);
            cal.add(Calendar.MINUTE, 30);
        }
        return cal;
    }

    /**
     * Jumps to the half hour around date. An open quick detail is closed first, and the fetch
     * shows a spinner with no delay. On a non-empty result the filter is replaced by a fresh
     * GroupFilter whose range starts an hour before the rounded time, so later paging continues
     * from there.
     */
    @Override
    public void loadNewHalfHourSegment(Date date) {

        if (quickDetailFragmentIsShowing()) {
            onBackPressed();
        }

        // The filter is pointed at date with counts of 2 and 2, and its paging restarts before the
        // fetch.
        mStoredData.filter.setTRange(date, 2, 2);
        mStoredData.filter.resetPaging();

        // The rounded time serves both for the new filter window and for finding the row or group
        // to scroll to.
        final long time = Filter.roundDate(date).getTime();

        fetchGroups(new IListener<GroupList>() {
            @Override
            public void onComplete(GroupList groups) {
                if (groups.size() > 0) {
                    mStoredData.filter =
                        new GroupFilter(mStoredData.ID, mStoredData.Name);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date(time));
                    // A rounded time of 21:00 gives a new window starting at 20:00.
                    cal.add(Calendar.MINUTE, -60 );
                        mStoredData.filter.setTRange(cal.getTime(), PREFETCH_COUNT);
                }
                // onTitlesLoaded runs this callback only when groups were found; an empty result
                // shows the no-groups message and empties the segments instead.
                onTitlesLoaded(groups, getString(R.string.no_groups_message), new Runnable() {
                    @Override
                    public void run() {
                        // Scrolls to the first row or group whose air time equals the rounded
                        // time, or to 0 when none does, and pins that position against the scroll
                        // events that follow.
                        setScrollPosition(getRowIndexMatchingTime(time));
                        setRestoreScrollPoint(mScrollPosition);
                        mThumbGridFragment.setScrollPosition(mScrollPosition,
                                new SegmentListHelper().getOffsetToHideTopBar());
                        updateTitleBarTitle(
                                new TitleBarDisplayDataFactory()
                                        .getDisplayData(mScrollPosition),
                                mStoredData.filter.getDisplayDate());
                    }
                });
            }
        }, true, 0);
    }

    /**
     * The guide shows a fixed title with the given date as subtitle; grid and list show the
     * display data derived from the top item.
     */
    protected void updateTitleBarTitle(LiveTVTitleDisplayData displayDate, Date time) {
        if (mThumbGridFragment != null && mThumbGridFragment instanceof EPGFragment) {
            mTitleBarFragment
                    .setTitle(Helpers.getStringValue(R.string.guide))
                    .setSubtitle(time);
        } else {
            mTitleBarFragment.setTitle(displayDate);
        }
    }

    /**
     * Before switching servers, it closes a quick detail and clears the controller's source cache.
     * Once the base switch finishes, the thumb fragment is told only if that server is still the
     * current one, so a switch overtaken by another does not reach it.
     */
    @Override
    protected Promise<MultipleResults, OneReject, MasterProgress> onMediaServerChanged(
            final String mediaServerId) {

        QuickDetailCleaner.cleanUpQuickDetailFragment(getSupportFragmentManager());

        if (mControllerFragment != null) {
            mControllerFragment.clearSourceCache();
        }

        super.onMediaServerChanged(mediaServerId).done(new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(MultipleResults multipleResults) {
                if (mThumbGridFragment != null &&
                        mediaServerId.equals(SystemWorker.getCurrentMediaServerId())) {
                    mThumbGridFragment.onMediaServerChanged(mediaServerId);
                }
            }
        });
        return null;
    }

    /**
     * Paging loads keep the spinner hidden and use the delay from resources.
     */
    @Override
    protected void fetchMoreGroups(IListener<GroupList> onComplete) {
        getController().setSpinnerDelay(Helpers.getIntegerValue(R.integer.spinner_delay));
        getController().setShowSpinner(false);
        super.fetchMoreGroups(onComplete);
    }

    /**
     * Same spinner settings for a full reset fetch.
     */
    @Override
    protected Promise<GroupList, Void, Void> fetchAndResetGroups() {
        getController().setSpinnerDelay(Helpers.getIntegerValue(R.integer.spinner_delay));
        getController().setShowSpinner(false);
        return super.fetchAndResetGroups();
    }

    /**
     * With groups, segments are built in the background; then the no-groups message is hidden,
     * setSegments refreshes every holder and onComplete runs. Without groups, the message is shown
     * and the segments are emptied, and onComplete never runs.
     */
    @Override
    public void onTitlesLoaded(GroupList groups, final String noGroupsFoundMessage,
            final Runnable onComplete) {
        if (groups.size() > 0) {
            processLoadedGroups(groups, new IListener<SegmentList>() {
                @Override
                public void onComplete(SegmentList segments) {
                    hideNoGroupsFoundMessage();
                    // Use setSegments method so that Category's groups object gets updated
                    setSegments(segments);
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            });
        } else {
            showNoGroupsFoundMessageWith(noGroupsFoundMessage);
            setSegments(new SegmentList());
        }
    }

    /**
     * Appends a page of later segments. An empty page while the list is at rest invalidates the
     * filter, which ends forward prefetching; an empty page during a scroll leaves the filter
     * valid.
     */
    @Override
    public void onMoreTitlesLoaded(GroupList groups, final Runnable onComplete) {
        if (groups.size() == 0 && mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            mStoredData.filter.invalidate();
        }
        processLoadedGroups(groups, new IListener<SegmentList>() {
            @Override
            public void onComplete(SegmentList segments) {
                // Appends straight into mSegments. Unlike setSegments, this does not touch
                // mStoredData.Groups or push the list to the scrubber and fragment.
                mSegments.addAll(segments);
                if (onComplete != null) {
                    onComplete.run();
                }
                // The spinner view is looked up through the view cache and may be absent.
                if (mViewCache.getView(R.id.spinner) != null) {
                    mViewCache.getView(R.id.spinner).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Ignored while groups are being processed or no thumb fragment exists. While a position is
     * pinned and the list reports another first item, the pinned position is applied again and the
     * event is treated as a side effect. Otherwise the pin is released and the event is handled as
     * user movement.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
        int visibleItemCount, int totalItemCount) {
        if (!mIsProcessingGroups && mThumbGridFragment != null) {

            if (mProgrammaticScrollPosition != null &&
                    !mProgrammaticScrollPosition.equals(firstVisibleItem)) {
                mThumbGridFragment.setScrollPosition(
                        mProgrammaticScrollPosition,
                        new SegmentListHelper().getOffsetToHideTopBar());
            } else {
                setRestoreScrollPoint(null);

                // Direction is judged against mScrollPosition before it is updated below; in the
                // reverse order the comparison would never see backward movement.
                boolean orientationIsBackward = false;
                if (firstVisibleItem < mScrollPosition) {
                    orientationIsBackward = true;
                }

                // The title changes only when the top item actually changed.
                if (firstVisibleItemChanged(firstVisibleItem)) {
                    setScrollPosition(firstVisibleItem);
                    mTitleBarFragment
                            .setTitle(new TitleBarDisplayDataFactory()
                                    .getDisplayData(firstVisibleItem));
                }

                // Moving forward prefetches future segments through the base class; moving backward
                // front-loads segments between now and the first loaded segment.
                if (!orientationIsBackward) {
                    super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                } else {
                    // If the adapter holds fewer items than the data, it is refreshed and this
                    // event's handling stops, leaving front loading to a later scroll event.
                    if (!getController().isLoadingTitles() &&
                            notifyGridAdapter(view, totalItemCount)) {
                        return;
                    }

                    // Front loading starts once the top item is within the fragment's
                    // remaining-thumbnail threshold of the start, for example top item 2 with a
                    // threshold of 3.
                    if (firstVisibleItem <= mThumbGridFragment.getRemainingThumbnailCountThreshold()) {
                        frontLoadSegments();
                    }

                    // The top spinner shows only at the very first item of a non-empty list.
                    showGridSpinner(R.id.top_spinner, firstVisibleItem == 0 &&
                            visibleItemCount > 0 && totalItemCount > 0);
                }

                // Update our scrubber
                if (mScrubberFragment != null) {
                    // The scrubber follows the top item: per row in grid mode, per group in list
                    // mode.
                    scrollScrubber(view, firstVisibleItem);
                }

                // set the scroll offset
                mScrollOffset = view.getTop();
            }
        }
    }

    /**
     * Compares the adapter's count with the data: segments in grid mode, stored groups otherwise.
     * When the adapter is behind, the data is set again and the adapter notified, and true is
     * returned so onScroll stops there.
     */
    protected boolean notifyGridAdapter(AbsListView view, int totalItemCount) {
        // If the total item count is less than the total number of items in the dataset.
        // then set the data on the grid view.
        boolean notified = false;
        if (mThumbGridFragment != null && mIsProcessingGroups == false) {
            if (totalItemCount < new SegmentListHelper().getItemsToCount().size()) {
                mThumbGridFragment.setThumbData(mSegments);
                ((BaseAdapter)view.getAdapter()).notifyDataSetChanged();
                notified = true;
            }
        }
        return notified;
    }

    /**
     * Allows one load per SCRUBBER_DRAG_THROTTLE_DURATION. With the last load at 10 000 ms, a drag
     * at 10 400 ms is dropped; one at 11 200 ms loads and becomes the new reference.
     */
    @Override
    public void onScrubberDragged(Date date) {
        long currTime = new Date().getTime();
        if (currTime - mLastScrubberDragTime > SCRUBBER_DRAG_THROTTLE_DURATION) {
            loadNewHalfHourSegment(date);
            mLastScrubberDragTime = currTime;
        }
    }

    /**
     * The single path for replacing segments. It refills mSegments in place, mirrors all their
     * groups into mStoredData.Groups, and pushes the list to the scrubber and the thumb fragment.
     * Null instead replaces both holders with new empty lists.
     */
    public void setSegments(SegmentList segments) {
        if (segments != null) {
            mSegments.clear();
            mSegments.addAll(segments);
            mStoredData.Groups.clear();
            mStoredData.Groups.addAll(segments.getAllGroups());
        } else {
            mSegments = new SegmentList();
            mStoredData.Groups = new GroupList();
        }

        if (mScrubberFragment != null) {
            mScrubberFragment.setSegments(mSegments);
        }
        if (mThumbGridFragment != null) {
            mThumbGridFragment.setThumbData(mSegments);
        }
    }

    /**
     * Only records the index; the view itself is moved separately through the thumb fragment.
     */
    final void setScrollPosition(int position) {
        Log.d(TAG, "setScrollPosition(" + position + ")");
        mScrollPosition = position;
    }

    /**
     * Wraps around an Android programmatic scroll in order to directly ignore the side effect of
     * setScrollPosition by setting the scroll position for a set time a programmatic scroll will
     * no longer be made.
     * @param restorePoint This only restores the ScrollPosition value or clears it.
     */
    final void setRestoreScrollPoint(Integer restorePoint) {
        // The restore position is set
        mProgrammaticScrollPosition = restorePoint;

        // Null releases the pin and cancels every pending clear on the handler. A value pins the
        // position, and a posted runnable clears it 500 ms later; in that window onScroll scrolls
        // back any event that reports another first item.
        if (restorePoint == null) {
            getRestoreScrollPositionHandler().removeCallbacksAndMessages(null);
        } else {
            getRestoreScrollPositionHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgrammaticScrollPosition = null;
                }
            }, 500);
        }
    }

    private Handler getRestoreScrollPositionHandler() {
        if (mRestorePositionHandler == null) {
            mRestorePositionHandler = new Handler();
        }
        return mRestorePositionHandler;
    }

    /**
     * Reuses a scrubber fragment found under SCRUBBER_TAG, as after recreation, or else creates
     * one; either way it gets mSegments and this activity as drag-end listener. A RelativeLayout
     * wrapper with the scrubber_container id is added to focus_activity_parent on each call to
     * hold the fragment.
     */
    private void setupScrubber() {
        mScrubberFragment = (FocusScrubberFragment) getSupportFragmentManager().
                                                        findFragmentByTag(SCRUBBER_TAG);
        RelativeLayout wrapper = new RelativeLayout(this);
        wrapper.setId(R.id.scrubber_container);
        ViewGroup scrubberContainer = (ViewGroup)findViewById(R.id.focus_activity_parent);
        if (scrubberContainer != null) {
            scrubberContainer.addView(wrapper);
        }
        // The wrapper has layout params only after it is added to a parent. They place it below
        // the genre title and against the parent's right edge; -1 is RelativeLayout.TRUE.
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams)wrapper.getLayoutParams();
        if (params != null) {
            params.addRule(RelativeLayout.BELOW, R.id.genre_title_fragment);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            wrapper.setLayoutParams(params);
        }

        if (mScrubberFragment == null) {
            mScrubberFragment = new FocusScrubberFragment(672, mSegments);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.scrubber_container, mScrubberFragment, SCRUBBER_TAG).commit();
        } else {
            mScrubberFragment.setSegments(mSegments);
        }
        mScrubberFragment.setOnDragEndListener(this);
    }

    /**
     * Rebuilds segments from the stored groups and turns the saved air time into a row or group
     * index; does nothing when there is no stored data.
     */
    private void refreshScrollPosition() {
        if (mStoredData != null && mStoredData.Groups != null) {
            setSegments(generateSegmentsFromGroups(mStoredData.Groups));
            // When the view is created, we need to find out where to scroll to
            setScrollPosition(getRowIndexMatchingTime(mFirstVisibleTime));
            Log.d(TAG, "Scroll position will be restored to row " + mScrollPosition);
        }
    }

    /**
     * Non-positive times and missing data give 0. Otherwise the first matching index is returned,
     * also 0 when nothing matches, so an unmatched time lands at the top.
     */
    private int getRowIndexMatchingTime(long time) {
        Date firstVisibleDate = new Date(time);
        int index = 0;
        if (0 < time && mStoredData != null && mStoredData.Groups != null) {
            Log.d(TAG, "Finding the first row containing : " + time);
            // Find the first group that has the matching time
            index = new SegmentListHelper().getFirstListIndexMatchingTime(firstVisibleDate);
        }
        return index;
    }

    /**
     * Shifts off expired leading segments, bounded as in onHalfHourPassed. If segments remain but
     * no more scroll items are left than the fragment's threshold, more are prefetched at once. If
     * none remain, the filter restarts from now and everything is fetched again.
     */
    private void removePastSegments() {
        if (mSegments != null) {
            Integer remaining = mSegments.size();
            while (remaining >= 0
                && mSegments.size() > 0
                && !mSegments.get(0).isCurrentlyAiring()
                && !mSegments.get(0).isInTheFuture()) {
                shiftSegments();
                remaining--;
            }
            if (mSegments.size() > 0) {
                if (mThumbGridFragment != null &&
                    mThumbGridFragment.getRemainingThumbnailCountThreshold() >=
                    new SegmentListHelper().getScrollItemCount(mSegments)) {
                    onRemainingThumbnailThresholdPassed();
                }
            } else {
                // Nothing current is left, so the window restarts at the present and the whole
                // list is replaced.
                mStoredData.filter.setTRange(new Date(), PREFETCH_COUNT);
                fetchAndResetGroups().done(new DoneCallback<GroupList>() {
                    @Override
                    public void onDone(GroupList groups) {
                        onTitlesLoaded(groups);
                    }
                });
            }
        }
    }

    /**
     * Returns, in millis, the next air date of the first group in the given row, or null when any
     * link in that chain is missing; the parameter hides the field of the same name.
     */
    private Long getNextAirTimeForRow(int mScrollPosition) {
        Long nextAirTime = null;
        if (mSegments != null &&
                mSegments.getRow(mScrollPosition) != null &&
                mSegments.getRow(mScrollPosition).size() > 0 &&
                mSegments.getRow(mScrollPosition).get(0) != null &&
                mSegments.getRow(mScrollPosition).get(0).NextAirDate != null) {
            nextAirTime = mSegments.getRow(mScrollPosition).get(0).NextAirDate.getTime();
        }
        return nextAirTime;
    }

    /**
     * Removes the earliest segment from the filter and from the data. With a thumb fragment the
     * fragment does the removal; without one, the segment's groups are deleted from
     * mStoredData.Groups and then the segment from mSegments. The groups go first so index 0 still
     * holds the segment being read.
     */
    private void shiftSegments() {
        Log.d(TAG, "updating");
        if (mStoredData != null && mStoredData.filter != null) {
            mStoredData.filter.removeFirstSegment();
        }
        if (mThumbGridFragment != null) {
            mThumbGridFragment.removeFirstSegment();
        } else {
            // Holds the stored group list's lock while groups are removed from it.
            synchronized (mStoredData.Groups) {

                // Upon changing the filter, make sure to remove the data from the items
                // because they are now considered invalid.
                if (mSegments != null &&
                        mStoredData != null &&
                        mStoredData.Groups != null &&
                        mSegments.size() > 0 &&
                        ((Segment) mSegments.get(0)).Groups != null) {
                    for (Group group : ((Segment) mSegments.get(0)).Groups) {
                        mStoredData.Groups.remove(group);
                    }
                }
            }
            mSegments.remove(0);
        }
    }

    /**
     * Sorts the groups in place, then opens a new Segment whenever a group's NextAirDate differs
     * from the previous one, marking each group's new and in-record state for the current media
     * server. Groups at 20:00, 20:00 and 20:30 give two segments holding two groups and one. Equal
     * times share a segment only when sorting leaves them adjacent, and each group after the first
     * needs a non-null NextAirDate.
     */
    private SegmentList generateSegmentsFromGroups(GroupList groups) {
        ArrayList<Segment> segments = new ArrayList<Segment>();
        Segment currSegment = null;
        Date currDate = null;
        Collections.sort(groups);
        for (Group group : groups) {
            if (currSegment == null || !group.NextAirDate.equals(currDate)) {
                currDate = group.NextAirDate;
                currSegment = new Segment();
                currSegment.Groups = new GroupList();
                currSegment.DateTime = currDate;
                segments.add(currSegment);
            }
            // State is read for the media server that is current when the segments are built.
            group.IsNew = group.getState(SystemWorker.getCurrentMediaServerId()).isNew();
            group.IsInRecord = group.isInRecord(SystemWorker.getCurrentMediaServerId());
            currSegment.Groups.add(group);
        }
        return new SegmentList(segments);
    }

    /**
     * Backward fetch for earlier segments, only when the controller is idle and the earliest
     * loaded segment has not started yet. The number of half hours between the rounded current
     * time and that segment's start, capped at PREFETCH_COUNT, is passed to setTRange with that
     * start time.
     */
    private void frontLoadSegments() {
        if (!getController().isLoadingTitles() &&
            mSegments.size() > 0 &&
            mSegments.get(0).isInTheFuture()) {

            Log.d(TAG, "Front loading titles");

            Date firstSegmentStartTime = mSegments.get(0).DateTime;
            Date roundedCurrentTime = Filter.roundDate(new Date());
            long millisecondsInAHalfHour = 30 * 60 * 1000;
            // Long division truncates to whole half hours. A first segment at 21:00 and a rounded
            // now of 20:00 give 3 600 000 / 1 800 000 = 2, so min(2, 4) = 2 is used.
            int segmentsToLoad = Math.round(
                    (firstSegmentStartTime.getTime() - roundedCurrentTime.getTime()) /
                            millisecondsInAHalfHour);

            mStoredData.filter.setTRange(
                    firstSegmentStartTime,
                    Math.min(segmentsToLoad, PREFETCH_COUNT),
                    0);

            fetchGroups(new IListener<GroupList>() {
                @Override
                public void onComplete(GroupList groups) {
                    processLoadedGroups(groups, new IListener<SegmentList>() {
                        @Override
                        public void onComplete(SegmentList segments) {
                            // Counted before past segments are dropped and before prepending; the
                            // scroll position moves down by this many so the same item stays on
                            // top, for example from 1 to 3 when two rows are added.
                            int rowsAdded = new SegmentListHelper().getScrollItemCount(segments);
                            int previousFirstVisibleItem = mScrollPosition;

                            // Segments that ended while the fetch ran are dropped from the new
                            // batch before it is prepended.
                            removeSegmentsInThePast(segments);
                            setScrollPosition(previousFirstVisibleItem + rowsAdded);
                            // Pins the shifted position, so onScroll scrolls back the jump that
                            // prepending causes.
                            setRestoreScrollPoint(mScrollPosition);

                            // Prepends by appending the current segments after the new ones, then
                            // replacing everything through setSegments.
                            segments.addAll(mSegments);
                            setSegments(segments);

                            // Any failure while scrolling or setting the title is only printed, so
                            // the spinner below is still hidden.
                            try {
                                // Keep the previously visible row in view after the earlier
                                // segments were prepended.
                                mThumbGridFragment.setScrollPosition(mProgrammaticScrollPosition,
                                        new SegmentListHelper().getOffsetToHideTopBar());
                                mTitleBarFragment.setTitle(
                                        new TitleBarDisplayDataFactory().
                                                getDisplayData(mProgrammaticScrollPosition));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            showGridSpinner(R.id.top_spinner, false);
                        }
                    });
                }
            });
        }
    }

    /**
     * Walks from the end, so removing an element never shifts one that is still to be checked.
     */
    protected void removeSegmentsInThePast(SegmentList segments) {
        // Remove all segments from the pending segment list that are in the past
        for (int i = segments.size() - 1; i >= 0; i--) {
            if (!segments.get(i).isCurrentlyAiring() && !segments.get(i).isInTheFuture()) {
                segments.remove(i);
            }
        }
    }

    /**
     * Sets the controller's spinner before asking it for groups; this activity is passed along
     * with the callback.
     */
    protected void fetchGroups(IListener<GroupList> onComplete, boolean showSpinner, int spinnerDelay) {
        getController().setShowSpinner(showSpinner);
        getController().setSpinnerDelay(spinnerDelay);
        getController().fetchAndReturnGroups(onComplete, this);
    }

    /**
     * Default fetch: no spinner, delay from resources.
     */
    protected void fetchGroups(IListener<GroupList> onComplete) {
        fetchGroups(onComplete, false, Helpers.getIntegerValue(R.integer.spinner_delay));
    }

    /**
     * Builds segments from groups on an AsyncTask and hands them to onComplete on the UI thread.
     * The processing flag stays set until onComplete returns, so scroll events caused by its data
     * and scroll changes are ignored. Overlapping calls share one flag, so the first to finish
     * clears it.
     */
    private void processLoadedGroups(final GroupList groups, final IListener<SegmentList> onComplete) {
        mIsProcessingGroups = true;
        new AsyncTask<GroupList, Void, SegmentList>() {

            @Override
            protected SegmentList doInBackground(GroupList... params) {
                GroupList groups = params[0];
                return generateSegmentsFromGroups(groups);
            }

            @Override
            protected void onPostExecute(SegmentList segments) {
                if (onComplete != null) {
                    onComplete.onComplete(segments);
                }
                mIsProcessingGroups = false;
            }
        }.execute(groups);
    }

    private boolean firstVisibleItemChanged(int firstVisibleItem) {
        return mScrollPosition != firstVisibleItem;
    }

    private void scrollScrubber(AbsListView view, int firstVisibleItem) {
        if ( mThumbGridFragment != null ) {
            new SegmentListHelper().updateScrubberPosition(firstVisibleItem, view);
        }
    }

    /**
     * Where a group sits: the index of its segment in mSegments and its index inside that segment;
     * both default to 0.
     */
    private  class GroupPosition
    {
        public int segmentIndex = 0;
        public int groupIndexInSegment = 0;
    };
    /**
     * Finds the first segment whose start time equals the group's NextAirDate; a null group, a
     * null time or no match leaves both indices at 0.
     */
    private GroupPosition getGroupPosition(Group group) {
        GroupPosition result = new GroupPosition();
        int ii = 0;

        if (group != null && group.NextAirDate != null && mSegments != null) {
            for (ii = 0; ii < mSegments.size(); ++ii) {
                Segment currSegment = mSegments.get(ii);
                if (group.NextAirDate.equals(currSegment.DateTime)) {
                    result.segmentIndex = ii;
                    // Find the relative position of the group
                    result.groupIndexInSegment = getGroupIndexInSegment(currSegment, group);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Matches by identity, not equals; returns 0 with a log line when the group is absent.
     */
    private int getGroupIndexInSegment(Segment segment, Group group) {
        for (int kk = 0; kk < segment.Groups.size(); ++ kk) {
            if (group == segment.Groups.get(kk)) {
                return kk;
            }
        }
        Log.d(TAG, "Group not found");
        return 0;
    }

    /**
     * Title bar data for a top item. The date is the NextAirDate of the cell a subclass resolves
     * for that item, or null when there is none, and the label is always empty.
     */
    abstract class LiveTVTitleDisplayData implements TitleBarFragment.DisplayData {

        private final int mFirstVisibleItem;

        public LiveTVTitleDisplayData(int firstVisibleItem) {
            mFirstVisibleItem = firstVisibleItem;
        }

        @Override
        public Date getDisplayDate() {
            Group thumb = getFirstVisibleCell(mFirstVisibleItem);
            return thumb != null ? thumb.NextAirDate : null;
        }

        @Override
        public String getDisplayLabel() {
            return "";
        }

        public abstract Group getFirstVisibleCell(int firstVisibleItem);
    }

    /**
     * List mode: item positions index mStoredData.Groups, and a position past the end gives no
     * cell.
     */
    private class SegmentListFragmentTitleDisplayData extends LiveTVTitleDisplayData {

        public SegmentListFragmentTitleDisplayData(int firstVisibleItem) {
            super(firstVisibleItem);
        }

        @Override
        public Group getFirstVisibleCell(int firstVisibleItem) {
            return firstVisibleItem < mStoredData.Groups.size() ?
                    mStoredData.Groups.get(firstVisibleItem) : null;
        }
    }

    /**
     * Grid mode: item positions are rows, and the first group of a row stands for it.
     */
    private class SegmentListGridFragmentTitleDisplayData extends LiveTVTitleDisplayData {

        public SegmentListGridFragmentTitleDisplayData(int firstVisibleItem) {
            super(firstVisibleItem);
        }

        @Override
        public Group getFirstVisibleCell(int firstVisibleItem) {
            Group group = null;
            if (mSegments.getRows().size() >= firstVisibleItem) {
                List<Group> segment = mSegments.getRow(firstVisibleItem);
                if (segment != null && segment.size() > 0) {
                    group = segment.get(0);
                }
            }
            return group;
        }
    }

    /**
     * Fraction of the first visible child scrolled above the list's top: a top of -50 px on a 200
     * px child gives 0.25; no child gives 0.
     */
    private float getRowProgress(AbsListView view) {
        View firstItem = view.getChildAt(0);
        float progress = 0;
        if (firstItem != null) {
            progress = -1 * ((float) firstItem.getTop() / (float) firstItem.getHeight());
        }
        return progress;
    }

    /**
     * Refreshes the title for a position. The factory yields null data in the guide or when no
     * fragment exists, and that null is passed to setTitle unchanged.
     */
    public void onDataSetChanged(Integer firstVisibleItemPosition) {
        if (mTitleBarFragment != null) {
            mTitleBarFragment.setTitle(new TitleBarDisplayDataFactory()
                    .getDisplayData(firstVisibleItemPosition));
        }
    }

    /**
     * Helpers whose results depend on the active thumb fragment: a grid of segment rows versus a
     * list of single groups.
     */
    class SegmentListHelper {

        /**
         * Only the grid scrolls past the divider bar, and only when not at the first row: a 4 px
         * divider at position 3 gives -4, while list, guide and position 0 give 0.
         */
        public int getOffsetToHideTopBar() {
            int offset = 0;
            if (mThumbGridFragment != null && mThumbGridFragment instanceof SegmentListGridFragment) {
                if (mScrollPosition > 0) {
                    offset = getResources().getDimensionPixelSize(R.dimen.grid_divider_bar_height);
                }
                // A negative offset scrolls the divider bar out of view.
                offset *= -1;
            }
            return offset;
        }

        /**
         * Grid mode reports the row plus the fraction scrolled. List mode maps the top group to
         * its segment and its place within it, and an out-of-range item leaves the scrubber
         * unchanged.
         */
        public void updateScrubberPosition(int firstVisibleItem, AbsListView view) {
            if (mThumbGridFragment instanceof SegmentListGridFragment) {
                // In grid mode, relate to per segment
                mScrubberFragment.setProgressForRows(
                        firstVisibleItem, getRowProgress(view));
            } else if (mStoredData != null &&
                    mStoredData.Groups != null &&
                    firstVisibleItem < mStoredData.Groups.size()) {
                Group group = mStoredData.Groups.get(firstVisibleItem);
                LiveTv.GroupPosition groupPosition = getGroupPosition(group);
                // In list mode, relate to per group
                mScrubberFragment.setProgressForSegments(
                        groupPosition.segmentIndex,
                        groupPosition.groupIndexInSegment,
                        mSegments.get(groupPosition.segmentIndex).Groups.size());
            }
        }

        /**
         * Counts scroll items the way the active view does: all groups in list mode, 5 for
         * segments of 3 and 2 groups; otherwise the number of rows.
         */
        public int getScrollItemCount(SegmentList result) {
            int absoluteLength;
            if (mThumbGridFragment != null &&
                    mThumbGridFragment instanceof SegmentListFragment) {
                List<Group> allGroups = new FunctionalList<Segment>(result).
                        selectAll(new FunctionalList.Select<Segment, Group>() {
                            @Override
                            public List<Group> run(Segment input) {
                                return input.Groups;
                            }
                        });
                absoluteLength = allGroups.size();
            } else {
                absoluteLength = result.getRows().size();
            }
            return absoluteLength;
        }

        /**
         * What notifyGridAdapter compares the adapter count with: segments in grid mode, stored
         * groups otherwise.
         */
        public List getItemsToCount() {
            return mThumbGridFragment instanceof SegmentListGridFragment ?
                    mSegments : mStoredData.Groups;
        }

        /**
         * List mode scans the groups for the first with an equal air time. Other modes lay out
         * rows with the screen's column count and check each row's first group. Nothing found
         * gives 0.
         */
        public int getFirstListIndexMatchingTime(Date firstVisibleDate) {
            int index = 0;
            if (mThumbGridFragment != null && mThumbGridFragment instanceof SegmentListFragment) {
                // Find the first group that has the matching time
                for (int i = 0; i < mStoredData.Groups.size(); ++i) {
                    Group group = mStoredData.Groups.get(i);
                    if (firstVisibleDate.equals(group.NextAirDate)) {
                        index = i;
                        break;
                    }
                }
            } else {
                // Find the first row whose first group has the matching time
                ArrayList<SegmentList.Row> rows =
                        mSegments.getRows(FocusWorker.getScreenProperties().getNumberOfColumns());
                for (int i = 0; i < rows.size(); ++i) {
                    List<Group> segment = mSegments.getRow(i);
                    // Each row must be non-empty here, since get(0) is read without a check.
                    Group group = segment.get(0);
                    if (firstVisibleDate.equals(group.NextAirDate)) {
                        index = i;
                        break;
                    }
                }
            }
            return index;
        }
    }

    /**
     * Picks the display data type that matches the active fragment, or null for the guide and when
     * no fragment exists.
     */
    class TitleBarDisplayDataFactory {
        public LiveTVTitleDisplayData getDisplayData(int firstVisibleItem) {
            LiveTVTitleDisplayData data = null;
            if (mThumbGridFragment != null) {
                if (mThumbGridFragment instanceof SegmentListGridFragment) {
                    data = new SegmentListGridFragmentTitleDisplayData(firstVisibleItem);
                } else if (mThumbGridFragment instanceof SegmentListFragment) {
                    data = new SegmentListFragmentTitleDisplayData(firstVisibleItem);
                }
            }
            return data;
        }
    }
}
