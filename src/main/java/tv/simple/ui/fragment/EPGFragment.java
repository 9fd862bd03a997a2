/*
 * Lays out segments in a grid against a column of sources and a column of time slots, kept in step
 * by an EpgViewLinker. The grid is filled only after two asynchronous inputs both resolve: the
 * source list (fetched through the controller or restored from the saved bundle) and the time
 * list's dates. Segment data must also already have arrived through setThumbData. Scroll offsets
 * and sources are saved across recreation, and on pause the segment groups are copied back into
 * the stored category. While resumed, a local broadcast receiver forwards recording-state changes
 * to the grid, and tapping a source starts live playback of what is airing on it now.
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
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.caldavex.helpers.activity.LoadingSpinner;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MasterProgress;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

import tv.simple.R;
import tv.simple.config.Constants;
import tv.simple.mixins.activities.SimpleTvLoadingSpinner;
import tv.simple.model.Category;
import tv.simple.model.Group;
import tv.simple.model.GroupInstance;
import tv.simple.model.GroupList;
import tv.simple.model.GroupState;
import tv.simple.model.Item;
import tv.simple.model.ItemInstance;
import tv.simple.model.PlayerViewModel;
import tv.simple.model.Segment;
import tv.simple.model.SegmentList;
import tv.simple.model.Source;
import tv.simple.model.SourceList;
import tv.simple.ui.activity.SimpleTvActivity;
import tv.simple.ui.fragment.epg.EPGGridView;
import tv.simple.ui.fragment.epg.EpgViewLinker;
import tv.simple.ui.fragment.epg.SourceListView;
import tv.simple.ui.fragment.epg.TimeListView;
import tv.simple.ui.fragment.focus.LiveTVControllerFragment;
import tv.simple.ui.fragment.quickDetail.Creator;
import tv.simple.ui.fragment.quickDetail.QuickDetailCleaner;
import tv.simple.utilities.Point;
import tv.simple.worker.ItemWorker;
import tv.simple.worker.PlaybackWorker;
import tv.simple.worker.SystemWorker;

public class EPGFragment extends BaseFragment<Category> implements IThumbGridFragment<Segment, SegmentList>{

    /**
     * Bundle key for the grid's scroll offsets, saved as a Point.
     */
    public static final String POSITION = "position";
    /**
     * Bundle key for the serialized SourceList; restoring it lets setupSourceList skip the
     * controller fetch.
     */
    public static final String SOURCES = "sources";

    private static final String TAG = "EPG_FRAGMENT";

    private EPGGridView mGridView;
    private TimeListView mTimeSlotList;
    private SourceListView mSourceList;
    private IListener<Void> mOnCreatedListener;
    private EpgViewLinker mEpgViewLinker;
    private SourceList mSources;
    /**
     * Offset that the linker restores once the grid has data; both coordinates are stored as
     * non-positive values (see onPause).
     */
    private Point mSavedPosition;
    /**
     * Set at the end of onCreateView; setController checks it to decide whether the source list
     * still has to be loaded.
     */
    private boolean mIsCreated = false;
    /**
     * While true, onResume leaves an open quick detail fragment in place instead of cleaning it
     * up.
     */
    private boolean mIsShowingQuickDetail;
    private LiveTVControllerFragment mController;
    private SegmentList mSegments;
    private ArrayList<AbsListView.OnScrollListener> mOnScrollListeners = new ArrayList<>();
    /**
     * Resolved with the sources and awaited by setupGrid. It is recreated in setViewFields and
     * onMediaServerChanged because a resolved deferred cannot be resolved again.
     */
    private DeferredObject<SourceList, Void, Void> mSourceListDeferred;
    /**
     * Combined wait started by setupGrid. A new one starts only when none exists or the previous
     * one is no longer pending, so repeated calls during a wait do not stack callbacks.
     */
    private Promise<MultipleResults, OneReject, MasterProgress> mSeupGridDeferred;
    private OnScrolledInTimeListener mOnScrolledInTimeListener;
    /**
     * Registered in onResume for "INSTANCE_RECORD_STATE_CHANGED". The extras carry the instance
     * ID, the new state as a string and an in-record flag, which defaults to false.
     */
    private BroadcastReceiver mInstanceStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                onInstanceRecordStateChanged(intent.getStringExtra("INSTANCE_ID")
                        , Constants.INSTANCE_STATE.fromString(intent.getStringExtra("NEW_INSTANCE_STATE"))
                        , intent.getBooleanExtra(Constants.IS_IN_RECORD, false));
            }
        }

    };

    /**
     * Required constructor
     */
    public EPGFragment() {
    }

    public EPGFragment(Category storedData) {
        super(storedData);

    }

    /**
     * The listener and controller must be set before onCreateView for onViewCreated and
     * setupSourceList to use them; setViewFields passes the scroll listener to the grid.
     */
    public void initialize(IListener<Void> listener, LiveTVControllerFragment controller, OnScrolledInTimeListener scrollInTimeListener) {
        mController = controller;
        mOnCreatedListener = listener;
        mOnScrolledInTimeListener = scrollInTimeListener;
    }

    /**
     * If the grid already exists it is updated at once; otherwise setViewFields applies the
     * listener when the views are created.
     */
    public void setmOnScrolledInTimeListener(OnScrolledInTimeListener mOnScrolledInTimeListener) {
        this.mOnScrolledInTimeListener = mOnScrolledInTimeListener;
        if(mGridView != null) {
            mGridView.setOnScrolledInTimeListener(mOnScrolledInTimeListener);
        }
    }

    /**
     * The order matters here. Restoring sources first lets setupSourceList skip the fetch, and the
     * linker must exist before setupGrid because the grid's completion calls link on it.
     * mSavedPosition is read before setupSourceList, which resolves the source deferred, so the
     * grid can never finish before the saved offset is known.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // if saved state exists, lets restore it
        if (savedInstanceState != null
                && savedInstanceState.getSerializable(SOURCES) != null) {
            mSources = (SourceList) savedInstanceState
                    .getSerializable(SOURCES);
        }

        setViewFields(inflater, container);

        mEpgViewLinker = new EpgViewLinker(mGridView, mSourceList,
                mTimeSlotList, this);
        mTimeSlotList.setViewLinker(mEpgViewLinker);

        setupGrid();

        mGridView.setTimeSlotLoadListener(mTimeSlotList
                .getTimeSlotLoadListener());

        if (savedInstanceState != null
                && savedInstanceState.getSerializable(POSITION) != null) {
            mSavedPosition = (Point) savedInstanceState
                    .getSerializable(POSITION);
        }

        setupSourceList();

        mIsCreated = true;

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mGridView != null) {
            mGridView.onPause();
        }

        // Replaces the category's groups with those of the current segments so the data outlives
        // the view; the GroupList is created on first use.
        if (mStoredData != null && mSegments != null) {
            if (mStoredData.Groups == null) {
                mStoredData.Groups = new GroupList();
            }
            mStoredData.Groups.clear();
            mStoredData.Groups.addAll(mSegments.getAllGroups());
        }

        // save the state of the fragment
        if (mGridView != null) {
            // Offsets are stored as negative magnitudes, so a left offset of 300 or -300 both
            // become -300.0; onSaveInstanceState applies the same rule.
            mSavedPosition = new Point(Math.abs(mGridView.getLeftOffset())
                    * -1.0, Math.abs(mGridView.getTopOffset()) * -1.0);
        }
    }

        @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onResume, so recording updates stop reaching the grid
        // once the fragment stops.
        LocalBroadcastManager.getInstance(getBaseActivity()).unregisterReceiver(mInstanceStateChangedReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getBaseActivity()).unregisterReceiver(mInstanceStateChangedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!mIsShowingQuickDetail) {
            // Removes any leftover quick detail fragment unless onQuickDetailViewOpened has marked
            // one as showing.
            QuickDetailCleaner.cleanUpQuickDetailFragment(getFragmentManager());
        }

        LocalBroadcastManager.getInstance(getBaseActivity()).registerReceiver(mInstanceStateChangedReceiver, new IntentFilter("INSTANCE_RECORD_STATE_CHANGED"));

        if(mGridView != null) {
            mGridView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(SOURCES, mSources);
        outState.putSerializable(POSITION, new Point(Math.abs(mGridView.getLeftOffset()) * -1.0,
                Math.abs(mGridView.getTopOffset()) * -1.0));

        super.onSaveInstanceState(outState);
    }

    public void onQuickDetailViewOpened() {
        mIsShowingQuickDetail = true;
    }

    public void onQuickDetailViewClosed() {
        mIsShowingQuickDetail = false;
    }

    private void setViewFields(LayoutInflater inflater, ViewGroup container) {

        mRootView = inflater.inflate(R.layout.fragment_epg, container, false);
        mGridView = (EPGGridView) mRootView.findViewById(R.id.epg_grid);
        mGridView.setOnScrolledInTimeListener(mOnScrolledInTimeListener);
        mSourceList = (SourceListView) mRootView.findViewById(R.id.sources);
        mTimeSlotList = (TimeListView) mRootView
                .findViewById(R.id.time_slots);
        // A fresh deferred for each new view, so setupGrid waits for this view's own source load.
        mSourceListDeferred = new DeferredObject<>();

    }

    public void setController(LiveTVControllerFragment controller) {
        mController = controller;

        if (mGridView != null) {
            mGridView.setController(controller);
        }

        // The load runs here only when the views exist but onCreateView has not yet set
        // mIsCreated; once created, onCreateView has already called setupSourceList itself.
        if (!mIsCreated && mSourceList != null) {
            setupSourceList();
        }
    }

    /**
     * Fetches through the controller only when a controller exists and no sources are cached;
     * otherwise it shows the cached list, which may be null. The isPending checks resolve the
     * deferred at most once.
     */
    private void setupSourceList() {
        if (mController != null && mSources == null) {
            mController.getSources(new IListener<SourceList>() {

                @Override
                public void onComplete(SourceList result) {
                    mSources = result;
                    mSourceList.setSources(result);
                    if (mSourceListDeferred.isPending()) {
                        mSourceListDeferred.resolve(result);
                    }
                }
            }, false);
        } else {
            mSourceList.setSources(mSources);
            if (mSourceListDeferred.isPending()) {
                mSourceListDeferred.resolve(mSources);
            }
        }

        mSourceList.setViewLinker(mEpgViewLinker);

        // A tap finds the segment airing now, then the group in it on the tapped source and that
        // group's instance there. It fetches the item and starts live playback. The spinner is
        // hidden on success and on failure through always. The position indexes into mSources, so
        // the list must be shown in the same order.
        mSourceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mSources != null) {
                    Segment currentSegment = getSegmentOnNow();
                    final Group group = getGroupForSource(currentSegment, mSources.get(position));
                    final GroupInstance instance = getInstanceForSource(group, mSources.get(position));

                    final LoadingSpinner spinner = new SimpleTvLoadingSpinner(getBaseActivity()).showSpinner();

                    new ItemWorker(getBaseActivity(), null)
                            .getItemForInfo(group, instance)
                            .done(new DoneCallback<Item>() {
                                @Override
                                public void onDone(Item item) {
                                        new PlaybackWorker(getBaseActivity())
                                            .startPlaybackForResult(new SystemWorker(getBaseActivity()), getPlayerViewModel(group, item, instance), EPGFragment.this);
                                }
                            })
                            .always(new AlwaysCallback<Item, Void>() {
                                @Override
                                public void onAlways(Promise.State state, Item item, Void e) {
                                    spinner.hideSpinner();
                                }
                            });
                }
            }
        });
    }

    /**
     * Builds a playback model flagged as live TV from the group's images and title, the fetched
     * item and a wrapped instance.
     */
    private PlayerViewModel getPlayerViewModel(Group group, Item item, GroupInstance instance) {
        PlayerViewModel viewModel = new PlayerViewModel(null, group.Images, item, new ItemInstance(instance), group.Title);
        viewModel.IsLiveTV = true;
        return viewModel;
    }

    /**
     * Returns the first segment whose isCurrentlyAiring is true, or null when there are no
     * segments or none is airing.
     */
    private Segment getSegmentOnNow() {
        if(mSegments != null) {
            for(Segment segment : mSegments) {
                if(segment.isCurrentlyAiring()) {
                    return segment;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first group in the segment that is on the source, or null when an input is
     * missing or nothing matches.
     */
    private Group getGroupForSource(Segment currentSegment, Source source) {
        if(currentSegment != null && currentSegment.Groups != null && source != null) {
            for(Group group : currentSegment.Groups) {
                if(this.groupIsOnSource(group, source)) {
                    return group;
                }
            }
        }
        return null;
    }

    private boolean groupIsOnSource(Group group, Source source) {
        return group != null && source != null && group.isOnSource(source.ID);
    }

    private GroupInstance getInstanceForSource(Group group, Source source) {
        if(group != null && source != null) {
            return group.findInstanceBySource(source.ID);
        }
        return null;
    }

    /**
     * Waits for both the source deferred and the time list's dates. It fills the grid only when
     * segments are non-empty and an activity is attached; otherwise nothing happens until
     * setThumbData supplies new segments and calls this again. If the previous wait has already
     * resolved, a new when over the resolved deferred completes at once.
     */
    private void setupGrid() {
        if(mTimeSlotList != null && mSourceListDeferred != null) {
            Log.d(TAG,"setupGrid");

            if(mSeupGridDeferred == null
                    || !mSeupGridDeferred.isPending())
            {
                mSeupGridDeferred = new DefaultDeferredManager().when(mSourceListDeferred, mTimeSlotList.getDateList())
                        .done(new DoneCallback<MultipleResults>() {

                            @Override
                            public void onDone(MultipleResults result) {

                                Log.d(TAG, "setupGrid.onDone");

                                // Results are indexed in the order passed to when: 0 is the
                                // sources, 1 is the dates.
                                SourceList sources = (SourceList) result.get(0)
                                        .getResult();
                                List<Date> times = (List<Date>) result.get(1)
                                        .getResult();
                                if(mGridView != null
                                        && mSegments != null
                                        && mSegments.size() > 0
                                        && getBaseActivity() != null) {
                                    mGridView.setData(sources, times, new SegmentList(mSegments),
                                            (SimpleTvActivity) getActivity())
                                            .done(new DoneCallback<Void>() {

                                                @Override
                                                public void onDone(Void result) {
                                                    // The controller and detail creator are attached
                                                    // only after the grid has its data; the linker then
                                                    // aligns all three views, at the saved offset if one
                                                    // exists.
                                                    mGridView.setController(mController);
                                                    // creates the detail view with the appropriate parent view
                                                    mGridView.setDetailCreator(new Creator(getBaseActivity().getSupportFragmentManager(), R.id.epg_wrapper));
                                                    if (mSavedPosition != null) {
                                                        mEpgViewLinker.link(mSavedPosition);

                                                    } else {
                                                        mEpgViewLinker.link();
                                                    }

                                                }
                                            });
                                }
                            }

                        });
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mOnCreatedListener != null) {
            // Tells the listener from initialize, with null, that the view is ready.
            mOnCreatedListener.onComplete(null);
        }
    }

    /**
     * A null or empty list resets to an empty SegmentList without rebuilding the grid. A different
     * list object, compared by identity rather than content, reruns setupGrid. Passing the same
     * non-empty list twice skips setupGrid the second time but still hands the items to the grid.
     */
    @Override
    public IThumbGridFragment setThumbData(SegmentList items) {
        if(items == null || items.size() == 0) {
            mSegments = new SegmentList();
        }
        else {
            if(mSegments != items) {
                mSegments = items;
                // new segment data, so the grid needs to be set up again
                setupGrid();
            }
        }
        if(mGridView != null && items != null && items.size() > 0) {
            mGridView.setData(items);
        }
        return this;
    }

    /**
     * Returns this without any change; segment data reaches the grid only through setThumbData.
     */
    @Override
    public IThumbGridFragment appendThumbData(SegmentList items) {
        return this;
    }

    @Override
    public IThumbGridFragment customizeView() {
        return this;
    }

    @Override
    public IThumbGridFragment registerGridOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        // Duplicates, compared with equals, are ignored.
        if(!mOnScrollListeners.contains(onScrollListener)) {
            mOnScrollListeners.add(onScrollListener);
        }
        return this;
    }

    @Override
    public IThumbGridFragment unregisterGridOnScrollListeners() {

        mOnScrollListeners.clear();
        return this;
    }

    @Override
    public IThumbGridFragment makeSelectable(boolean b) {
        return this;
    }

    @Override
    public List<String> getSelectedThumbnailIds() {
        return null;
    }

    @Override
    public IThumbGridFragment removeThumbs(List<String> removedThumbIds) {
        return this;
    }

    @Override
    public IThumbGridFragment onGroupStateChanged(String groupId, GroupState state) {
        // The model group is updated first and then the grid, and only when the group is found
        // among the current segments.
        Group group = this.mSegments.getGroup(groupId);
        if(group != null) {
            group.setState(state);
            mGridView.onGroupStateChanged(groupId, state);
        }
        return this;
    }

    private void onInstanceRecordStateChanged(String instanceId, Constants.INSTANCE_STATE instanceState, boolean isInRecord) {
        mGridView.onInstanceStateChanged(instanceId, instanceState);
        //TODO: do something depending on whether or not we are in record
    }

    @Override
    public IThumbGridFragment removeFirstSegment() {
        // Drops the oldest segment and moves the grid's minimum left edge to the new first
        // segment. An empty list is left alone, and the grid is not updated if the removal empties
        // it.
        if(mSegments.size() > 0) {
            mSegments.remove(0);
            if(mGridView != null && mSegments.size() > 0) {
                mGridView.setMinLeft(mSegments.get(0));

            }
        }
        return this;
    }

    @Override
    public IThumbGridFragment setSelectedThumbnails(ArrayList<String> selectedItemIds) {
        return this;
    }

    @Override
    public IThumbGridFragment setScrollPosition(int position, Integer top) {
        return this;
    }

    @Override
    public IThumbGridFragment addDataSetChangedListener(IListener<Integer> adapterItemCount) {
        return this;
    }

    @Override
    public int getRemainingThumbnailCountThreshold() {
        return 0;
    }

    /**
     * Clears all state tied to the previous server. The new deferred is created and
     * mSeupGridDeferred is nulled before setupSourceList and setupGrid run, so the new load
     * resolves a wait that setupGrid starts fresh. Clearing mSources and the controller's cache
     * forces a new fetch, while an empty source list is shown in the meantime. The emptied
     * segments keep the grid unfilled until setThumbData delivers new ones.
     */
    @Override
    public void onMediaServerChanged(String serverId) {

        Log.d(TAG, "onMediaServerChanged");

        // reset our fragment properties
        mSources = null;
        mSegments = new SegmentList();
        mSourceListDeferred = new DeferredObject<>();
        mSeupGridDeferred = null;
        mSourceList.setSources(new SourceList(new ArrayList<Source>()));
        mController.clearSourceCache();
        setupSourceList();
        if(mGridView != null) {
            mGridView.reset();
        }
        setupGrid();
    }

    /**
     * Set on the grid to report its left and top offsets together with a date.
     */
    public interface OnScrolledInTimeListener {
        void onScrolled(int leftOffset, int topOffset, Date topDate);
    }
}
