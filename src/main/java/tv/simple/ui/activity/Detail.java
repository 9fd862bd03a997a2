/*
 * Shows the detail screen for one show group in four tabs: show info, record series, upcoming
 * instances and My Shows. onCreate either builds the UI from the GroupDetail already in
 * mStoredData, reloads it by the group ID saved in onSaveInstanceState, or sends the user to the
 * Focus screen when neither is available. setupUI fills in the thumbnail, channels and duration,
 * then adds the tabs and picks the starting one. The title bar switches between a normal mode, a
 * My Shows mode with an options menu, and a select mode for deleting recorded episodes. finish()
 * broadcasts the group's record state and returns the group's recording counts as the activity
 * result.
 */
package tv.simple.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.caldavex.helpers.activity.LoadingSpinner;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.screensize.ScreenSizeHelpers;
import com.caldavex.helpers.utility.FunctionalList;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.view.ViewHelpers;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.R;
import tv.simple.config.Constants;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;
import tv.simple.mixins.activities.SimpleTvLoadingSpinner;
import tv.simple.mixins.activities.starters.DetailActivityStarter;
import tv.simple.mixins.activities.starters.FocusActivityStarter;
import tv.simple.model.GroupDetail;
import tv.simple.model.GroupState;
import tv.simple.model.Item;
import tv.simple.model.ItemInstance;
import tv.simple.model.Source;
import tv.simple.model.Thumbnail;
import tv.simple.ui.fragment.TitleBarFragment;
import tv.simple.ui.fragment.detail.DetailDataControllerFragment;
import tv.simple.ui.fragment.detail.GroupDetailActivity;
import tv.simple.ui.fragment.detail.ItemInstanceListFragment;
import tv.simple.ui.fragment.detail.MyShowsItemInstanceListFragment;
import tv.simple.ui.fragment.focus.OptionsFragment;
import tv.simple.ui.fragment.recordSeries.RecordSeriesFragment;
import tv.simple.ui.view.DetectableScrollView;
import tv.simple.ui.view.GroupDetailTab;
import tv.simple.utilities.DisableableClickListener;
import tv.simple.utilities.VolleyImageLoader;
import tv.simple.worker.CategoryWorker;
import tv.simple.worker.DetailWorker;
import tv.simple.worker.IGenericContextEventWorker;
import tv.simple.worker.SourceWorker;
import tv.simple.worker.SystemWorker;

public class Detail extends SimpleTvActivity<GroupDetail> implements GroupDetailActivity {
	public final static String DETAIL_TAB = "TAB1"; 
	public final static String RECORD_SERIES_TAB = "TAB2"; 
	public final static String UPCOMING_TAB = "TAB3"; 
	public final static String MYSHOWS_TAB = "TAB4";
	
	/**
	 * The value must be one of the four tab tags above, because setDefaultTab passes it straight
	 * to setCurrentTabByTag.
	 */
	public final static String SELECTED_TAB = "SELECTED_TAB"; // --> pass in what tab to start on (if not found defaults to tab 3)
	/**
	 * The extras may carry a GroupState under the key "state"; the receiver copies it into
	 * mStoredData and rebuilds the title bar subtitles from it.
	 */
	public final static String GROUP_STATE_CHANGED = "GROUP_STATE_CHANGED"; // --> broadcast action carrying an updated group state
	/**
	 * This key and the two below it are result extras written in finish() so the calling screen
	 * can update its own copy of the group.
	 */
	public final static String CLOSED_GROUP_ID = "CLOSED_GROUP_ID";
	public final static String CLOSED_GROUP_HAS_CURRENT_OR_UPCOMING_RECORDINGS = "CLOSED_GROUP_HAS_CURRENT_OR_UPCOMING_RECORDINGS";
	public final static String CLOSED_GROUP_HAS_INSTANCE_IN_RECORD = "CLOSED_GROUP_HAS_INSTANCE_IN_RECORD";
	private static final String TAG = "DETAIL-ACTIVITY";
    private static final String DATA_CONTROLLER_TAG = "DATA_CONTROLLER_TAG";
	private static final String GROUP_ID = "GROUP_ID";
	public static final String INTENT_LAUNCHING_ACTIVITY = "LAUNCHING_ACTIVITY";

	private DetailDataControllerFragment mDataControllerFragment;

