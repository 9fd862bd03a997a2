/*
 * Extends the focus grid of recorded shows with a multi-select action mode. An options-menu entry
 * turns it on, the title bar swaps to trash and close icons, and trash asks for confirmation
 * before deleting the selected groups' recordings. Deleted groups are dropped from both
 * mStoredData.Groups and the grid. The action-mode flag and the selected thumbnail ids survive
 * recreation through the saved bundle. Grid thumbnails are built off the UI thread from
 * mStoredData.Groups, with per-server unwatched and recording-count values, and returning from a
 * detail screen can remove one group.
 */
package tv.simple.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.caldavex.helpers.activity.LoadingSpinner;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

import tv.simple.R;
import tv.simple.config.Constants;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;
import tv.simple.mixins.activities.SimpleTvLoadingSpinner;
import tv.simple.model.Category;
import tv.simple.model.Group;
import tv.simple.model.GroupList;
import tv.simple.model.GroupState;
import tv.simple.model.Thumbnail;
import tv.simple.model.system.MediaServer;
import tv.simple.ui.fragment.TitleBarFragment;
import tv.simple.ui.fragment.focus.OptionsFragment;
import tv.simple.utilities.DisableableClickListener;
import tv.simple.worker.FocusWorker;
import tv.simple.worker.SystemWorker;
import tv.simple.worker.filter.GroupFilter;

