/*
 * Shows one Category's groups as thumbnails in either a grid or a list fragment, with a headless
 * controller fragment doing the fetching and this activity turning the results into thumbnails.
 * Setup runs in two phases, onCreateSetup (menu, title bar, bus subscribers) and onResumeSetup
 * (refresh service, options menu, filter overlay, thumb fragment); when the category is not
 * available at creation, both phases run later from the reloadCategory callback. Fetch results
 * come back through onTitlesLoaded or onMoreTitlesLoaded, which build thumbnails on a background
 * AsyncTask and hand them to mThumbGridFragment on the UI thread. Scroll events drive paging, and
 * a date-filter overlay swaps in a fresh category while the previous one is parked in
 * mCachedStoreData until back is pressed or the activity pauses.
 */
package tv.simple.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.caldavex.helpers.cache.ViewCache;
import com.caldavex.helpers.events.EventBus;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MasterProgress;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

import tv.simple.R;
import tv.simple.RefreshService;
import tv.simple.SimpleTv;
import tv.simple.config.BUS;
import tv.simple.config.Constants;
import tv.simple.mixins.activities.DashboardAnimator;
import tv.simple.mixins.activities.menu.SimpleTvMenu;
import tv.simple.mixins.activities.menu.SimpleTvMenuFactory;
import tv.simple.mixins.activities.starters.FocusActivityStarter;
import tv.simple.model.Category;
import tv.simple.model.Group;
import tv.simple.model.GroupList;
import tv.simple.model.GroupState;
import tv.simple.model.Thumbnail;
import tv.simple.ui.fragment.EPGFragment;
import tv.simple.ui.fragment.GroupListFragment;
import tv.simple.ui.fragment.IThumbGridFragment;
import tv.simple.ui.fragment.SegmentListFragment;
import tv.simple.ui.fragment.ThumbGridFragment;
import tv.simple.ui.fragment.TitleBarFragment;
import tv.simple.ui.fragment.focus.BaseFocusControllerFragment;
import tv.simple.ui.fragment.focus.FilterFocusFragment;
import tv.simple.ui.fragment.focus.FocusControllerFragment;
import tv.simple.ui.fragment.focus.OptionsFragment;
import tv.simple.ui.view.TouchInterceptorLayout;
import tv.simple.utilities.DisableableClickListener;
import tv.simple.worker.CategoryWorker;
import tv.simple.worker.FocusWorker;
import tv.simple.worker.SystemWorker;
import tv.simple.worker.filter.GroupFilter;

/**
 * Category is the type of the inherited mStoredData, which nearly every method reads or replaces.
 * The activity registers itself as the thumb fragment's scroll listener so that scrolling can
 * trigger paging.
 */
public class Focus extends SimpleTvActivity<Category> implements AbsListView.OnScrollListener {

    /**
     * Tag used to find the controller fragment again after recreation instead of adding a second
     * one.
     */
    public static final String CONTROLLER_TAG = "FOCUS_CONTROLLER";
    public static final long THUMBNAIL_CLICK_THROTTLE_DURATION = 2000;
    /**
     * The thumb fragment is added under one of these two tags; restoreThumbFragment checks them in
     * this order, so the grid wins if both exist.
     */
    protected static final String GRID_FRAGMENT_TAG = "GRID_FRAGMENT";
    protected static final String LIST_FRAGMENT_TAG = "LIST_FRAGMENT";
    private static final String IS_LOADING = "isLoading";
    /**
     * Saved category ID; after recreation, reloadCategory uses it to pick the same category out of
     * the cached list.
     */
    private static final String CATEGORY_ID_2 = "CategoryId";
    private static final String TAG = "FOCUS";
    /**
     * Time at which the state was saved; on restore it is compared with the next half-hour
     * boundary to decide whether a refresh is due.
     */
    private static final String LAST_OPEN_TIME = "LastOpenTime";
    private static final String OPTIONS_FRAGMENT_TAG = "OPTIONS_FRAGMENT_TAG";
    private static final String FILTER_FRAGMENT_TAG = "FILTER_FRAGMENT_TAG";
    /**
     * This flag and EMPTY_MESSAGE are saved together and are only honoured when both are present
     * and the flag is true.
     */
    private static final String MESSAGE_SHOWING = "MessageShowing";
    private static final String EMPTY_MESSAGE = "EmptyMessage";
    /**
     * Resolved lazily by getController; read it through that method so the category stays in sync.
     */
    protected BaseFocusControllerFragment mControllerFragment;
    protected TitleBarFragment mTitleBarFragment;
    protected TitleBarFragment.OptionsMenu mOptionsMenu;
    /**
     * Recorded from the list view's top on each scroll event and saved, but onGridViewCreated
     * restores the position with an offset of 0.
     */
    protected int mScrollOffset;
    /**
     * Last scroll state; onMoreTitlesLoaded only ends paging when this is SCROLL_STATE_IDLE.
     */
    protected int mScrollState;
    protected IThumbGridFragment mThumbGridFragment;
    /**
     * First visible item index; it is saved, restored and passed to the new thumb fragment so the
     * list reopens at the same place.
     */
    protected int mScrollPosition = 0;
    private EventBus.ChannelSubscriber<Void> mDashboardOpenedSubscriber;
    private EventBus.ChannelSubscriber<Void> mDashboardClosedSubscriber;
    private EventBus.ChannelSubscriber<String> mMediaServerChangedSubscriber;
    /**
     * Null until getThumbnailSize first reads it from FocusWorker; after that the cached value is
     * reused.
     */
    private Integer mThumbnailSize;
    private FilterFocusFragment mFilter;
    private String mEmptyMessage;
    private boolean mMessageShowing = false;
    /**
     * Set and cleared by the dashboard bus subscribers; while it is true, back only closes the
     * dashboard.
     */
    private boolean mDashboardIsOpen = false;
    /**
     * One-shot action run after the next back press, then cleared; setupFilterByDateTitleBar uses
     * it to re-show title bar icons.
     */
    private IListener<Void> mOnNextBackPressedListener;
    /**
     * Back stack entry name for the filter overlay; the back stack listener compares the bottom
     * entry's name with it.
     */
    private String FILTER_OVERLAY = "FILTER-OVERLAY";
    private FilterBackstackChangeListener mFilterBackStackChangeListener = new FilterBackstackChangeListener();
    /**
     * True while a thumb fragment is being set up; onScroll ignores events while it is set so
     * setup scrolling does not overwrite the saved position.
     */
    private boolean mIsSettingUpThumbFragment = false;
    private SimpleTvMenu mMenu;
    private RefreshService.ServiceConnection mRefreshServiceConnection;
    /**
     * Kept so the asynchronous reloadCategory callback can apply the creation bundle that onCreate
     * received.
     */
    private Bundle mSavedInstanceState;
    /**
     * The category parked while a date-filtered one is shown; non-null means back or pause will
     * swap it back in.
     */
    private Category mCachedStoreData;
    /**
     * Tag of the thumb fragment currently in use, which is also the fragment a newly chosen one
     * will replace.
     */
    protected String mActiveThumbFragmentTag = GRID_FRAGMENT_TAG;