    private TabHost mTabHost;
	private TitleBarFragment mTitleBar;
	private ItemInstanceListFragment mInstanceList;
	private MyShowsItemInstanceListFragment mMyShowsInstanceList;
	private TitleBarFragment.OptionsMenu mOptionsMenu;
	private IGenericContextEventWorker mEventWorker;

	/**
	 * This receiver is registered in onResume and removed in onPause, so any state change
	 * broadcast while the activity is paused is not seen here.
	 */
	private BroadcastReceiver mGroupStateChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "GROUP STATE CHANGED");
			if(intent.getExtras() != null && intent.hasExtra("state")) {
				GroupState state = (GroupState)intent.getExtras().get("state");
				mStoredData.setState(state);
			}
            // The subtitles are refreshed even when no state extra came in, so they are simply
            // rebuilt from the current mStoredData.
            getTitleBar().setSubtitle(getSubtitles());
		}		
	};


	/************ setup or manage shared components **************/

	protected TitleBarFragment getTitleBar() {
        // The fragment is found once and then cached; later calls return the same instance.
        if(mTitleBar == null) {
            mTitleBar = (TitleBarFragment) getFragment(R.id.detail_title_bar);
        }

		return mTitleBar;
    }

    protected ItemInstanceListFragment getInstanceList() {
        if(mInstanceList == null) {
            mInstanceList = (ItemInstanceListFragment) getFragment(R.id.upcoming_tab);
        }

        return mInstanceList;
    }

    protected MyShowsItemInstanceListFragment getMyShowsInstanceList() {
        if(mMyShowsInstanceList == null) {
            mMyShowsInstanceList = (MyShowsItemInstanceListFragment) getFragment(R.id.my_shows_tab);
        }

        return mMyShowsInstanceList;
    }

    /************ begin application lifecycle callbacks **************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
			setContentView(R.layout.activity_detail);
			
			ScreenSizeHelpers.ScreenBucket bucket = ScreenSizeHelpers.getScreenBucket();
			// Phone-sized buckets, in either orientation, are locked to portrait; larger buckets
			// keep whatever orientation the device allows.
			if (bucket == ScreenSizeHelpers.ScreenBucket.SMALL_LANDSCAPE ||
				bucket == ScreenSizeHelpers.ScreenBucket.NORMAL_LANDSCAPE || 
		    	bucket == ScreenSizeHelpers.ScreenBucket.SMALL_PORTRAIT ||
		    	bucket == ScreenSizeHelpers.ScreenBucket.NORMAL_PORTRAIT) {
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} 
		
			// mStoredData is not set in this class; a null here means no group detail came in with
			// the launch.
			if(mStoredData == null) {
				// GROUP_ID is only present in a saved bundle when onSaveInstanceState ran with
				// data, so without it there is nothing to reload and the user is sent to the top
				// shows category with history cleared.
				if(savedInstanceState == null || !savedInstanceState.containsKey(GROUP_ID)) {
					Log.d(TAG, "Dumping out to Focus");

					new FocusActivityStarter(this, CategoryWorker.getTopShowsCategory()).startActivityAndClearHistory();
				} else {
					Log.d(TAG, "Attempting to recover");

					fetchDataAndRecover(savedInstanceState);
				}
			} else {
				// The data controller is attached before the UI so that setupTabs can register the
				// upcoming list as an observer of it.
				setupStoredDataController();
				setupUI(processSavedInstanceState(savedInstanceState));
			}
	}	

    /**
     * Saved state wins over the intent: the intent's tab and group ID are copied into a new bundle
     * only when there is no saved bundle. For example, a fresh launch with SELECTED_TAB "TAB2"
     * returns a bundle holding just that tab, while a fresh launch with neither extra returns
     * null.
     */
    private Bundle processSavedInstanceState(Bundle savedInstanceState) {
        String selectedTab = "";
        String groupID = "";

       	if(getIntent().getExtras() != null) {
            if(getIntent().hasExtra(SELECTED_TAB)) {
                selectedTab = getIntent().getStringExtra(SELECTED_TAB);
            }

            if(getIntent().hasExtra(GROUP_ID)) {
                groupID = getIntent().getStringExtra(GROUP_ID);
            }
        }

        if(savedInstanceState == null && !(isNullOrEmpty(selectedTab) && isNullOrEmpty(groupID))) {
            savedInstanceState = new Bundle();

            if(!isNullOrEmpty(selectedTab)) {
                savedInstanceState.putString(SELECTED_TAB, selectedTab);
            }

            if(!isNullOrEmpty(groupID)) {
                savedInstanceState.putString(GROUP_ID, groupID);
            }
        }

        return savedInstanceState;
    }

    private boolean isNullOrEmpty(String string) {
        return string == null || "".equals(string);
    }

    @Override
    protected void onPause() {
		super.onPause();
		
		// Pairs with the registration in onResume; both use the same receiver instance.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mGroupStateChangedReceiver);
	}

    @Override
    protected void onResume() {
        super.onResume();

        // The menu is created lazily and restored on every resume, whichever tab is showing.
        createOptionsMenu().restore();

		LocalBroadcastManager.getInstance(this).registerReceiver(mGroupStateChangedReceiver, new IntentFilter(GROUP_STATE_CHANGED));
    }

    /**
     * Built only once; the setup listener replaces the view type options with a single "Select
     * Mode" entry that switches the title bar into select mode.
     */
    private TitleBarFragment.OptionsMenu createOptionsMenu() {
        if(mOptionsMenu == null) {
            mOptionsMenu = new TitleBarFragment.OptionsMenu(getTitleBar());
            mOptionsMenu.setup(new IListener<OptionsFragment>() {
                @Override
                public void onComplete(OptionsFragment e) {
                    e.removeViewTypeOptions();
                    e.addMenuOption(new OptionsFragment.SortOptionButton(Detail.this, "Select Mode", Helpers.getDrawable(R.drawable.ic_select)), new IListener<Void>() {
                        @Override
                        public void onComplete(Void e) {
                            onActionClicked();
                        }
                    });
                }
            });
        }


        return mOptionsMenu;
    }

	private void setupStoredDataController() {
		FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up by tag reuses the one kept across a configuration change instead
        // of adding a second one.
        Fragment dataController = fm.findFragmentByTag(DATA_CONTROLLER_TAG);
        if (dataController == null) {
        	dataController = new DetailDataControllerFragment();
            fm.beginTransaction().add(dataController, DATA_CONTROLLER_TAG).commit();
            // Runs the add at once so the fragment is attached before setData and before setupTabs
            // registers observers on it.
            fm.executePendingTransactions();
        }
        mDataControllerFragment = (DetailDataControllerFragment)dataController;
        mDataControllerFragment.setData(mStoredData);
	}

	/**
	 * Only the group ID is known after process death, so a bare Thumbnail carrying that ID is
	 * enough for DetailActivityStarter to fetch the full GroupDetail.
	 */
	private void fetchDataAndRecover(Bundle savedInstanceState) {
		Thumbnail incompleteThumbnail = new Thumbnail();
		incompleteThumbnail.ID = savedInstanceState.getString(GROUP_ID);
		// The soft reference lets the bundle be reclaimed while the fetch runs; if it is gone,
		// setupUI gets null and setDefaultTab falls back to the upcoming tab.
		final SoftReference<Bundle> savedInstanceStateReference = new SoftReference<>(savedInstanceState);
		
		Log.d(TAG, "Getting group detail");

		new DetailActivityStarter(this, incompleteThumbnail).getData(true).done(new DoneCallback<GroupDetail>() {
			@Override
			public void onDone(GroupDetail result) {
				// This path never calls setupStoredDataController, so mDataControllerFragment
				// stays null; setupTabs checks for that.
				mStoredData = result;

				Log.d(TAG, "Group detail retrieved. Setting up UI");
				
				setupUI(savedInstanceStateReference.get());
			}
		});
	}

	/**
	 * Order matters: the tabs must be added by setupTabBar before setupTabs selects one by tag,
	 * and the title bar needs mStoredData, which every caller has set by now.
	 */
	private void setupUI(Bundle savedInstanceState) {
		setupMetaInformation();		
		setupTabBar();
		setupSelectedFragment();
		
		findViewById(R.id.activity_detail_wrapper).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Consume clicks so they don't reach the overlay behind
			}
		});
		
		// A tap on the overlay outside the wrapper closes the screen through finish(), so the
		// result and broadcast are still sent.
		findViewById(R.id.detail_overlay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		setupTitleBar();	
		setupTabs(savedInstanceState);
		
		setupSmallView();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These two keys are exactly what onCreate and setupTabs read back when the activity is
        // recreated.
        if(mTabHost != null) {
           outState.putString(SELECTED_TAB, mTabHost.getCurrentTabTag());
        }

        if(mStoredData != null) {
            outState.putString(GROUP_ID, mStoredData.ID);
        }
        super.onSaveInstanceState(outState);
    }

    private void setupSmallView() {
		// The small body only exists in some layouts; where it is missing, no scroll paging is set
		// up.
		View detectableScrollView = findViewById(R.id.detail_small_body);
		if(detectableScrollView != null) {
			((DetectableScrollView)detectableScrollView).setOnScrollListener(new DetectableScrollView.OnScrollListener() {
				@Override
				public void onScroll(int scrollY, int viewHeight, int totalHeight) {
					// loadItemsHeight is the content left below the visible area. With totalHeight
					// 3000, scrollY 1800 and viewHeight 800 it is 400, which is under one screen
					// height, so more My Shows items are requested, but only while the My Shows
					// tab is showing.
					int loadItemsHeight = totalHeight - (scrollY + viewHeight);
					if(loadItemsHeight < viewHeight && MYSHOWS_TAB.equals(mTabHost.getCurrentTabTag())) {
						mMyShowsInstanceList.loadMoreItems();
					}
				}
			});
		}
	}
	
	private void setupTabs(Bundle savedInstanceState) {
		TabHost host = (TabHost)findViewById(R.id.tab_host);
		// Leaving My Shows restores the normal title bar and turns off episode selection; every
		// tab change then scrolls to the top.
		host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if(MYSHOWS_TAB.equals(tabId)) {
                    setupMyShowsTitleBar();
				} else {
                    setupTitleBar();
                    getMyShowsInstanceList().setSelectable(false);
				}

                scrollToTop();
			}
		});

		ItemInstanceListFragment upcomingTab = (ItemInstanceListFragment) getFragment(R.id.upcoming_tab);
		// The upcoming list gets the activity's event bus and, when the controller exists, follows
		// its data changes.
		upcomingTab.setEventBus(mEventBus);

		if (mDataControllerFragment != null)
			mDataControllerFragment.registerDataChangeObserver(upcomingTab);

        // The tag check stops a second RecordSeriesFragment being added when the fragment manager
        // has already restored one after recreation.
        if(getSupportFragmentManager().findFragmentByTag("RECORD-SERIES") == null) {
            getSupportFragmentManager().beginTransaction().add(
                    R.id.record_series_tab,
                    new RecordSeriesFragment(),
                    "RECORD-SERIES"
                ).commit();
        }

        String selectedTab = null;
        if(savedInstanceState != null && savedInstanceState.containsKey(SELECTED_TAB)) {
            selectedTab = savedInstanceState.getString(SELECTED_TAB);
        }

		setDefaultTab(host, selectedTab);
	}

    /**
     * When the view is already at the top, scrollTo(0, 0) would not fire a scroll event, so a 1px
     * scroll down and back is used to run the scroll listener; that listener can then load more
     * items for a short list.
     */
    private void scrollToTop() {
        final ScrollView scrollView = (ScrollView) findViewById(R.id.detail_small_body);
        if(scrollView != null) {
            if(scrollView.getScrollY() != 0) {
                scrollView.scrollTo(0, 0);
            } else {
                /*
                 * Scroll 1px if we're already at the top to trigger a scroll loaded view
                 */
                scrollView.scrollBy(0, 1);
                scrollView.scrollBy(0, -1);
            }
        }
    }

	/**
	 * The starting tab is chosen in this order: the upcoming tab by default, then the saved or
	 * requested tab, and finally the My Shows tab when MyShows launched this screen, which
	 * overrides the other two.
	 */
	private void setDefaultTab(TabHost host, String selectedTab) {
		Intent intent = getIntent();

		String defaultTab = UPCOMING_TAB;
        if(!(selectedTab == null || "".equals(selectedTab))) {
            defaultTab = selectedTab;
        }

		if(intent != null && intent.getExtras() != null) {
			if(intent.getExtras().containsKey(INTENT_LAUNCHING_ACTIVITY)) {
				final String launchingActivityClassName = intent.getExtras().getString(INTENT_LAUNCHING_ACTIVITY);

				// The launching screen is identified by its full class name, compared against
				// MyShows.
				if(MyShows.class.getName().equals(launchingActivityClassName)) {
					defaultTab = MYSHOWS_TAB;
				}
			}
		}
		
		host.setCurrentTabByTag(defaultTab);
	}
	
	/**
	 * This method is empty and has no effect.
	 */
	private void setupSelectedFragment() {
	}

	/**
	 * Four tabs are added in a fixed order. Each tab's tag is one of the constants, and its
	 * content is a container in the layout with a matching ID.
	 */
	private void setupTabBar() {
		TabHost host = getTabHost();
		TabHost.TabSpec spec = null;
		
		// mTabHost was set by getTabHost() on the line above, so using the field here is the same
		// as using host.
		spec = mTabHost.newTabSpec(DETAIL_TAB).setIndicator(
				new GroupDetailTab(this, 
						Helpers.getStringValue(R.string.show_info_tab), 
						Helpers.getDrawable(R.drawable.ic_info))).setContent(R.id.detail_tab);
		host.addTab(spec);

        spec = mTabHost.newTabSpec(RECORD_SERIES_TAB).setIndicator(
                new GroupDetailTab(this,
                        Helpers.getStringValue(R.string.record_series_tab),
                        Helpers.getDrawable(R.drawable.ic_record_series))).setContent(R.id.record_series_tab);
        host.addTab(spec);

		spec = mTabHost.newTabSpec(UPCOMING_TAB).setIndicator(
				new GroupDetailTab(this, 
						Helpers.getStringValue(R.string.upcoming_tab), 
						Helpers.getDrawable(R.drawable.ic_upcoming))).setContent(R.id.upcoming_tab);
		host.addTab(spec);

		spec = mTabHost.newTabSpec(MYSHOWS_TAB).setIndicator(
				new GroupDetailTab(this, 
						Helpers.getStringValue(R.string.my_shows_tab), 
						Helpers.getDrawable(R.drawable.ic_my_shows))).setContent(R.id.my_shows_tab);
		host.addTab(spec);
	}

	private TabHost getTabHost() {
        if(mTabHost == null) {
            mTabHost = (TabHost) mViewCache.getView(R.id.tab_host);
            // A TabHost found with findViewById must have setup() called before any tabs are
            // added; caching the host makes sure this happens only once.
            mTabHost.setup();
        }

		return mTabHost;
	}

    /************ metadata about the group currently set **************/
	
	private void setupMetaInformation() {
        // Each of these reads mStoredData, so it must be set before setupUI runs.
        setupThumbnail();
        setupChannelList();
        setupDuration();
	}


    private void setupDuration() {
        // The most common duration among all instances is used, so one odd episode length does not
        // change the value shown.
        Float duration = getAllInstances().map(new FunctionalList.Map<ItemInstance, Float>() {
            @Override
            public Float run(ItemInstance instance) {
                return instance.Duration;
            }
        }).mode();

        // Duration is divided by 60 and rounded, so 1770 becomes 29.5 and is shown as 30 Minutes.
        // When mode() gives no value, the text and its icon are both hidden.
        if(duration != null) {
            ((TextView)mViewCache.getView(R.id.group_duration)).setText(String.format("%d Minutes", Math.round(duration / 60)));
        } else {
            mViewCache.getView(R.id.group_duration).setVisibility(View.GONE);
            mViewCache.getView(R.id.group_duration_icon).setVisibility(View.GONE);
        }
    }

    private void setupThumbnail() {
        final NetworkImageView thumbnail = (NetworkImageView)mViewCache.getView(R.id.group_thumbnail);
        // The image is picked after layout because getBestFitImage needs the view's real width,
        // which is zero before the view is measured.
        ViewHelpers.runRunnableOnLayoutChange(thumbnail, new Runnable() {
            @Override
            public void run() {
                String imageURL = mStoredData.getBestFitImage(thumbnail.getWidth()).ImageUrl;
                thumbnail.setImageUrl(imageURL, new VolleyImageLoader());
            }
        });
    }

    private void setupChannelList() {
        // Only unique source IDs are requested, so a channel shared by several instances appears
        // once.
        List<String> sourceIds = getAllUniqueSourceIds();
        new SourceWorker(this).getSources(sourceIds).done(new DoneCallback<List<Source>>() {
            @Override
            public void onDone(List<Source> result) {
                populateChannelList(result);
            }
        });
    }

    private void populateChannelList(List<Source> sources) {
		final String channelList = Helpers.stringJoin(getChannelLabelList(sources), ", ");
		TextView sourcesTextView = (TextView)mViewCache.getView(R.id.group_sources);
		// An empty joined string hides both the text and its icon; otherwise the text fades in.
		if(!channelList.equals("")) {
			sourcesTextView.setVisibility(View.VISIBLE);
			sourcesTextView.setText(channelList);
			
	    	Animation anim = AnimationUtils.loadAnimation(this, R.anim.image_fade_in);
	    	if(anim != null) {
	    		sourcesTextView.startAnimation(anim);
	    	}
		} else {
			sourcesTextView.setVisibility(View.GONE);
            mViewCache.getView(R.id.group_sources_icon).setVisibility(View.GONE);
		}
	}

    private FunctionalList<String> getChannelLabelList(List<Source> sources) {
        return new FunctionalList<>(sources).map(new FunctionalList.Map<Source, String>() {
            @Override
            public String run(Source source) {
                // A station ident that is null or is the literal text "null" in any letter case is
                // replaced with an empty string before it is formatted with the channel ID.
                return String.format(
                   Helpers.getStringValue(R.string.group_channel_format),
                   source.StationIdent != null && !"null".equals(source.StationIdent.toLowerCase(Helpers.getLocale())) ? source.StationIdent : "",
                   source.ChannelID);
            }
        });
    }

    private List<String> getAllUniqueSourceIds() {
        return getAllInstances().map(new FunctionalList.Map<ItemInstance, String>() {
            @Override
            public String run(ItemInstance itemInstance) {
                return itemInstance.SourceID;
            }
        }).unique();
    }

    private FunctionalList<ItemInstance> getAllInstances() {
        // Flattens the instances of every item into one list, and gives an empty list when the
        // group has no items.
        return (mStoredData.Items == null ?
                new FunctionalList<ItemInstance>() :
                new FunctionalList<>(mStoredData.Items)
                        .selectAll(new FunctionalList.Select<Item, ItemInstance>() {
                            @Override
                            public List<ItemInstance> run(Item item) {
                                return item.Instances;
                            }
                        }));
    }

	/*********************************************/
	/************* finish activity **************/
	/*********************************************/

	@Override
	public void finish() {
		Log.d(TAG, "--- finish ---");
		
		// The activity result is built on this intent; it stays without extras when there is no
		// stored data.
		Intent intent = new Intent();

		/******************** Group record state broadcast *************************/
		
		if(mStoredData != null) {
			Log.d(TAG, "group id result is: " + mStoredData.ID);

			// This local broadcast goes out before the result is set, so listeners in the same
			// process get the group's in-record flag and state as soon as the screen closes.
			Intent wsIntent = new Intent("GROUP_RECORD_STATE_CHANGED");		
			setupEventIntent(mStoredData.ID, wsIntent);
			LocalBroadcastManager.getInstance(this).sendBroadcast(wsIntent);
		}

		/****************** Activity Result **********************/
		
		if(mStoredData != null) {
			setupActivityResultIntent(intent, mStoredData.ID);
		}
		
		// Each setResult call replaces the previous code, so the caller receives RESULT_OK.
		setResult(RESULT_CANCELED, intent);
		setResult(RESULT_FIRST_USER, intent);
		setResult(RESULT_OK, intent);
			
		super.finish();
	}
	

	private void setupEventIntent(String id, Intent intent) {
		intent.putExtra("GROUP_ID", mStoredData.ID);  								
		GroupState currentState = mStoredData.getState(SystemWorker.getCurrentMediaServerId());
		// The group counts as in record if its state has an in-record count or the upcoming list
		// holds any instance in the IN_RECORD state, so a recording the state has not counted yet
		// is still reported.
		intent.putExtra(Constants.IS_IN_RECORD, (currentState != null && currentState.InRecordCount > 0)
				|| getInstanceList().getItemsByState(Constants.INSTANCE_STATE.IN_RECORD).size() > 0);

        intent.putExtra("NEW_GROUP_STATE", currentState);
	}
	
	private void setupActivityResultIntent(Intent intent, String groupID) {
		// The group has current or upcoming recordings if My Shows lists any item or the upcoming
		// list has any instance in the RECORD state.
		int myShowsCount = getMyShowsInstanceList().getItemCount();
		int recordCount = getInstanceList().getItemsByState(Constants.INSTANCE_STATE.RECORD).size();
		int inRecordCount = getInstanceList().getItemsByState(Constants.INSTANCE_STATE.IN_RECORD).size();
		
		intent.putExtra(CLOSED_GROUP_ID, groupID);
		intent.putExtra(CLOSED_GROUP_HAS_CURRENT_OR_UPCOMING_RECORDINGS, (myShowsCount > 0 || recordCount > 0));
		
        GroupState state = mStoredData.getState(SystemWorker.getCurrentMediaServerId());

        // Zero counts in the returned state are filled in from the lists, but non-zero counts are
        // never lowered. For example, a state with RecordCount 0 while the list shows 2 scheduled
        // instances is sent back with RecordCount 2.
        if(state != null && state.RecordCount == 0 && recordCount != 0) {
            state.RecordCount = recordCount;
        }

        if(state != null && state.InRecordCount == 0 && inRecordCount != 0) {
            state.InRecordCount = inRecordCount;
        }

        intent.putExtra("NEW_GROUP_STATE", state);
	}

	/*********************************************/
	/************* titlebar setup **************/
	/*********************************************/

    protected void setupTitleBar() {
        // Nothing in the title bar is changed when the group has no title.
        if(mStoredData.Title != null) {
            getTitleBar()
                    .disableDashboard()
                    .setTitle(mStoredData.Title)
                    .setSubtitle(getSubtitles())
                    .customizeIcon(R.id.title_bar_icon_1, R.drawable.ic_back, new DisableableClickListener() {
                        @Override
                        public void onComplete(View result) {
                            onBackClicked();
                        }
                    })
                    .hideIcon(R.id.edit_icon)
                    .hideIcon(R.id.title_bar_icon_4);

            getMyShowsInstanceList().setSelectable(false);
        }
    }

    /**
     * A series rule other than NONE shows "recording this series" in place of the scheduled count.
     * The plural suffix is "s" for any count but 1, so a count of 3 gets "s" and a count of 1 gets
     * "".
     */
    protected List<String> getSubtitles() {
        final ArrayList<String> subtitles = new ArrayList<>();

        if(mStoredData != null) {
            final GroupState state = (GroupState)mStoredData.getState(SystemWorker.getCurrentMediaServerId());
            if(state != null) {
                if(!Constants.RECORD_ACTIONS.NONE.equals(state.RecordAction)) {
                    subtitles.add(Helpers.getStringValue(R.string.recording_this_series));
                } else if(state.RecordCount > 0) {
                    String upcomingFormat = Helpers.getStringValue(R.string.upcoming_scheduled_recordings_format);
                    subtitles.add(String.format(upcomingFormat, state.RecordCount, state.RecordCount == 1 ? "" : "s" ));
                }

                if(state.LibraryCount > 0) {
                    String libraryFormat = Helpers.getStringValue(R.string.library_count_format);
                    subtitles.add(String.format( libraryFormat, state.LibraryCount, state.LibraryCount == 1 ? "" : "s" ));
                }
            }
        }

        return subtitles;
    }

    protected void setupMyShowsTitleBar() {
        // Makes sure mOptionsMenu exists, because its click listener is used for the fourth icon
        // below.
        createOptionsMenu();
        getTitleBar().setTitle(mStoredData.Title)
                .customizeIcon(R.id.title_bar_icon_1, R.drawable.ic_back, new DisableableClickListener() {
                    @Override
                    public void onComplete(View result) {
                        onBackClicked();
                    }
                })
                .customizeIcon(R.id.title_bar_icon_4, R.drawable.ic_options, mOptionsMenu.onOptionsClickedListener)
                .hideIcon(R.id.edit_icon);
        getMyShowsInstanceList().setSelectable(false);
	}

    /**
     * Select mode turns the back and options icons into trash and close, and makes My Shows items
     * selectable.
     */
    protected void setupActionTitleBar() {
        getTitleBar()
                .customizeIcon(R.id.title_bar_icon_1, R.drawable.icon_trash, new DisableableClickListener() {
                    @Override
                    public void onComplete(View result) {
                        onTrashClicked();
                    }
                })
                .customizeIcon(R.id.title_bar_icon_4, R.drawable.ic_close, new DisableableClickListener() {
                    @Override
                    public void onComplete(View result) {
                        onCloseClicked();
                    }
                })
                .hideIcon(R.id.edit_icon);
        getMyShowsInstanceList().setSelectable(true);
    }
	
	/*********************************************/
	/************* on button click start *********/
	/*********************************************/

	public void onBackClicked() {
        Log.d(TAG, "onBackClicked");
        finish();
    }

    public void onCloseClicked() {
        // Leaving select mode restores the My Shows title bar, which also turns selection off
        // again.
        setupMyShowsTitleBar();
    }

    public void onActionClicked() {
        setupActionTitleBar();
    }

	public void onTrashClicked() {
		List<ItemInstance> selectedInstances = getMyShowsInstanceList().getSelectedInstances();
		// With nothing selected the trash button does nothing; otherwise deletion waits for the
		// user to confirm.
		if(selectedInstances.size() > 0) {
			new SimpleTvConfirmationDialog(this) {
				@Override
				protected String defaultNo() {
					return Helpers.getStringValue(R.string.confirm_delete_multiple_groups_no);
				}
	
				@Override
				protected String defaultYes() {
					return Helpers.getStringValue(R.string.confirm_delete_multiple_groups_yes);
				}
			}
			.showConfirmation(String.format(Helpers.getStringValue(R.string.confirm_delete_multiple_groups_message), selectedInstances.size()))
			.done(onConfirmDeleteEpisodes());
		}
	}
	
	private DoneCallback<Void> onConfirmDeleteEpisodes() {
		return new DoneCallback<Void>() {
			@Override
			public void onDone(Void result) {
				deleteSelectedEpisodes();
			}				
		};
	}

	private void deleteSelectedEpisodes() {
		// The spinner stays up until the delete request settles either way; the always callback
		// hides it.
		final LoadingSpinner spinner = new SimpleTvLoadingSpinner(Detail.this).showSpinner(null, Helpers.getStringValue(R.string.deleting_recordings));
		
		// Only the IDs of the selected instances are sent for deletion.
		new DetailWorker(Detail.this).deleteRecordedInstances(
				new FunctionalList<>(getMyShowsInstanceList().getSelectedInstances()).map(
						new FunctionalList.Map<ItemInstance, String>() {
							@Override
							public String run(ItemInstance result) {
								return result.ID;
							}								
						}
				), getEventWorker(), this)
		.done(onSelectedEpisodesDeleted())
		.fail(onFailedToDeleteOneOrMoreEpisodes())
		.always(new AlwaysCallback<Void, Void>() {
			@Override
			public void onAlways(Promise.State state, Void resolved, Void rejected) {
				spinner.hideSpinner();
			}		
		});
	}

	private FailCallback<Void> onFailedToDeleteOneOrMoreEpisodes() {
		return new FailCallback<Void>() {
			@Override
			public void onFail(Void result) {
				new SimpleTvConfirmationDialog(Detail.this) {
					@Override
					protected String defaultNo() {
						// No label is given for the negative choice, so this dialog only offers
						// the okay button.
						return null;
					}
		
					@Override
					protected String defaultYes() {
						return Helpers.getStringValue(R.string.okay);
					}
				}
				.showConfirmation(Helpers.getStringValue(R.string.failed_delete_multiple_instances_message));

				// After a failure the My Shows list is fetched again, because it is not known
				// which of the selected episodes were deleted.
				getMyShowsInstanceList().getMyShowsInstanceList(new DeferredObject<>());
			}
		};
	}

	private DoneCallback<Void> onSelectedEpisodesDeleted() {
		return new DoneCallback<Void>() {
			@Override
			public void onDone(Void result) {
				// On success the deleted rows are removed from the list and the title bar leaves
				// select mode.
				getMyShowsInstanceList().removeSelectedInstances();
                Detail.this.setupMyShowsTitleBar();
			}				
		};
	}

	@Override
	public GroupDetail getGroupDetail() {
		return mStoredData;
	}
}