public class MyShows extends Focus {
	private static final String TAG = "MY_SHOWS";
	/**
	 * Read by setupTitleBarFragment to choose the title bar icons, and saved under IsInActionMode.
	 */
	private boolean mIsInActionMode = false;
	private SORT_ORDER mSortOrder = SORT_ORDER.ALPHA;
	/**
	 * Records which filter state the last fetchCurrentRecordings or fetchUpcomingRecordings call
	 * applied.
	 */
	private Constants.INSTANCE_STATE mLibraryState = Constants.INSTANCE_STATE.LIBRARY;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// WARNING - this must be done before super.onCreate
		ArrayList<String> selectedThumbnails = null;
		if (savedInstanceState != null) {
			// These are the keys onSaveInstanceState writes; a missing list leaves
			// selectedThumbnails null.
			mIsInActionMode = savedInstanceState.getBoolean("IsInActionMode");
			selectedThumbnails = savedInstanceState.getStringArrayList("SelectedThumbIds");
		}
		super.onCreate(savedInstanceState);
        // The grid fragment may be absent after base creation, so selection state is reapplied
        // only when it exists.
        if ( mThumbGridFragment != null ) {
            mThumbGridFragment.makeSelectable(mIsInActionMode);
            mThumbGridFragment.setSelectedThumbnails(selectedThumbnails);
        }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if ( mThumbGridFragment != null ) {
            List<String> selectedThumbnails = mThumbGridFragment.getSelectedThumbnailIds();
            if (selectedThumbnails != null) {
                // The ids are copied into an ArrayList because Bundle.putStringArrayList takes
                // that type.
                outState.putStringArrayList("SelectedThumbIds", new ArrayList<String>(selectedThumbnails));
            }
        }
		outState.putBoolean("IsInActionMode", mIsInActionMode);
	}

    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( data != null && data.getExtras() != null && data.getExtras().containsKey("CLOSED_GROUP_ID") ) {

            // if we come back from a detail screen with a group id and the has_current_or_upcoming_recordings flag
            // set to false we know we need to remove the entry from the list
            String closedGroupId = data.getExtras().getString("CLOSED_GROUP_ID");
            // A missing flag reads as false from getBoolean, so that case also removes the group.
            if ( !data.getExtras().getBoolean("CLOSED_GROUP_HAS_CURRENT_OR_UPCOMING_RECORDINGS") ) {
                Log.d(TAG, "Removing ");

                if ( mStoredData != null ) {
                    // Scanning from the end and breaking on the first match removes at most one
                    // group; it leaves mStoredData only when the grid exists, keeping the list and
                    // the grid in step.
                    for (int i = mStoredData.Groups.size() - 1; 0 <= i; --i) {
                        Group group = mStoredData.Groups.get(i);
                        if (group.ID.equals(closedGroupId)) {
                            if ( mThumbGridFragment != null ) {
                                mThumbGridFragment.removeThumbs(Arrays.asList(group));
                                mStoredData.Groups.remove(group);
                            }
                            break;
                        }
                    }
                }

            }
        }
    }

	@Override
	protected TitleBarFragment.OptionsMenu createOptionsMenu() {
		TitleBarFragment.OptionsMenu menu = super.createOptionsMenu();
		// Adds a Select Mode entry once the options fragment is available; picking it enters
		// action mode through SelectModeClickListener.
		menu.setup(new IListener<OptionsFragment> ( ) {
			@Override
			public void onComplete(OptionsFragment optionsFragment) {
				optionsFragment.addMenuOption(
					new OptionsFragment.SortOptionButton(MyShows.this, "Select Mode", Helpers.getDrawable(R.drawable.ic_select)),
					new SelectModeClickListener()
				);
			}
		});

        return menu;
	}

	protected class SelectModeClickListener implements IListener<Void> {
		@Override
		public void onComplete(Void aVoid) {
			onActionClicked();
		}
	}

	protected class DisplayRecordingsClickListener implements IListener<Void> {
		@Override
		public void onComplete(Void aVoid) {
			fetchCurrentRecordings();
		}
	}

	protected class DisplayUpcomingRecordingsClickListener implements IListener<Void> {
		@Override
		public void onComplete(Void aVoid) {
			fetchUpcomingRecordings();
		}
	}

	@Override
	protected void setupTitleBarFragment() {
        mTitleBarFragment =(TitleBarFragment) getFragment(R.id.genre_title_fragment);
		if ( mTitleBarFragment != null ) {

			// The menu is built once and kept, so leaving action mode and rebuilding the title bar
			// reuses it.
			if ( mOptionsMenu == null ) {
				mOptionsMenu = createOptionsMenu();
			}

			if ( mIsInActionMode ) {
				setupActionModeTitleBar();
			} else {
				// In normal mode the title falls back to "" when no data or name is loaded, the
				// edit icon is hidden, and slots 1 and 4 become menu and options.
				mTitleBarFragment
					.setTitle( mStoredData != null && mStoredData.Name != null ? mStoredData.Name: "")
					.hideIcon( R.id.edit_icon )
					.customizeIcon( R.id.title_bar_icon_1, R.drawable.ic_menu, new DisableableClickListener ( ) {
							@Override
							public void onComplete(View view) {
								onMenuClicked();
							}
                    })
					.customizeIcon( R.id.title_bar_icon_4, R.drawable.icon_options, mOptionsMenu.onOptionsClickedListener);
			}
		}
	}

	@Override
    protected void updateTitleBarTitle () {
    }

	@Override
    protected void updateThumbnailDisplayProperties(Thumbnail thumb, Group spawningGroup, String currentMediaServerId, int typeSeries) {
        super.updateThumbnailDisplayProperties(thumb, spawningGroup, currentMediaServerId, typeSeries);
        // Both values come from the group's state for the current media server; with no state the
        // thumb is not new and shows 0 recordings.
        thumb.IsNew = getIsUnwatched(spawningGroup, currentMediaServerId);
        thumb.RecordingCount = getRecordingCount(spawningGroup, currentMediaServerId);
		thumb.SourceIds = spawningGroup.SourceIds;
    }

	@Override
    public void onGridViewCreated () {
		// doInBackground builds the thumbnails off the UI thread; mStoredData.Groups is read when
		// execute is called, so mStoredData must be non-null by then.
		new AsyncTask<List<Group>, Void, List<Thumbnail>>() {
			@Override
			protected List<Thumbnail> doInBackground(List<Group>... groups) {
				return getThumbnailListFromGroupList(groups[0]);
			}

			@Override
			protected void onPostExecute(final List<Thumbnail> thumbnails) {
				new SystemWorker(MyShows.this).getCurrentMediaServer().done(new DoneCallback<MediaServer>() {
					@Override
					public void onDone(MediaServer mediaServer) {
						// For a server reporting hardware generation 1, every new badge is cleared
						// before the data reaches the grid.
						if (mediaServer.getHardwareGeneration() == 1) {
							for (Thumbnail thumb : thumbnails) {
								thumb.IsNew = false;
							}
						}
						mThumbGridFragment
								.setScrollPosition(mScrollPosition, 0)
								.setThumbData(thumbnails)
								.customizeView()
								.registerGridOnScrollListener(MyShows.this);
					}
				});
			}
		}.execute(mStoredData.Groups);
    }

	private void setupActionModeTitleBar() {
		// Action mode reuses slots 1 and 4, putting trash in place of menu and close in place of
		// options; setupTitleBarFragment restores them when the mode ends.
		mTitleBarFragment
			.customizeIcon(R.id.title_bar_icon_1, R.drawable.icon_trash, new DisableableClickListener ( ) {
				@Override
				public void onComplete(View view) {
					onTrashClicked();
				}
			})
			.customizeIcon(R.id.title_bar_icon_4, R.drawable.ic_close, new DisableableClickListener ( ) {
				@Override
				public void onComplete(View view) {
					onCloseClicked();
				}
			});
	}

	public void onActionClicked ( ) {
		// The flag is set first so it is saved correctly if the activity is recreated while
		// selecting.
		mIsInActionMode = true;
		setupActionModeTitleBar();

        if ( mThumbGridFragment != null ) {
            mThumbGridFragment.makeSelectable(mIsInActionMode);
        }
	}

	private void fetchUpcomingRecordings() {
		mLibraryState = Constants.INSTANCE_STATE.RECORD;
		// Paging resets before the state and sort change, so the refetch starts from the first
		// page; upcoming recordings sort alphabetically ascending.
		mStoredData.filter.resetPaging();
		mStoredData.filter.setState(Constants.INSTANCE_STATE.RECORD.toString());
		mStoredData.filter.setSorting(GroupFilter.SORT_TYPE.ALPHA, GroupFilter.SORT_ORDER.ASC);

		fetchAndResetGroups().done(new DoneCallback<GroupList> ( ) {
			@Override
			public void onDone(GroupList groupList) {
				onTitlesLoaded(groupList);
			}
		});
	}

	private void fetchCurrentRecordings() {
		mLibraryState = Constants.INSTANCE_STATE.LIBRARY;
		mStoredData.filter.resetPaging();
		mStoredData.filter.setState(Constants.INSTANCE_STATE.LIBRARY.toString());
		// Current recordings sort by recorded date, newest first.
		mStoredData.filter.setSorting(GroupFilter.SORT_TYPE.DATE_RECORDED, GroupFilter.SORT_ORDER.DESC);

		fetchAndResetGroups().done(new DoneCallback<GroupList> ( ) {
			@Override
			public void onDone(GroupList groupList) {
				onTitlesLoaded(groupList);
			}
		});
	}

	public void onTrashClicked ( ) {
        final List<String> selectedThumbs = mThumbGridFragment.getSelectedThumbnailIds();
		// Nothing happens without a selection.
		if( mThumbGridFragment == null || selectedThumbs == null || selectedThumbs.size() <= 0 ) {
			return;
		}

        SimpleTvConfirmationDialog confirm = new SimpleTvConfirmationDialog(MyShows.this){
            @Override
            protected String defaultNo() {
                return Helpers.getStringValue(R.string.confirm_delete_multiple_series_no);
            }

            @Override
            protected String defaultYes() {
                return Helpers.getStringValue(R.string.confirm_delete_multiple_series_yes);
            }
        };

        // The count picks the wording: 3 ids uses the episode-count format with 3, and 1 id uses
        // the single-episode string.
        String quantityText = 1 < selectedThumbs.size()
			? String.format(Helpers.getStringValue(R.string.confirm_delete_multiple_series_episode_count), selectedThumbs.size())
			: Helpers.getStringValue(R.string.confirm_delete_multiple_series_single_episode);

        // Deletion is attached to the dialog's done callback, so it runs only when the user
        // confirms.
        confirm.showConfirmation(String.format(Helpers.getStringValue(R.string.confirm_delete_multiple_series_message), quantityText))
                .done(deleteSelectedThumbs(selectedThumbs));
	}

	private DoneCallback<Void> deleteSelectedThumbs(final List<String> selectedThumbs) {
		return new DoneCallback<Void> ( ) {
			@Override
			public void onDone(Void aVoid) {
				final LoadingSpinner spinner = new SimpleTvLoadingSpinner(MyShows.this){
                    @Override
                    public int getDefaultTitleStringId() {
                        return R.string.please_wait;
                    }
                }.showSpinner(null, Helpers.getStringValue(R.string.deleting_recordings));

				// The spinner is hidden on both success and failure; on failure the list and grid
				// stay as they were.
				new FocusWorker(MyShows.this).deleteGroupRecordings(selectedThumbs)
					.done(new DoneCallback<Void>() {
						@Override
						public void onDone(Void aVoid) {
							// Iterating backwards keeps index removal from skipping entries:
							// Groups [A,B,C] with selection [A,C] removes index 2 and then 0,
							// leaving [B].
							for (int i = mStoredData.Groups.size() - 1; 0 <= i ; --i) {
								if (selectedThumbs.contains(mStoredData.Groups.get(i).ID)) {
									mStoredData.Groups.remove(i);
								}
							}
							// The grid is updated with the same id list after the stored data.
							mThumbGridFragment.removeThumbs(selectedThumbs);
							spinner.hideSpinner();
						}
					})
					.fail(new FailCallback() {
						@Override
						public void onFail(Object result) {
							Log.d(TAG, "Deleting recordings failed");
							spinner.hideSpinner();
						}
					});
			}
		};
    }

	public void onCloseClicked ( ) {
		mIsInActionMode = false;
		// setupTitleBarFragment sees the cleared flag and puts back the menu and options icons.
		setupTitleBarFragment();

        if ( mThumbGridFragment != null ) {
            mThumbGridFragment.makeSelectable(mIsInActionMode);
        }
	}

    private boolean getIsUnwatched(Group spawningGroup, String currentMediaServerId) {
        GroupState state = spawningGroup.getState(currentMediaServerId);
        // A missing state for this server counts as watched.
        return (state != null && ! state.IsWatched);
    }

    private int getRecordingCount(Group spawningGroup, String currentMediaServerId) {
        GroupState state = spawningGroup.getState(currentMediaServerId);
        return (state != null)? state.LibraryCount : 0;
    }

	private enum SORT_ORDER  {
		ALPHA,
		RECORD_DATE,
	}
}