    /**
     * The bundle must be non-null. The method is true only when both keys exist and the saved flag
     * is true, so an old bundle without the text key never shows a message.
     */
    private boolean showMessageOnStartup(Bundle savedInstanceState) {
        return savedInstanceState.containsKey(MESSAGE_SHOWING)
                && savedInstanceState.containsKey(EMPTY_MESSAGE)
                && savedInstanceState.getBoolean(MESSAGE_SHOWING);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Getting intent data");
        super.onCreate(savedInstanceState);

        Log.d(TAG, "Setting the layout");
        setContentView(R.layout.activity_focus);

        // When a category with groups is already present, setup runs now; otherwise the bundle is
        // kept and setup waits until reloadCategory has loaded a category.
        if (mStoredData != null && mStoredData.Groups != null) {
            onCreateSetup(savedInstanceState);
        } else {
            mSavedInstanceState = savedInstanceState;
            reloadCategory(savedInstanceState);
        }
    }

    /**
     * Called from onCreate, from onNewIntent with a null bundle, and from the reloadCategory
     * callback, so each step must tolerate running more than once.
     */
    private void onCreateSetup(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ScrollPosition")) {
                mScrollPosition = savedInstanceState.getInt("ScrollPosition");
                Log.d(TAG, "Restoring scroll position: " + mScrollPosition);
            }
            if (savedInstanceState.containsKey("ScrollOffset")) {
                mScrollOffset = savedInstanceState.getInt("ScrollOffset");
                Log.d(TAG, "Restoring scroll offset: " + mScrollOffset);
            }
            // A saved message is only stored here; onResumeSetup displays it later, and only if
            // there are still no groups.
            if (showMessageOnStartup(savedInstanceState)) {
                mEmptyMessage = savedInstanceState.getString(EMPTY_MESSAGE);
                Log.d(TAG, "empty message: " + mEmptyMessage);
            } else {
                hideNoGroupsFoundMessage();
            }
            // The default passed to getLong is never used, because the key is checked first. The
            // restored time is then tested against the half-hour boundary.
            if (savedInstanceState.containsKey(LAST_OPEN_TIME)) {
                Calendar lastOpened = Calendar.getInstance();
                lastOpened.setTimeInMillis(savedInstanceState.getLong(LAST_OPEN_TIME, new Date().getTime()));
                ensureDataIsCurrent(lastOpened);
            }
        }
        // The menu is built once; later setups, for example from onNewIntent, only point it at the
        // new category.
        if (mMenu == null) {
            mMenu = SimpleTvMenuFactory.createMenu(
                    Focus.this,
                    mStoredData == null ? null : mStoredData.ID
            );
        } else {
            SimpleTvMenuFactory.setMenuCategory(mMenu, mStoredData.ID);
        }
        setupTitleBarFragment();
        setupDashboardSubscribers();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent's "STORED_DATA" category replaces the current one, and setup is rerun
        // without a bundle, so scroll and message restoration are skipped.
        mStoredData = (Category) intent.getSerializableExtra("STORED_DATA");
        onCreateSetup(null);
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When data is still loading, onResumeSetup is instead run by reloadCategory's callback.
        if (mStoredData != null) { //this hasn't been set yet if we're waiting for the data to load in from another activity
            onResumeSetup();
        }
    }

    private void onResumeSetup() {
        // The service is bound on every resume and unbound in onPause. The same connection object
        // is reused, and its progress callbacks trigger onHalfHourPassed.
        bindService(new Intent(this, RefreshService.class), getRefreshServiceConnection(), Context.BIND_AUTO_CREATE);
        if (mTitleBarFragment == null) {
            setupTitleBarFragment();
        }
        if (mOptionsMenu == null) {
            mOptionsMenu = createOptionsMenu();
        }
        // Options menu state is restored on each resume, whether the menu was just created or
        // already existed.
        mOptionsMenu.restore();

        // A filter overlay that survived recreation needs its animator and back stack listener
        // attached again, the grid faded, and the title bar switched to filter mode.
        FilterFocusFragment filter = getExistingFilterFragment();
        if (filter != null) {
            setupFilterFragment(filter);
            createTitleBarAnimator().fadeGrid();
            setupFilterByDateTitleBar();
        }
        restoreThumbFragment();
        // Passing the saved text means a restored custom message reappears; when groups exist the
        // message is hidden instead.
        showNoGroupsFoundMessage(mEmptyMessage);
    }

    /**
     * Reuses an existing grid or list fragment if the fragment manager still holds one. Only when
     * no thumb fragment is set afterwards does it create the active type, which is the grid by
     * default.
     */
    protected void restoreThumbFragment() {
        FragmentManager manager = this.getSupportFragmentManager();
        List<String> thumbGridFragments = Arrays.asList(GRID_FRAGMENT_TAG, LIST_FRAGMENT_TAG);
        for (String tag : thumbGridFragments) {
            Object existingFragment = manager.findFragmentByTag(tag);
            // setupSelectedThumbFragment returns true for both known tags, so the loop stops at
            // the first tag whose fragment exists.
            if (existingFragment != null && setupSelectedThumbFragment(tag)) {
                break;
            }
        }
        if (mThumbGridFragment == null) {
            setupSelectedThumbFragment(mActiveThumbFragmentTag);
        }
    }

    /**
     * Returns false only for a tag that is neither the grid tag nor the list tag, in which case
     * nothing is set up.
     */
    protected boolean setupSelectedThumbFragment(String tag) {
        boolean found = true;
        if (tag.equals(GRID_FRAGMENT_TAG)) {
            setupThumbGridFragment();
        } else if (tag.equals(LIST_FRAGMENT_TAG)) {
            setupThumbListFragment();
        } else {
            found = false;
        }
        return found;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Date-filtered data is dropped on pause by putting the original category back, so the
        // next resume shows the original.
        if (mCachedStoreData != null) {
            restoreCachedStoreData();
        }
        if (mRefreshServiceConnection != null) {
            mRefreshServiceConnection.unbind(this);
        }
        // setupFilterFragment registers this listener again if the overlay is still there on
        // resume.
        getSupportFragmentManager().removeOnBackStackChangedListener(mFilterBackStackChangeListener);
    }

    @Override
    public void onBackPressed() {
        // Only one branch runs. An open dashboard is closed without leaving. Otherwise parked data
        // is restored, and the filter overlay is popped only if it is visible. Otherwise default
        // back handling runs.
        if (mDashboardIsOpen) {
            mTitleBarFragment.closeDashboard();
        } else if (mCachedStoreData != null) {
            hideNoGroupsFoundMessage();
            restoreCachedStoreData();
            if (mFilter != null && mFilter.isVisible()) {
                super.onBackPressed();
            }

        } else {
            super.onBackPressed();
        }
        // Runs after any of the branches, but only while the activity is active; it fires once and
        // is then cleared.
        if (mOnNextBackPressedListener != null && isActive()) {
            mOnNextBackPressedListener.onComplete(null);
            mOnNextBackPressedListener = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "Saving scroll position");
        outState.putInt("ScrollPosition", mScrollPosition);
        outState.putInt("ScrollOffset", mScrollOffset);
        outState.putBoolean(MESSAGE_SHOWING, mMessageShowing);
        outState.putString(EMPTY_MESSAGE, mEmptyMessage);
        if (mControllerFragment != null) {
            // Only saved when the controller already exists, so saving does not create a
            // controller fragment.
            outState.putBoolean(IS_LOADING, getController().isLoadingTitles());
        }
        // The save time is stored so that a restore after a half-hour boundary triggers
        // onHalfHourPassed.
        outState.putLong(LAST_OPEN_TIME, new Date().getTime());

        if (mStoredData != null) {
            outState.putString(CATEGORY_ID_2, mStoredData.ID);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!getIsSettingUpThumbFragment()) { // ignore events while the grid fragment is being setup
            mScrollPosition = firstVisibleItem;
            mScrollOffset = view.getTop();
            // When the adapter is behind the stored groups, it is refilled and the paging and
            // spinner checks are skipped for this event.
            if (!notifyGridAdapter(view, totalItemCount)) {
                // Remaining items below the viewport: for example, 50 total with 30 first and 12
                // visible leaves 8, so more are requested if the fragment's threshold is 8 or
                // higher.
                if (totalItemCount - (firstVisibleItem + visibleItemCount) <= mThumbGridFragment.getRemainingThumbnailCountThreshold()) {
                    onRemainingThumbnailThresholdPassed();
                }
                // The spinner is requested only when the last item is on screen, and
                // showGridSpinner also requires a load in progress.
                showGridSpinner(R.id.spinner, firstVisibleItem + visibleItemCount >= totalItemCount);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child activity can report a group whose state changed. The fragment updates its own
        // copy; with no fragment, the group in the stored model is updated directly.
        if (data != null && data.getExtras() != null && data.getExtras().containsKey("CLOSED_GROUP_ID")) {
            String groupId = data.getStringExtra("CLOSED_GROUP_ID");
            GroupState newState = (GroupState) data.getSerializableExtra("NEW_GROUP_STATE");
            if (groupId != null && mThumbGridFragment != null) {
                mThumbGridFragment.onGroupStateChanged(groupId, newState);
            } else if (mStoredData != null && mStoredData.Groups != null) {
                Group changedGroup = mStoredData.Groups.getById(groupId);
                if (changedGroup != null) {
                    changedGroup.setState(newState);
                }
            }
        }
    }

    /**
     * Looks up the controller by tag first, for example after recreation, and only creates and
     * adds one when none exists. Existing controllers get the current category on every call, and
     * new ones receive it through the constructor.
     */
    protected BaseFocusControllerFragment getController() {
        if (mControllerFragment == null) {
            FragmentManager manager = getSupportFragmentManager();
            mControllerFragment = (BaseFocusControllerFragment) manager.findFragmentByTag(CONTROLLER_TAG);
            if (mControllerFragment == null) {
                mControllerFragment = createControllerFragment();
                manager.beginTransaction().add(mControllerFragment, CONTROLLER_TAG).commit();
                // Runs the add immediately so that the returned controller is attached before
                // callers use it.
                manager.executePendingTransactions();
            } else {
                mControllerFragment.setCategory(mStoredData);
            }
        } else {
            mControllerFragment.setCategory(mStoredData);
        }

        return mControllerFragment;
    }

    /**
     * Subclasses can override this to supply a different controller; the default takes the current
     * category.
     */
    protected BaseFocusControllerFragment createControllerFragment() {
        return new FocusControllerFragment(mStoredData);
    }

    /**
     * Each subscriber is registered only while its field is null, so running onCreateSetup again
     * does not subscribe twice.
     */
    private void setupDashboardSubscribers() {
        if (mMediaServerChangedSubscriber == null) {
            mMediaServerChangedSubscriber = new EventBus.ChannelSubscriber<String>() {
                @Override
                public void receive(String mediaServerId) {
                    Focus.this.onMediaServerChanged(mediaServerId);
                }
            };
            mEventBus.addStringSubscriber(BUS.MEDIA_SERVER_CHANGED.code(), mMediaServerChangedSubscriber);
        }

        if (mDashboardOpenedSubscriber == null) {
            mDashboardOpenedSubscriber = new EventBus.ChannelSubscriber<Void>() {
                @Override
                public void receive(Void data) {
                    Focus.this.mDashboardIsOpen = true;
                }
            };
            mEventBus.addVoidSubscriber(BUS.MEDIA_SERVER_DASHBOARD_OPENED.code(), mDashboardOpenedSubscriber);
        }
        if (mDashboardClosedSubscriber == null) {
            mDashboardClosedSubscriber = new EventBus.ChannelSubscriber<Void>() {
                @Override
                public void receive(Void data) {
                    Focus.this.mDashboardIsOpen = false;
                }
            };
            mEventBus.addVoidSubscriber(BUS.MEDIA_SERVER_DASHBOARD_CLOSED.code(), mDashboardClosedSubscriber);
        }
    }

    public void onBackIconClicked() {
        onBackPressed();
    }

    /**
     * Callers check that mCachedStoreData is non-null first. The parked category becomes current
     * again, the cache is cleared, and the thumb fragment, the controller and the normal title bar
     * are all reset to it.
     */
    protected void restoreCachedStoreData() {
        mStoredData = mCachedStoreData;
        mCachedStoreData = null;
        mThumbGridFragment.setThumbData(mStoredData.Groups);
        getController().setCategory(mStoredData);
        setupTitleBarFragment();
    }

    /**
     * Rounds the last-open time up to the next half hour and refreshes if that boundary has
     * already passed. For example, 10:42 becomes 11:00, so a restore at 11:05 refreshes, and 10:12
     * becomes 10:30. Hour 23 plus one rolls into the next day because Calendar is lenient by
     * default.
     */
    private void ensureDataIsCurrent(Calendar lastOpened) {
        Calendar now = Calendar.getInstance();
        if (lastOpened.get(Calendar.MINUTE) > 30) {
            lastOpened.set(Calendar.MINUTE, 0);
            lastOpened.set(Calendar.HOUR_OF_DAY, lastOpened.get(Calendar.HOUR_OF_DAY) + 1);
        } else {
            lastOpened.set(Calendar.MINUTE, 30);
        }

        if (lastOpened.before(now)) {
            onHalfHourPassed();
        }
    }

    /**
     * Created once and reused across resumes, so onPause unbinds the same connection that was
     * bound.
     */
    private RefreshService.ServiceConnection getRefreshServiceConnection() {
        if (mRefreshServiceConnection == null) {
            mRefreshServiceConnection = new FocusViewRefreshService();
        }
        return mRefreshServiceConnection;
    }

    /**
     * Falls back to the cached top-shows category, or uses the cached category whose ID matches
     * the saved one; if several match, the last wins. When the data arrives, both setup phases run
     * with the bundle kept by onCreate.
     */
    private void reloadCategory(Bundle savedInstanceState) {
        List<Category> cachedCategories = CategoryWorker.getCachedCategories();
        Category fallbackCategory = CategoryWorker.getTopShowsCategory(cachedCategories);
        if (savedInstanceState != null && savedInstanceState.containsKey(CATEGORY_ID_2)) {
            for (Category category : cachedCategories) {
                if (category.ID != null && category.ID.equals(savedInstanceState.getString(CATEGORY_ID_2))) {
                    fallbackCategory = category;
                }
            }
        }
        FocusActivityStarter.getData(this, fallbackCategory, true)
                .done(new DoneCallback<Category>() {
                    @Override
                    public void onDone(Category result) {
                        mStoredData = result;
                        onCreateSetup(mSavedInstanceState);
                        onResumeSetup();
                    }
                });
    }

    /**
     * Does nothing here; subclasses override it to refetch their in-record groups when
     * onHalfHourPassed fires.
     */
    protected void fetchUpdatedInRecordGroupsList() {
    }

    /**
     * Called after a half-hour boundary when state is restored, and on each refresh service
     * progress callback.
     */
    protected void onHalfHourPassed() {
        fetchUpdatedInRecordGroupsList();
    }

    /**
     * The message is shown only when there are no stored groups, using the default no-groups text
     * when the message is null; otherwise it is hidden.
     */
    private void showNoGroupsFoundMessage(String message) {
        if (mStoredData == null || mStoredData.Groups == null || mStoredData.Groups.size() <= 0) {
            if (message == null) {
                message = getString(R.string.no_groups_message);
            }
            showNoGroupsFoundMessageWith(message);
        } else {
            hideNoGroupsFoundMessage();
        }
    }

    /**
     * Resets paging and shows an empty loading state, then fetches the groups and the category
     * list in parallel. The results are applied only if the fetched server is still the current
     * one, so a later switch discards stale data.
     */
    protected Promise<MultipleResults, OneReject, MasterProgress> onMediaServerChanged(final String mediaServerId) {
        Log.d(TAG, "Media server changed to: " + mediaServerId);

        mStoredData.filter.resetPaging();

        mTitleBarFragment.addChromeCastIcon();
        onTitlesLoaded(new GroupList(), getString(R.string.loading));
        SimpleTv.getCastManager(this).disconnect();

        DeferredManager manager = new DefaultDeferredManager();
        return manager.when(fetchAndResetGroups(), new CategoryWorker(this).getCategories(false))
                .then(new DoneCallback<MultipleResults>() {
                    @Override
                    public void onDone(MultipleResults result) {
                        // Result 0 is the groups and result 1 is the categories, matching the
                        // order passed to when().
                        if (mediaServerId.equals(SystemWorker.getCurrentMediaServerId())) {
                            if (result.get(0) != null && result.get(0).getResult() != null && mediaServerId.equals(SystemWorker.getCurrentMediaServerId())) {
                                onTitlesLoaded((GroupList) result.get(0).getResult());
                            }
                            if (result.get(1) != null && result.get(1).getResult() != null) {
                                List<Category> categories = (List<Category>) result.get(1).getResult();
                                CategoryWorker.setContentCategories(categories);
                                mMenu.setCategories(categories);
                            }
                        }
                    }
                });
    }

    /**
     * Icon 1 opens the menu, the edit icon opens the filter, icon 4 opens options, and the title
     * area opens the filter only while the edit icon is visible. Rerunning it leaves filter mode,
     * because it sets icon 1 back to the menu.
     */
    protected void setupTitleBarFragment() {
        mTitleBarFragment = (TitleBarFragment) getFragment(R.id.genre_title_fragment);
        if (mTitleBarFragment != null) {
            if (mOptionsMenu == null) {
                mOptionsMenu = createOptionsMenu();
            }
            mTitleBarFragment.showIcon(R.id.edit_icon)
                    .customizeIcon(R.id.title_bar_icon_1, R.drawable.ic_menu, new DisableableClickListener() {
                        @Override
                        public void onComplete(View result) {
                            onMenuClicked();
                        }
                    })
                    .customizeIcon(R.id.genre_title_inside_wrapper, new DisableableClickListener() {
                        @Override
                        public void onComplete(View result) {
                            View editIcon = findViewById(R.id.edit_icon);
                            if (editIcon != null && editIcon.getVisibility() == View.VISIBLE) {
                                onFilterClicked();
                            }
                        }
                    })
                    .customizeIcon(R.id.edit_icon, new DisableableClickListener() {
                        @Override
                        public void onComplete(View result) {
                            onFilterClicked();
                        }
                    })
                    .customizeIcon(R.id.title_bar_icon_4, R.drawable.icon_options, mOptionsMenu.onOptionsClickedListener);
            if (mStoredData != null) {
                mTitleBarFragment.setTitle(mStoredData.filter);
            }
        }
    }


    /**
     * The setup callback receives the options fragment. It preselects the list type matching the
     * current fragment's class, falling back to grid, and wires the grid and list choices to swap
     * the thumb fragment.
     */
    protected TitleBarFragment.OptionsMenu createOptionsMenu() {
        TitleBarFragment.OptionsMenu menu = new TitleBarFragment.OptionsMenu(mTitleBarFragment);
        menu.setup(new IListener<OptionsFragment>() {
            @Override
            public void onComplete(OptionsFragment options) {

                if (mThumbGridFragment != null) {
                    boolean listViewSelected = (mThumbGridFragment instanceof GroupListFragment)
                            || (mThumbGridFragment instanceof SegmentListFragment);
                    if (listViewSelected) {
                        options.setSelectedListType(OptionsFragment.LIST_TYPE.LIST);
                    } else if (mThumbGridFragment instanceof EPGFragment) {
                        options.setSelectedListType(OptionsFragment.LIST_TYPE.EPG);
                    } else {
                        options.setSelectedListType(OptionsFragment.LIST_TYPE.GRID);
                    }
                }

                options.setOnGridOptionSelectedListener(
                        new IListener<Void>() {
                            @Override
                            public void onComplete(Void result) {
                                setupThumbGridFragment();
                            }
                        }

                );

                options.setOnListOptionSelectedListener(
                        new IListener<Void>() {
                            @Override
                            public void onComplete(Void result) {
                                setupThumbListFragment();
                            }
                        }
                );
            }
        });
        return menu;
    }

    /**
     * Swaps to the grid fragment, replacing whichever fragment is currently active.
     */
    protected void setupThumbGridFragment() {
        setupThumbFragment(GRID_FRAGMENT_TAG, new IThumbFragmentCreator<IThumbGridFragment>() {
            @Override
            public IThumbGridFragment createThumbFragment(IListener<Void> listener) {
                return new ThumbGridFragment(listener);
            }
        }, mActiveThumbFragmentTag);
    }

    /**
     * Swaps to the list fragment, replacing whichever fragment is currently active.
     */
    protected void setupThumbListFragment() {
        setupThumbFragment(LIST_FRAGMENT_TAG, new IThumbFragmentCreator<IThumbGridFragment>() {
            @Override
            public IThumbGridFragment createThumbFragment(IListener<Void> listener) {
                return new GroupListFragment(listener);
            }
        }, mActiveThumbFragmentTag);
    }

    /**
     * If no fragment has the tag, a new one is created, added and swapped for the old one in a
     * single transaction, and onGridViewCreated runs when its creation callback fires. An existing
     * fragment is reused and filled immediately. Choosing the active type again finds the existing
     * fragment, so no transaction runs.
     */
    protected IThumbGridFragment setupThumbFragment(String fragmentTag, IThumbFragmentCreator<IThumbGridFragment> creator, String fragmentToReplaceTag) {
        // Set before any scroll events can arrive, so onScroll ignores them until setup completes.
        setIsSettingUpThumbFragment(true);
        // The view cache is rebuilt because the views it holds belong to the fragment being
        // replaced.
        mViewCache = new ViewCache(this);
        setupStoredDataForGrid();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment == null) {
            mThumbGridFragment = creator.createThumbFragment(new IListener<Void>() {
                @Override
                public void onComplete(Void result) {
                    onGridViewCreated();
                    setIsSettingUpThumbFragment(false);
                }
            });

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.body_touch_interceptor, (Fragment) mThumbGridFragment, fragmentTag);

            Fragment listFragment = getSupportFragmentManager().findFragmentByTag(fragmentToReplaceTag);
            if (listFragment != null) {
                transaction.remove(listFragment);
            }
            transaction.commit();

        } else {
            mThumbGridFragment = (IThumbGridFragment) fragment;
            onGridViewCreated();
            setIsSettingUpThumbFragment(false);
        }

        // Recorded last, so the next swap removes this fragment.
        mActiveThumbFragmentTag = fragmentTag;

        return mThumbGridFragment;
    }

    /**
     * Guarantees a non-null category with a filter before a fragment is filled. A missing category
     * becomes an empty one that is also handed to the controller, and the next page size is reset
     * to null.
     */
    protected void setupStoredDataForGrid() {
        if (mStoredData == null) {
            Log.d(TAG, "Intent data was null. Populating Focus with empty category");
            mStoredData = new Category();
            if (getController() != null) {
                getController().setCategory(mStoredData);
            }
        }
        if (mStoredData.filter == null) {
            mStoredData.filter = new GroupFilter(mStoredData.ID, mStoredData.Name);
        }
        mStoredData.filter.setPageSizeForNextPage(null);

    }

    protected boolean getIsSettingUpThumbFragment() {
        return mIsSettingUpThumbFragment;
    }

    protected void setIsSettingUpThumbFragment(boolean mIsSettingUpThumbFragment) {
        this.mIsSettingUpThumbFragment = mIsSettingUpThumbFragment;
    }

    /**
     * Builds thumbnails from the stored groups in the background, then fills the fragment, scrolls
     * to the saved position and only then registers for scroll events, so filling the fragment is
     * not mistaken for user scrolling.
     */
    public void onGridViewCreated() {
        new ThumbnailCreator() {
            @Override
            public void onComplete(List<Thumbnail> thumbnails) {
                mViewCache = new ViewCache(Focus.this);

                mThumbGridFragment.setThumbData(thumbnails)
                        .customizeView()
                        .setScrollPosition(mScrollPosition, 0)
                        .registerGridOnScrollListener(Focus.this);

                setIsSettingUpThumbFragment(false);
            }
        }.createThumbnails(mStoredData.Groups);
    }

    /**
     * FocusWorker is read once; later calls return the cached value.
     */
    private int getThumbnailSize() {
        if (mThumbnailSize == null) {
            mThumbnailSize = FocusWorker.getThumbnailSize();
        }
        return mThumbnailSize;
    }

    /**
     * Runs on the AsyncTask background thread. Null or empty input gives an empty list; otherwise
     * each thumbnail copied from the groups is updated with the group at the same index, using the
     * current media server.
     */
    protected List<Thumbnail> getThumbnailListFromGroupList(List<Group> groups) {
        List<Thumbnail> titleList = new ArrayList<>();
        if (groups == null || groups.size() == 0) {
            return titleList;
        }

        Helpers.castAndCopyList(groups, titleList);

        int width = getThumbnailSize();
        for (int i = 0; i < groups.size(); i++) {
            Group group = groups.get(i);
            updateThumbnailDisplayProperties(
                    titleList.get(i),
                    group,
                    SystemWorker.getCurrentMediaServerId(),
                    width
            );
        }
        return titleList;
    }

    /**
     * The New and InRecord flags depend on the group's state for the given media server, so they
     * change when the server switches.
     */
    protected void updateThumbnailDisplayProperties(Thumbnail thumbnail, Group spawningGroup, String currentMediaServerId, int thumbnailSize) {
        thumbnail.IsNew = spawningGroup.getState(currentMediaServerId).HasFirstRun;
        thumbnail.IsInRecord = spawningGroup.isInRecord(currentMediaServerId);
        thumbnail.IsAMovie = Constants.CATEGORY_ID.MOVIES.equals(spawningGroup.CategoryId);
        thumbnail.Image = spawningGroup.getBestFitImage(thumbnailSize);
        thumbnail.SourceIds = spawningGroup.SourceIds;
    }

    /**
     * A null filter is returned as null. Otherwise the filter is kept, given an animator, and the
     * back stack listener is registered so that leaving the overlay restores the title bar.
     */
    protected FilterFocusFragment setupFilterFragment(FilterFocusFragment filter) {
        if (filter == null) {
            filter = null;
        } else {
            mFilter = filter;
            filter.setDashboardAnimator(createTitleBarAnimator());

            getSupportFragmentManager().addOnBackStackChangedListener(mFilterBackStackChangeListener);
        }
        return filter;
    }

    private DashboardAnimator createTitleBarAnimator() {
        return new DashboardAnimator(mTitleBarFragment, (TouchInterceptorLayout) findViewById(R.id.body_touch_interceptor), mEventBus);
    }

    /**
     * Returns the filter overlay still held by the fragment manager, or null when there is none.
     */
    private FilterFocusFragment getExistingFilterFragment() {
        Object fragment = getSupportFragmentManager().findFragmentByTag(FILTER_FRAGMENT_TAG);
        if (fragment != null) {
            fragment = (FilterFocusFragment) fragment;
        } else {
            fragment = null;
        }
        return (FilterFocusFragment) fragment;
    }

    /**
     * The overlay covers the whole content view and goes onto the back stack under FILTER_OVERLAY,
     * so back pops it and the listener can recognise it. The commit runs asynchronously.
     */
    private FilterFocusFragment createFilterFragment() {
        FilterFocusFragment fragment = new FilterFocusFragment(mStoredData);
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, FILTER_FRAGMENT_TAG)
                .addToBackStack(FILTER_OVERLAY)
                .commit();
        return fragment;
    }

    private void setupFilterByDateTitleBar() {
        // Icon visibility is captured before the icons are hidden, so the back action re-shows
        // only the icons that were visible.
        final boolean iconThreeShowing = mTitleBarFragment.iconIsVisible(R.id.title_bar_icon_3);
        final boolean iconFourShowing = mTitleBarFragment.iconIsVisible(R.id.title_bar_icon_4);
        mOnNextBackPressedListener = new IListener<Void>() {
            @Override
            public void onComplete(Void result) {
                if (iconThreeShowing) {
                    mTitleBarFragment.showIcon(R.id.title_bar_icon_3);
                }
                if (iconFourShowing) {
                    mTitleBarFragment.showIcon(R.id.title_bar_icon_4);
                }
            }
        };
        // Switches the title bar to filter mode with a back arrow. Hiding the edit icon also makes
        // title-area clicks do nothing.
        mTitleBarFragment.setTitle(Helpers.getStringValue(R.string.filter_by_date))
                .customizeIcon(R.id.title_bar_icon_1, R.drawable.ic_back, new DisableableClickListener() {
                    @Override
                    public void onComplete(View result) {
                        onBackIconClicked();
                    }
                })
                .hideIcon(R.id.title_bar_icon_4)
                .hideIcon(R.id.title_bar_icon_3)
                .hideIcon(R.id.edit_icon);
    }

    /**
     * Toggle the menu
     */
    public void onMenuClicked() {
        Log.d(TAG, "menu clicked");
        if (mMenu != null) {
            // Exceptions from the menu are printed and not rethrown, so a failing toggle leaves
            // the screen as it was.
            try {
                if (mMenu.isMenuShowing()) {
                    mMenu.showContent();
                } else {
                    mMenu.showMenu();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void onFilterClicked() {
        Log.d(TAG, "filter clicked");
        // A new overlay is created and added on every click.
        FilterFocusFragment filter = createFilterFragment();
        setupFilterFragment(filter).show();
    }

    /**
     * Uses the default no-groups text for the empty case.
     */
    public void onTitlesLoaded(GroupList groups) {
        onTitlesLoaded(groups, getString(R.string.no_groups_message));
    }

    public void onTitlesLoaded(GroupList groups, String message) {
        onTitlesLoaded(groups, message, null);
    }

    /**
     * The media server is captured before the background build; if it has changed by the time
     * thumbnails are ready, they are dropped. The title update and onCompleteRunnable run in both
     * the empty and non-empty paths; an empty list clears the grid and shows the message
     * synchronously.
     */
    public void onTitlesLoaded(GroupList groups, String message, final Runnable onCompleteRunnable) {
        final String mediaServerId = SystemWorker.getCurrentMediaServerId();
        if (groups.size() > 0) {
            new ThumbnailCreator() {
                @Override
                public void onComplete(List<Thumbnail> thumbnails) {
                    hideNoGroupsFoundMessage();
                    //if the user has already switched the media server we don't need to show results
                    if (mediaServerId.equals(SystemWorker.getCurrentMediaServerId())) {
                        setThumbnails(thumbnails);
                    }
                    updateTitleBarTitle();
                    if (onCompleteRunnable != null) {
                        onCompleteRunnable.run();
                    }

                }
            }.createThumbnails(groups);
        } else {
            showNoGroupsFoundMessageWith(message);
            setThumbnails(new ArrayList<Thumbnail>());
            updateTitleBarTitle();
            if (onCompleteRunnable != null) {
                onCompleteRunnable.run();
            }
        }
    }

    /**
     * Takes the title from the current filter, which reflects whatever category or date range is
     * active.
     */
    protected void updateTitleBarTitle() {
        mTitleBarFragment.setTitle(mStoredData.filter);
    }

    private void setThumbnails(List<Thumbnail> thumbs) {
        mThumbGridFragment.setThumbData(thumbs);
    }

    /**
     * The text and flag are recorded even if the view is absent, so onSaveInstanceState can still
     * persist them.
     */
    public void showNoGroupsFoundMessageWith(String customMessage) {
        mEmptyMessage = customMessage;
        mMessageShowing = true;
        Log.d(TAG, "showing no groups found message (" + customMessage + ")");
        TextView message = (TextView) findViewById(R.id.no_groups_message);
        if (message != null) {
            message.setVisibility(View.VISIBLE);
            message.setText(customMessage);
        }
    }

    protected void hideNoGroupsFoundMessage() {

        mMessageShowing = false;
        Log.d(TAG, "hiding no groups found message");
        findViewById(R.id.no_groups_message).setVisibility(View.GONE);
    }

    public void onMoreTitlesLoaded(GroupList groups) {
        onMoreTitlesLoaded(groups, null);
    }

    /**
     * A page shorter than the page size marks the end of data, but only when scrolling is idle.
     * For example, with a page size of 20 and 7 returned, the filter is invalidated and no further
     * pages are requested. The spinner is hidden in every case.
     */
    public void onMoreTitlesLoaded(GroupList groups, final Runnable onComplete) {
        if (groups.size() < mStoredData.filter.getPageSize()) {
            if (mScrollState == SCROLL_STATE_IDLE) {
                //there aren't anymore to load, don't request again.
                mStoredData.filter.invalidate();
            }
        }
        if (groups.size() > 0) {
            new ThumbnailCreator() {
                @Override
                public void onComplete(List<Thumbnail> thumbnails) {
                    mThumbGridFragment.appendThumbData(thumbnails);

                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            }.createThumbnails(groups);
        }
        mViewCache.getView(R.id.spinner).setVisibility(View.GONE);
    }

    public void loadNewHalfHourSegment(Date date) {
        // Only the first parked category is kept, so repeated date picks still restore the
        // category that was shown before filtering.
        if (mCachedStoreData == null) {
            cacheCurrentStoredData();
        }
        // The fresh category has the same ID and name but empty groups and a new filter, so the
        // date range does not change the parked category.
        mStoredData = createFreshStoreData();
        getController().setCategory(mStoredData);
        mStoredData.filter.setTRange(date, 1);
        mStoredData.filter.resetPaging();
        // An empty loading state is shown before the fetch; the fetched groups then replace it
        // through onTitlesLoaded.
        onTitlesLoaded(new GroupList(), getString(R.string.loading));
        fetchAndResetGroups().done(new DoneCallback<GroupList>() {
            @Override
            public void onDone(GroupList result) {
                onTitlesLoaded(result);
            }
        });
    }

    private Category createFreshStoreData() {
        Category category = new Category(mStoredData.ID, mStoredData.Name, 0);
        category.Groups = new GroupList();
        category.filter = new GroupFilter(mStoredData.ID, mStoredData.Name);
        return category;
    }

    private void cacheCurrentStoredData() {
        mCachedStoreData = mStoredData;
    }

    /**
     * Skips when data is missing, a load is already running, or the filter is invalid. When every
     * group is loaded, for example 100 of 100, the filter is invalidated to stop further checks;
     * otherwise, for example at 40 of 100, the next page is fetched and appended.
     */
    public void onRemainingThumbnailThresholdPassed() {
        if (mStoredData != null
                && mStoredData.filter != null
                && mStoredData.Groups != null
                && !getController().isLoadingTitles()
                && mStoredData.filter.isValid()) {
            if (mStoredData.Groups.size() >= mStoredData.Groups.getTotalCount()) {
                mStoredData.filter.invalidate();
            } else {
                Log.d(TAG, "Loading more titles");
                Log.d(TAG, "Loading more titles");
                mStoredData.filter.incrementPageSet();
                fetchMoreGroups(new IListener<GroupList>() {
                    @Override
                    public void onComplete(GroupList result) {
                        onMoreTitlesLoaded(result);
                    }
                });
            }
        }
    }

    protected void fetchMoreGroups(IListener<GroupList> onComplete) {
        // The controller receives this activity along with the listener that gets the new page.
        getController().fetchMoreGroups(onComplete, this);
    }

    /**
     * Turns the controller's callback into a jdeferred Promise so it can be combined with other
     * promises in when(). An empty loading state is shown first, and the promise is resolved with
     * the reset group list.
     */
    protected Promise<GroupList, Void, Void> fetchAndResetGroups() {
        final DeferredObject<GroupList, Void, Void> deferredObject = new DeferredObject<>();
        onTitlesLoaded(new GroupList(), Helpers.getStringValue(R.string.loading));
        getController().fetchAndResetGroups(new IListener<GroupList>() {
            @Override
            public void onComplete(GroupList result) {
                deferredObject.resolve(result);
            }
        }, this);

        return deferredObject.promise();
    }

    protected void showGridSpinner(int spinnerId, boolean shouldShow) {
        View spinner = mViewCache.getView(spinnerId);
        if (spinner != null) {
            // Visible only when asked to show and a load is in progress; otherwise the spinner is
            // hidden.
            if (getController().isLoadingTitles() && shouldShow) {
                spinner.setVisibility(View.VISIBLE);
            } else {
                spinner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when the list view holds fewer items than the stored groups, and then rebuilds
     * all thumbnails if an adapter exists. It returns true even when the adapter is null, which
     * still skips paging for that event.
     */
    protected boolean notifyGridAdapter(AbsListView view, int totalItemCount) {
        boolean notified = false;
        if (mStoredData != null && mStoredData.Groups != null && totalItemCount < mStoredData.Groups.size()) {
            ListAdapter adapter = view.getAdapter();
            if (adapter != null) {
                new ThumbnailCreator() {
                    @Override
                    public void onComplete(List<Thumbnail> thumbnails) {
                        mThumbGridFragment.setThumbData(thumbnails);

                    }
                }.createThumbnails(mStoredData.Groups);
            }
            notified = true;
        }
        return notified;
    }


    /**
     * Builds thumbnails from groups in the background and hands them back on the UI thread.
     */
    private abstract class ThumbnailCreator {
        public ThumbnailCreator() {
        }

        /**
         * Each call starts a new AsyncTask. The list is passed through execute and read back as
         * params[0], and onComplete runs on the UI thread, so implementations may touch views.
         */
        public void createThumbnails(List<Group> groups) {
            new AsyncTask<List<Group>, Void, List<Thumbnail>>() {
                @Override
                protected List<Thumbnail> doInBackground(List<Group>... params) {
                    return getThumbnailListFromGroupList(params[0]);
                }

                @Override
                protected void onPostExecute(List<Thumbnail> thumbnails) {
                    onComplete(thumbnails);
                }
            }.execute(groups);
        }

        public abstract void onComplete(List<Thumbnail> thumbs);
    }

    /**
     * While the bottom back stack entry is the filter overlay, the filter title bar is kept. Once
     * the stack is empty or starts with another entry, the normal title bar is restored and the
     * listener unregisters itself.
     */
    private class FilterBackstackChangeListener implements FragmentManager.OnBackStackChangedListener {
        @Override
        public void onBackStackChanged() {
            FragmentManager manager = getSupportFragmentManager();
            if (manager.getBackStackEntryCount() > 0) {
                if (FILTER_OVERLAY.equals(manager.getBackStackEntryAt(0).getName())) {
                    setupFilterByDateTitleBar();
                } else {
                    setupTitleBarFragment();
                    manager.removeOnBackStackChangedListener(this);
                }
            } else {
                setupTitleBarFragment();
                manager.removeOnBackStackChangedListener(this);
            }
        }
    }

    /**
     * Each progress callback from the refresh service is treated as a half-hour tick.
     */
    class FocusViewRefreshService extends RefreshService.ServiceConnection {
        @Override
        public void onProgress() {
            onHalfHourPassed();
        }

    }

    /**
     * The factory receives the listener that the new fragment calls once its view exists; that
     * listener fills the fragment with thumbnails.
     */
    protected interface IThumbFragmentCreator<Type> {
        public Type createThumbFragment(IListener<Void> listener);
    }
}
