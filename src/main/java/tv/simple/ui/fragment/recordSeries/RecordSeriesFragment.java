/*
 * Lets the user set up, change or cancel a series recording for one group, with options for new
 * episodes only, HD only and a locked channel. A RecordSeries strategy from RecordSeriesFactory
 * inflates the layout and drives setup; setupView then builds the view model from the host's
 * GroupDetail. mGroupState is a clone of that group's state for the current media server, and
 * every toggle and channel pick edits only this clone. On confirm the clone is written into the
 * group detail, the schedule call is sent over a connected event worker, and refreshGroup reloads
 * the group from the server and rebroadcasts it. Each request shows an inline spinner, and a
 * UUID-tagged timeout keeps that spinner from running forever.
 */
package tv.simple.ui.fragment.recordSeries;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.caldavex.helpers.activity.ActivityHelpers;
import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.listener.ClickListener;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.AfterDeferred;
import com.caldavex.helpers.utility.FunctionalList;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.view.ViewHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONObject;

import tv.simple.R;
import tv.simple.account.recordSeries.BasicRecordSeries;
import tv.simple.account.recordSeries.RecordSeries;
import tv.simple.account.recordSeries.RecordSeriesFactory;
import tv.simple.api.Request;
import tv.simple.config.BUS;
import tv.simple.config.Constants;
import tv.simple.mixins.activities.ApiCall;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;
import tv.simple.model.GroupDetail;
import tv.simple.model.GroupState;
import tv.simple.model.Item;
import tv.simple.model.ItemInstance;
import tv.simple.model.RecordSeriesViewModel;
import tv.simple.model.Source;
import tv.simple.model.SourceList;
import tv.simple.model.event.EventInstanceState;
import tv.simple.ui.activity.Detail;
import tv.simple.ui.fragment.BaseFragment;
import tv.simple.ui.fragment.detail.ChannelSelectFragment;
import tv.simple.ui.fragment.detail.GroupDetailActivity;
import tv.simple.ui.view.InlineSpinnerView;
import tv.simple.worker.GroupWorker;
import tv.simple.worker.IGenericContextEventWorker;
import tv.simple.worker.SourceWorker;
import tv.simple.worker.SystemWorker;
import tv.simple.worker.event.EventSequenceListener;

/**
 * Keeps pending edits in mGroupState and only writes them to the group detail when a schedule
 * request is made; the fragment is retained across rotation, so its fields and mRootView outlive
 * the activity's views.
 */
public class RecordSeriesFragment
    extends	BaseFragment<RecordSeriesViewModel>
	implements GroupDetailActivity
{
    /**
     * Used both as the log tag and as the fragment tag when ChannelSelectFragment replaces the
     * tab.
     */
    public static final String TAG = "RECORD-SERIES";

    /**
     * Passed to the spinner's setConfirmDurationMS: 5000 ms, so the confirmation message stays up
     * for 5 seconds.
     */
    public static final int CONFIRM_DURATION_MS = 5000;
	public static final int NEXT_INSTANCE_STATE_UPDATE_TIMEOUT = 5000;
	/**
	 * Default spinner timeout used by the two-argument showSpinner: 30 * 1000 = 30000 ms.
	 */
	public static final int SPINNER_TIMEOUT_MS = 30 * 1000;
	
	
	/**
	 * View references are looked up lazily by the getters at the end of the class; setting one to
	 * null makes the next getter call find it again in mRootView.
	 */
	private ToggleButton 		mManageHdToggle;
	private ToggleButton 		mNewEpisodesSelectorButton;
	private Button 				mSelectStationTextButton;
	private Button 				mConfirmButton;
	private Button 				mCancelButton;
	
	private Handler				mSchedulingSpinnnerTimeoutHandler;
	
	/**
	 * Assigned in showSpinner, so it stays null until the first request;
	 * showSuccessfulScheduleChangeMessage does nothing while it is null.
	 */
	private InlineSpinnerView 	mSchedulingSpinner;
	
	/**
	 * Working copy of the server state; setupHdOption, setupChannelOption and the toggle handlers
	 * dereference it, so syncWithGroupStateNoButtons must have run first.
	 */
	private GroupState 			mGroupState;
	
	/**
	 * Counts the per-source lookups started by setupChannelOption; onChannelSelectorClicked waits
	 * on it, and onDestroy clears it so late lookups stop touching it.
	 */
	private AfterDeferred 		mChannelListLoader;

	/**
	 * Returns the group detail held by the view model that setupView creates.
	 */
	@Override
	public GroupDetail getGroupDetail() {
		return mStoredData.groupDetail;
	}

    /**
     * Retaining the instance keeps mRootView and the other fields across rotation, which is why
     * onCreateView reuses mRootView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //keep it over rotations
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the view on first use and, on later calls, hands back the retained root with a
     * freshly inflated button bar.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        //fix recreation's view hierarchies when the back-stack brings them back
        if (mRootView == null) {
            // The factory picks a RecordSeries strategy; on success the strategy's layout becomes
            // mRootView and the strategy sets up the UI, and on failure a BasicRecordSeries sets
            // it up instead.
            RecordSeriesFactory.getInstance(this)
				.done(new DoneCallback<RecordSeries>() {
                    @Override
                    public void onDone(RecordSeries action) {
                        mRootView = inflater.inflate(action.getLayoutId(), container, false);
						action.setupSeriesRecordUi();
                    }
                })
                .fail(new FailCallback<Void>() {
                    @Override
                    public void onFail(Void aVoid) {
                        new BasicRecordSeries(RecordSeriesFragment.this).setupSeriesRecordUi();
                    }
                });
            // The view given back to Android comes from the base class call, which runs after the
            // factory callbacks are registered.
            rootView = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            // A retained root still attached to the old container must be detached first, because
            // Android throws IllegalStateException when adding a View that already has a parent.
            if (mRootView.getParent() != null) {
                ((ViewGroup) mRootView.getParent()).removeView(mRootView);
            }
            // Rebuilds confirm and cancel against the reused root before it is returned.
            refreshButtons(inflater);

            // this seems a little odd, but on rotate we can lose the current
			// UI elements if the user clicked and then immediately rotated.
			// Force everything to a clean slate and re-evaluate what's going on.
			if (mSchedulingSpinner != null && mSchedulingSpinner.getVisibility() == View.VISIBLE) {
				// Restarting the spinner and hiding the buttons shows the request as still in
				// progress after rotation.
				mSchedulingSpinner.showSpinner();
				hideButtons();
			}

            rootView = mRootView;
        }
        return rootView;
    }

	/**
	 * Clears the button container, drops the cached button references, inflates the button layout
	 * into it and rewires the buttons; nothing happens when mRootView has no such container.
	 */
	protected void refreshButtons(final LayoutInflater inflater) {
        FrameLayout buttonContainer = (FrameLayout) mRootView.findViewById(tv.simple.R.id.record_series_button_container);

        if (buttonContainer != null) {
            buttonContainer.removeAllViews();

			//Set these as null in order to have the root view be refreshed with the new, recreated views
			//from the inflater. Otherwise the previous views will point back to the old view elements and does not get
			//refreshed.
			mConfirmButton = null;
			mCancelButton = null;

            // attachToRoot is true, so the new buttons are added straight into buttonContainer.
            inflater.inflate(tv.simple.R.layout.layout_record_series_buttons, buttonContainer, true);

            // setupButtons reaches the buttons through getConfirmButton and getCancelButton, which
            // look up the new views and attach their click listeners.
            setupButtons();
        }
    }

	/**
	 * Replaces the stored view model with one built from the host's group detail and then syncs
	 * the whole UI; the host must implement GroupDetailActivity or the cast throws
	 * ClassCastException.
	 */
	public void setupView() {
        Log.d(TAG, "setupView");
		mStoredData = new RecordSeriesViewModel(((GroupDetailActivity) ActivityHelpers.getActivity(this)).getGroupDetail());

		syncWithGroupState();
	}

	/**
	 * This forces all current group settings to be reflected in the UI.
	 */
	private void syncWithGroupStateNoButtons() {
        Log.d(TAG, "Syncing UI with group state (no buttons)");
        GroupDetail groupDetail = getGroupDetail();
		if (groupDetail != null) {
			// The clone takes the edits, so the group detail's own state changes only when
			// makeScheduleRecordingsRequest overwrites it.
			GroupState groupState = groupDetail.getState(SystemWorker.getCurrentMediaServerId());
			mGroupState = groupState.clone();

			// These run after the clone because they read it; setupHdOption can also clear
			// ScheduleOnlyHd.
			setupEpisodeSettings();
			setupHdOption();
			setupChannelOption();

			//set the station button text to the selected channel
			if (mGroupState.LockSourceId != null && !"".equals(mGroupState.LockSourceId) 
				&& mStoredData.availableSources != null && mStoredData.availableSources.size() > 0) {
				
				Source selectedSource = getSourceById(mGroupState.LockSourceId);
				if (selectedSource != null) {
					setSelectedSource(selectedSource.ID);
				}
			}
		}
	}

    /**
     * Full sync used by setupView; refreshGroup uses the variant without buttons, so buttons
     * hidden behind the spinner stay hidden until the confirmation or the spinner timeout calls
     * setupButtons.
     */
    private void syncWithGroupState() {
		syncWithGroupStateNoButtons();
        Log.d(TAG, "Syncing UI with group state (include buttons");
        setupButtons();
	}

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        // Asks the strategy to redo the channel option on each resume, so the channel label is
        // worked out again; a factory failure is ignored here.
        RecordSeriesFactory.getInstance(this)
                .done(new DoneCallback<RecordSeries>() {
                    @Override
                    public void onDone(RecordSeries recordSeriesAction) {
                        recordSeriesAction.setupChannelOption();
                    }
                });
        super.onResume();
    }

    /**
     * Drops view and state references; a spinner timeout that fires after this finds
     * mSchedulingSpinner null and looks it up again in mRootView.
     */
    @Override
	public void onDestroy() {
		super.onDestroy();

		//drop view references
		mNewEpisodesSelectorButton = null;
		mManageHdToggle = null;
		mSelectStationTextButton = null;
		mConfirmButton = null;
		mCancelButton = null;
		mChannelListLoader = null;

		mGroupState = null;

		if (mSchedulingSpinner != null) {
			// The spinner is hidden before its reference is dropped.
			mSchedulingSpinner.hide();
		}
		mSchedulingSpinner = null;
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "OnAttach");
		super.onAttach(activity);
	}

	/**
	 * Takes a channel choice from a result: only RESULT_OK with a "SourceID" extra is applied, and
	 * a null extra value resets the label to the auto text through setSelectedSource.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");

		if (data != null && resultCode == Activity.RESULT_OK) {
			if (data.getExtras() != null && data.getExtras().containsKey("SourceID")) {
                Log.d(TAG, "SourceID: " + data.getExtras().get("SourceID"));
				setSelectedSource((String) data.getExtras().get("SourceID"));
			}
		}
	}

	/**
	 * Returns null while the fragment is detached, and callers then send no request at all; the
	 * cast throws ClassCastException if the host is not Detail.
	 */
	private IGenericContextEventWorker getEventWorker() {
		IGenericContextEventWorker worker = null;
		Detail activity = (Detail)getActivity();

		if (activity != null) {
			worker = activity.getEventWorker();
		}
		return worker;
	}
	
	//------------ SCHEDULE OPTION ------------//

    private DoneCallback<Void> onDoneRefreshGroup() {
        return new DoneCallback<Void>() {
            @Override
            public void onDone(Void aVoid) {
                showSuccessfulScheduleChangeMessage();
            }
        };
    }

    /**
     * Fetches the group by ID, copies its state into the view model, broadcasts it, re-syncs the
     * options and then resolves; it has no fail handler, so a failed fetch leaves the returned
     * promise pending.
     */
    private Promise<Void, Void, Void> refreshGroup() {
        final DeferredObject<Void, Void, Void> deferredObject = new DeferredObject<Void, Void, Void>();
        new GroupWorker(getBaseActivity())
                .getDetail(getGroupDetail().ID)
                .done(new DoneCallback<GroupDetail>() {
                    @Override
                    public void onDone(GroupDetail groupDetail) {

                        //update the view model.
                        groupDetail.copyStateTo(mStoredData.groupDetail);

                        //anyone listening to this activity should have up to date data after
                        //this is re-broadcasted.
                        Intent broadcastIntent = new Intent("GROUP_STATE_CHANGED");
                        // Receivers match on the "GROUP_STATE_CHANGED" action and read the state
                        // for the current media server from the "state" extra.
                        broadcastIntent.putExtra("state", mStoredData.groupDetail.getState(SystemWorker.getCurrentMediaServerId()));
                        LocalBroadcastManager.getInstance(getBaseActivity()).sendBroadcast(broadcastIntent);

                        // Re-syncing clones the fresh state into mGroupState, so any unsaved edits
                        // are replaced.
                        syncWithGroupStateNoButtons();

                        deferredObject.resolve(null);
                    }
                });
        return deferredObject.promise();
    }

	/**
	 * Picks the button layout from mGroupState: for SERIES_FIRST_RUN_ONLY or SERIES_ALL it shows
	 * the modify label with cancel visible; for NONE, null or anything else it shows the confirm
	 * label and hides cancel. It does nothing until mGroupState and both buttons exist.
	 */
	private void setupButtons() {
        Log.d(TAG, "Setting up buttons");
		if (mGroupState != null && getConfirmButton() != null && getCancelButton() != null) {
			if (Constants.RECORD_ACTIONS.SERIES_FIRST_RUN_ONLY.equals(mGroupState.RecordAction)
					|| Constants.RECORD_ACTIONS.SERIES_ALL.equals(mGroupState.RecordAction)) {
				
	            // series recording is already setup
				
				getConfirmButton().setText(Helpers.getStringValue(R.string.btn_record_series_modify));
	            getConfirmButton().setVisibility(View.VISIBLE);
	            getCancelButton().setVisibility(View.VISIBLE);
	        } else { 

	            // series recording hasn't been setup yet
				
				getConfirmButton().setText(Helpers.getStringValue(R.string.btn_record_series_confirm));
	            getConfirmButton().setVisibility(View.VISIBLE);
	            getCancelButton().setVisibility(View.GONE);
	        }
		}
	}
	
	/**
	 * Hides both buttons only when both can be found.
	 */
	private void hideButtons() {
        Log.d(TAG, "Hiding buttons");
		if (getConfirmButton() != null && getCancelButton() != null) {
			getConfirmButton().setVisibility(View.GONE);
			getCancelButton().setVisibility(View.GONE);
		}
	}

	/**
	 * The user has chosen to change their series recording selections.
	 */
	public void onConfirmClick(View view) {
        Log.d(TAG, "Confirm clicked!");
		//check record action on group state and see if it is set to none. If it is set to none then the user has
		//not yet set a series recording and wants to confirm the settings they have made. If it is not set to none, then they are modifying
		//their series record so we need to undo the existing series recording first.

        String recordAction = mStoredData.groupDetail.getState(SystemWorker.getCurrentMediaServerId()).RecordAction;

        // A null RecordAction counts as NONE. The modify path gets a 60000 ms spinner timeout
        // instead of 30000 ms because it waits on the removal, which has its own 15000 ms
        // failsafe, before scheduling.
        if (recordAction != null && !Constants.RECORD_ACTIONS.NONE.equals(recordAction)) { //series recording undo necessary
            showSpinner(Helpers.getStringValue(R.string.scheduling), Helpers.getStringValue(R.string.series_recording_successful), 60000L);
            changeSeriesRecordingSettings();
        } else { //confirm the selections made
            showSpinner(Helpers.getStringValue(R.string.scheduling), Helpers.getStringValue(R.string.series_recording_successful));
            setupNewSeriesRecording();
        }
    }

    /**
     * Schedules the current settings; on failure the buttons come back, while the spinner is left
     * to its timeout.
     */
    protected void setupNewSeriesRecording() {
        makeScheduleRecordingsRequest()
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void aVoid) {
                        Log.d(TAG, "done record group!");
                        showSuccessfulScheduleChangeMessage();
                    }
                })
                .fail(new FailCallback<Void>() {
                    @Override
                    public void onFail(Void aVoid) {
                        Log.d(TAG, "fail record group!");
                        setupButtons();
                    }
                });
    }

	/**
	 * Removes the existing series without refreshing from the server, then schedules the new
	 * settings in changeRecordingSettingsScheduleStep.
	 */
	protected void changeSeriesRecordingSettings() {
		//make a series recording undo request
		final Promise<Void, Void, Void> removePromise = removeScheduledSeriesRecordings(false)
				.done(changeRecordingSettingsScheduleStep());

		//failsafe in case the undo never completes: go ahead with the scheduling step anyway
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (removePromise.isPending()) {
					changeRecordingSettingsScheduleStep().onDone(null);
				}
			}
		}, 15000L);
	}

    /**
     * Returns a new callback each time; it sends the schedule request and shows the confirmation
     * only on success, with no failure handling here.
     */
    private DoneCallback<Void> changeRecordingSettingsScheduleStep() {
        return new DoneCallback<Void>() {
            @Override
            public void onDone(Void aVoid) {
                makeScheduleRecordingsRequest()
                        .done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void aVoid) {
                                showSuccessfulScheduleChangeMessage();
                            }
                        });
            }
        };
    }

    /**
     * Resolves only after the schedule call succeeds and refreshGroup completes, and rejects when
     * the API call fails; with no event worker or a connect that never succeeds, nothing is sent
     * and the promise stays pending.
     */
    private Promise<Void, Void, Void> makeScheduleRecordingsRequest() {
        final DeferredObject<Void, Void, Void> deferredObject = new DeferredObject<Void, Void, Void>();

		/*
		*	Apply the pending settings to the group state up front
		*/
        GroupState groupState = getGroupDetail().getState(SystemWorker.getCurrentMediaServerId());
        // onConfirmClick has already read RecordAction before this overwrite, so its choice
        // between new and modify is not affected.
        groupState.overwrite(mGroupState);

        final IGenericContextEventWorker eventWorker = getEventWorker();

        if (eventWorker != null) {
            eventWorker.connect((Base)getActivity())
					.done(new DoneCallback<Void>() {
						@Override //success state
						public void onDone(Void aVoid) {
							// The listener is registered before the request goes out, so it is in
							// place for the events the request produces.
							eventWorker.registerEventSequenceListener(createSetupSeriesRecordingListener());

                            getScheduleApiCallObject()
									.make(false)
									.done(new DoneCallback<JSONObject>() {
										@Override
										public void onDone(JSONObject jsonObject) {
											refreshGroup()
                                                    .done(new DoneCallback<Void>() {
                                                        @Override
                                                        public void onDone(Void aVoid) {
                                                            deferredObject.resolve(null);

                                                            Log.d(TAG, "BROADCAST");
                                                        }
                                                    });
                                        }
                                    })
									.fail(new FailCallback<ApiCall.Error>() {
										@Override
										public void onFail(ApiCall.Error error) {
											deferredObject.reject(null);
										}
									});
						}
					});
        }

        return deferredObject.promise();
    }

	/**
	 * Builds a one-step EventSequenceListener whose next event may have action INSERT or DELETE
	 * and state REQUESTED or NONE, passing 10000L and null for the other arguments.
	 */
	private EventSequenceListener createSetupSeriesRecordingListener() {
		EventSequenceListener eventSequenceListener = new EventSequenceListener(null, null);

		java.util.List<tv.simple.model.event.EventInstanceState.ACTION> expectedActions = Arrays.asList(
				tv.simple.model.event.EventInstanceState.ACTION.INSERT,
				tv.simple.model.event.EventInstanceState.ACTION.DELETE);

		List<EventInstanceState.STATE> expectedStates = Arrays.asList(
				tv.simple.model.event.EventInstanceState.STATE.REQUESTED,
				tv.simple.model.event.EventInstanceState.STATE.NONE);

		eventSequenceListener.addNextEvent(expectedActions, expectedStates, null, 10000L, null);

		return eventSequenceListener;
	}

    /**
     * Request parameters come from mGroupState; for example, SERIES_FIRST_RUN_ONLY with an empty
     * LockSourceId and ScheduleOnlyHd true sends groupid, type=firstrun and onlyhd=true with no
     * source, while SERIES_ALL sends no type parameter.
     */
    private ApiCall getScheduleApiCallObject() {
        ApiCall apiCall = new ApiCall(Request.Methods.SCHEDULE_RECORD_GROUP, getBaseActivity())
				.addParam("groupid", mStoredData.groupDetail.ID);

        if (Constants.RECORD_ACTIONS.SERIES_FIRST_RUN_ONLY.equals(mGroupState.RecordAction)) {
            Log.d(TAG, "new recordings only");
            apiCall.addParam("type", "firstrun");
        }

        if (mGroupState.LockSourceId != null && !"".equals(mGroupState.LockSourceId)) {
            Log.d(TAG, "source id set");
            apiCall.addParam("source", mGroupState.LockSourceId);
        }

        if (mGroupState.ScheduleOnlyHd) {
            Log.d(TAG, "hd only is set");
            apiCall.addParam("onlyhd", "true");
        }

        return apiCall;
    }
	
	/**
	 * Check to see if the current recording action is set to something other than none. If that is the case,
	 * display the success message so the user is at least informed that something has happened in the background.
	 */
	private void displaySuccessIfNoEventsAreComing() {
		// Reads the group detail's state, not mGroupState; besides the message it raises
		// SERIES_RECORDING_SET_UP on the event bus.
		String recordAction = mStoredData.groupDetail.getState(SystemWorker.getCurrentMediaServerId()).RecordAction;

		if (recordAction != null && !Constants.RECORD_ACTIONS.NONE.equals(recordAction)) {
			showSuccessfulScheduleChangeMessage();
			getEventBus().triggerVoidEvent(BUS.SERIES_RECORDING_SET_UP.code());
		}
	}

	//------------ CANCEL ACTION ------------//
	
	public void onCancelClick(View view) {
		displayRemoveRecordingConfirmation()
				.done(new DoneCallback<Void>() {
					@Override
					public void onDone(Void aVoid) {
						showSpinner(Helpers.getStringValue(R.string.unscheduling), Helpers.getStringValue(R.string.unscheduling_complete));
						removeScheduledSeriesRecordings(true)
								.done(new DoneCallback<Void>() {
									@Override
									public void onDone(Void aVoid) {
										showSuccessfulScheduleChangeMessage();
									}
								});
					}
				});
	}

	/**
	 * The returned promise resolves when the user confirms the dialog.
	 */
	private Promise<Void, Void, Void> displayRemoveRecordingConfirmation() {
		return new SimpleTvConfirmationDialog(getBaseActivity())
				.showConfirmation(Helpers.getStringValue(R.string.confirm_delete_series));
	}

	/**
	 * Inserts a context event listener to connect to the socket and prepare to listen for context events.
	 * 
	 * If successful, it removes the series recordings. If applicable, afterwards the group details are refreshed.
	 */

	private Promise<Void, Void, Void> removeScheduledSeriesRecordings(final boolean refreshFromServerOnComplete) {
		final DeferredObject<Void, Void, Void> deferredObject = new DeferredObject<Void, Void, Void>();

		final IGenericContextEventWorker eventWorker = getEventWorker();

		if (eventWorker != null) {
			eventWorker.connect((Base)getActivity())
					.done(new DoneCallback<Void>() {
						@Override
						public void onDone(Void aVoid) {
							final EventSequenceListener eventSequenceListener = new EventSequenceListener(null, null);
							// The listener waits for a single DELETE event in state NONE, with
							// 10000L and null passed for the other arguments.
							eventSequenceListener.addNextEvent(
                                    tv.simple.model.event.EventInstanceState.ACTION.DELETE,
                                    tv.simple.model.event.EventInstanceState.STATE.NONE, null,
                                    10000L, null
                            );

							eventWorker.registerEventSequenceListener(eventSequenceListener);

							makeCancelScheduledRecordingsRequest()
									.done(new DoneCallback<JSONObject>() {
										@Override
										public void onDone(JSONObject jsonObject) {
											Log.d(TAG, "done unschedule group first call!");

											// The modify path passes false because its schedule
											// step ends with its own refreshGroup.
											if (!refreshFromServerOnComplete) {
												deferredObject.resolve(null);
											}
											else {
												refreshGroup()
														.done(new DoneCallback<Void>() {
															@Override
															public void onDone(Void aVoid) {
																deferredObject.resolve(null);
															}
														});
											}
										}
									})
									.fail(new FailCallback<ApiCall.Error>() {
										@Override
										public void onFail(ApiCall.Error error) {
											Log.d(TAG, "fail unschedule group!");
											setupButtons();
										}
									});
						}
					});
		}
		return deferredObject.promise();
	}

	/**
	 * Uses the same endpoint as scheduling, but with the DELETE verb and only the groupid
	 * parameter.
	 */
	private Promise<JSONObject, ApiCall.Error, Void> makeCancelScheduledRecordingsRequest() {
		return new ApiCall(Request.Methods.SCHEDULE_RECORD_GROUP, getBaseActivity())
				.addParam("groupid", mStoredData.groupDetail.ID)
				.setVerb(Request.VERB.DELETE)
				.make(false);
	}

	//------------ MISC HELPERS ------------//
	
	/**
	 * Hides the buttons and shows the confirmation message on the spinner.
	 * Once the confirmation has been shown, the buttons are set up again.
	 */
	private void showSuccessfulScheduleChangeMessage() {
        Log.d(TAG, "Showing confirmation");
		// Returns early when no spinner has been shown yet, so the buttons are left untouched.
		if (mSchedulingSpinner == null) {
			return;
		}
		hideButtons();

		mSchedulingSpinner.showConfirmation(new IListener<Void>() {
			@Override
			public void onComplete(Void result) {
                Log.d(TAG, "Confirmation duration reached. Hiding spinner.");
                FragmentActivity activity = getActivity();
				// getActivity is null once the fragment is detached, and the buttons are then not
				// touched.
				if (activity != null) {
					setupButtons();
				}
			}
		});
	}

    /**
     * Uses SPINNER_TIMEOUT_MS, which is 30000 ms.
     */
    private void showSpinner(final String scheduling, String confirmMessage) {
        showSpinner(scheduling, confirmMessage, SPINNER_TIMEOUT_MS);
    }
	
	/**
	 * Each call re-finds the spinner, hides the buttons, starts the spinner with a fresh UUID tag
	 * and posts a timeout. Example: confirm at 0 s tags A with a 30 s timeout, and cancel at 10 s
	 * retags B; at 30 s the A runnable sees tag B and does nothing.
	 */
	private void showSpinner(final String scheduling, String confirmMessage, long timeout) {
        Log.d(TAG, "Showing spinner");
		mSchedulingSpinner = (InlineSpinnerView)mRootView.findViewById(R.id.record_series_progress);
		hideButtons();

		mSchedulingSpinner.setSpinningMessage(scheduling)
				.setConfirmationMessage(confirmMessage)
				.setConfirmDurationMS(CONFIRM_DURATION_MS)
				.showSpinner();

		//tag this spinner so this timeout doesn't impact a different one
		final UUID spinnerInstanceUUID = UUID.randomUUID();
		mSchedulingSpinner.setTag(spinnerInstanceUUID);

		//Don't keep this spinner going forever
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// onDestroy may have cleared the reference, so it is looked up again from the
				// retained root.
				if(mSchedulingSpinner == null) {
					mSchedulingSpinner = (InlineSpinnerView)mRootView.findViewById(R.id.record_series_progress);
				}

				// Only a spinner that is still visible and still carries this call's tag is
				// stopped; the group is then refreshed before the buttons return and
				// SERIES_RECORDING_SET_UP fires.
				if (mSchedulingSpinner.getVisibility() == View.VISIBLE
						&& spinnerInstanceUUID.equals(mSchedulingSpinner.getTag())) {
                    Log.d(TAG, "Spinner timeout. Hide spinner and setupButtons");
					mSchedulingSpinner.hide();
					refreshGroup()
                            .done(new DoneCallback<Void>() {
                                @Override
                                public void onDone(Void aVoid) {
                                    setupButtons();
									getEventBus().triggerVoidEvent(BUS.SERIES_RECORDING_SET_UP.code());
                                }
                            });
				}
			}
		}, timeout);
	}


	/**
	 * Stores the ID in mGroupState even when the channel list is not loaded, and updates the label
	 * only when the list exists. A null or empty ID shows the auto text; an ID that matches no
	 * loaded source leaves the label unchanged. Null list entries are skipped.
	 */
	private void setSelectedSource(String sourceId) {
		mGroupState.LockSourceId = sourceId;

		if (mStoredData.availableSources != null) {
			if (mGroupState.LockSourceId == null || "".equals(mGroupState.LockSourceId)) {

				getSelectStationTextButton().setText(Helpers.getStringValue(R.string.auto));
			}
			else {
				for(Source source : mStoredData.availableSources) {
					if (source != null && mGroupState.LockSourceId != null && source.ID.equals(mGroupState.LockSourceId)) {
						getSelectStationTextButton().setText(String.format(Helpers.getStringValue(R.string.group_channel_format), source.StationIdent,
								source.ChannelID));
						mGroupState.LockSourceId = source.ID;

						break;
					}
				}
			}
		}
	}

    /**
     * Wires the channel button, then either labels it from the loaded list or loads the list
     * first; the loading branch adds to availableSources, so the view model must supply a non-null
     * list.
     */
    public void setupChannelOption() {
        getSelectStationTextButton().setOnClickListener(new ClickListener<RecordSeriesFragment>(this, "onChannelSelectorClicked"));

		//do we have the actual channel list?
		if (mStoredData.availableSources != null && mStoredData.availableSources.size() > 0) {
			if (mGroupState.LockSourceId == null || "".equals(mGroupState.LockSourceId)) {
				setSelectedSource(null);
			}
			else {
				setSelectedSource(mGroupState.LockSourceId);
			}
		}
		else {
			// Flattens every item's instances into source IDs and removes duplicates; for example,
			// instances on s1, s1 and s2 give two lookups.
			FunctionalList<String> sourceIds = new FunctionalList<Item>(mStoredData.groupDetail.Items)
					.selectAll(itemToInstances())
					.map(instanceToSourceId())
					.unique();

			//wait until all have been resolved...
			mChannelListLoader = new AfterDeferred(sourceIds.size());

			//add the root channel for auto selection
			mStoredData.availableSources.add(null);

			//Iterate through each unique source, and add it to the list...
			sourceIds.each(new FunctionalList.Each<String>() {
				@Override
				public void run(String sourceId) {
					new SourceWorker(getBaseActivity())
							.getSource(sourceId)
							.done(new DoneCallback<Source>() {
								@Override
								public void onDone(Source source) {
									// Sources are appended as lookups finish, so the list order
									// follows completion order rather than request order.
									mStoredData.availableSources.add(source);
									// onDestroy clears the loader, so late results are only added
									// to the list.
									if (mChannelListLoader != null) {
										mChannelListLoader.resolve(null)	;
									}
								}
							})
							.fail(new FailCallback<Void>() {
								@Override
								public void onFail(Void aVoid) {
									if (mChannelListLoader != null) {
										mChannelListLoader.reject(null);
									}
								}
							});
				}
			});

			// Only success is handled, so if any lookup fails the label is not set here.
			mChannelListLoader.done(new DoneCallback<Void>() {
				@Override
				public void onDone(Void aVoid) {
					if (mGroupState.LockSourceId == null || "".equals(mGroupState.LockSourceId)
							|| mStoredData.availableSources == null || mStoredData.availableSources.size() <= 0) {
						setSelectedSource(null);
					}
					else {
						Source selectedSource = getSourceById(mGroupState.LockSourceId);
						if (selectedSource != null) {
							setSelectedSource(selectedSource.ID);
						}
					}
				}
			});
		}
	}

	/**
	 * With an empty list the launch depends on the loader: while it is pending the launch waits
	 * until it settles either way, once settled it launches at once, and with no loader the click
	 * does nothing.
	 */
	public void onChannelSelectorClicked(View view) {
		if (mStoredData.availableSources.size() == 0) {
			//did the data fail to load?
			if (mChannelListLoader != null) {
				if (mChannelListLoader.isPending()) {
					mChannelListLoader.always(new AlwaysCallback<Void, Void>() {
						@Override
						public void onAlways(Promise.State state, Void aVoid, Void aVoid2) {
							launchChannelSelectActivity();
						}
					});
				}
				else {
					launchChannelSelectActivity();
				}
			}
		}
		else {
			launchChannelSelectActivity();
		}
	}

	/**
	 * Replaces the record_series_tab container with ChannelSelectFragment and adds the change to
	 * the back stack, so Back returns here; the live mGroupState object is passed, not a copy.
	 */
	private void launchChannelSelectActivity() {
		ChannelSelectFragment.ViewModel model = new ChannelSelectFragment.ViewModel(new SourceList(mStoredData.availableSources), mGroupState);
		getActivity()
				.getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.record_series_tab, new ChannelSelectFragment(model), RecordSeriesFragment.TAG)
				.addToBackStack(null)
				.commit();
	}

	/**
	 * Maps each item to its list of instances for the selectAll flattening in setupChannelOption.
	 */
	private FunctionalList.Select<Item, ItemInstance> itemToInstances() {
		return new FunctionalList.Select<Item, ItemInstance>() {
			@Override
			public java.util.List<ItemInstance> run(Item item) {
				return item.Instances;
			}
		};
	}

	/**
	 * Maps an instance to its SourceID; unique() then removes duplicates.
	 */
	private FunctionalList.Map<ItemInstance, java.lang.String> instanceToSourceId() {
		return new FunctionalList.Map<ItemInstance, java.lang.String>() {
			@Override
			public String run(ItemInstance instance) {
				return instance.SourceID;
			}
		};
	}

	/**
	 * Linear search that skips the null auto entry; returns null when no source matches, including
	 * when id is null.
	 */
	public Source getSourceById(String id) {
		for(Source source : mStoredData.availableSources) {
			if (source != null && source.ID.equals(id)) {
				return source;
			}
		}
		return null;
	}

	//------------ HD OPTION ------------//
	
	private void setupHdOption() {
		ToggleButton manageHdSelector = getManageHdToggle();
		// HD only is forced off when RecordAction is NONE or the flag is already off; for example,
		// a NONE state that still has ScheduleOnlyHd true is cleared to false.
		if (Constants.RECORD_ACTIONS.NONE.equals(mGroupState.RecordAction) || !mGroupState.ScheduleOnlyHd) {
			mGroupState.ScheduleOnlyHd = false;
			manageHdSelector.setChecked(false);
		}
		else {
			manageHdSelector.setChecked(true);
		}

		// setOnTouchListener replaces any earlier listener, so repeated syncs do not stack
		// handlers.
		setupManageHdTouchHandlers(manageHdSelector);
	}
	
	/**
	 * A horizontal fling sets the toggle directly and a confirmed single tap only copies its
	 * state. The touch listener returns the detector's result, so touches the detector does not
	 * consume still reach the ToggleButton, which toggles itself on a tap.
	 */
	private void setupManageHdTouchHandlers(final ToggleButton toggleButton) {
		final GestureDetector gestureDetector =  new GestureDetector(getActivity(), new ToggleButtonSwipeDetector() {
			@Override
			public void toggleOn() {
				toggleButton.setChecked(true);
				onManageHdToggleClicked(toggleButton);
			}

			@Override
			public void toggleOff() {
				toggleButton.setChecked(false);
				onManageHdToggleClicked(toggleButton);
			}

			@Override
			public boolean onClick() {
				onManageHdToggleClicked(toggleButton);

				return false;
			}
		});
		toggleButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
	
	/**
	 * Copies the toggle's checked state into mGroupState; the view argument is not read.
	 */
	private void onManageHdToggleClicked(View view) {
		mGroupState.ScheduleOnlyHd = getManageHdToggle().isChecked();
	}
	
	//------------ NEW EPISODES OPTION ------------//
	
	private void setupEpisodeSettings() {
		if(Constants.RECORD_ACTIONS.SERIES_ALL.equals(mGroupState.RecordAction)) {
			getNewEpisodesToggle().setChecked(false);
		}
		else if (Constants.RECORD_ACTIONS.SERIES_FIRST_RUN_ONLY.equals(mGroupState.RecordAction)) {
			getNewEpisodesToggle().setChecked(true);
		}
		else {
			getNewEpisodesToggle().setChecked(false);
		}

		getNewEpisodesToggle().setChecked(Constants.RECORD_ACTIONS.SERIES_FIRST_RUN_ONLY.equals(mGroupState.RecordAction));
		setupEpisodeSettingsTouchHandlers(getNewEpisodesToggle());
	}

	/**
	 * Uses the same fling and tap handling as the HD toggle, feeding onNewEpisodesToggleClicked.
	 */
	private void setupEpisodeSettingsTouchHandlers(final ToggleButton toggleButton) {
		final GestureDetector gestureDetector =  new GestureDetector(getActivity(), new ToggleButtonSwipeDetector() {
			@Override
			public void toggleOn() {
				toggleButton.setChecked(true);
				onNewEpisodesToggleClicked(toggleButton);
			}

			@Override
			public void toggleOff() {
				toggleButton.setChecked(false);
				onNewEpisodesToggleClicked(toggleButton);
			}

			@Override
			public boolean onClick() {
				onNewEpisodesToggleClicked(toggleButton);

				return false;
			}
		});
		toggleButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
	
	/**
	 * Any change sets a series action, so a state that was NONE becomes SERIES_ALL or
	 * SERIES_FIRST_RUN_ONLY in mGroupState; the button labels are not recomputed here.
	 */
	public void onNewEpisodesToggleClicked(View view) {
		String checkListResult = getNewEpisodesToggle().isChecked()
				? Constants.RECORD_ACTIONS.SERIES_FIRST_RUN_ONLY.toString()
				: Constants.RECORD_ACTIONS.SERIES_ALL.toString();

		mGroupState.RecordAction = checkListResult;
	}
	
	
	//------------ VIEW HELPER GETTERS ------------//
	
	private ToggleButton getNewEpisodesToggle() {
		if (mNewEpisodesSelectorButton == null) {
			mNewEpisodesSelectorButton = (ToggleButton)ViewHelpers.getView(R.id.record_new_series_toggle, mRootView);
		}
		
		return mNewEpisodesSelectorButton;
	}
	
	private ToggleButton getManageHdToggle() {
		if (mManageHdToggle == null) {
			mManageHdToggle = (ToggleButton)ViewHelpers.getView(R.id.manage_hd_toggle, mRootView);
		}
		
		return mManageHdToggle;
	}
	
	private Button getSelectStationTextButton() {
		if (mSelectStationTextButton == null) {
			mSelectStationTextButton = (Button)ViewHelpers.getView(R.id.spinner, mRootView);
		}
		
		return mSelectStationTextButton;
	}
	
	/**
	 * The click handler is named by the string "onConfirmClick", so that public method and this
	 * string must stay in step.
	 */
	private Button getConfirmButton() {
		if (mConfirmButton  == null) {
			mConfirmButton = (Button)ViewHelpers.getView(R.id.btn_record, mRootView);
			mConfirmButton.setOnClickListener(new ClickListener<RecordSeriesFragment>(this, "onConfirmClick"));
		}
		return mConfirmButton;
	}
	
	private Button getCancelButton() {
		if (mCancelButton  == null) {
			mCancelButton = (Button)ViewHelpers.getView(R.id.btn_cancel, mRootView);
			// Likewise, "onCancelClick" here must match the public method's name.
			mCancelButton.setOnClickListener(new ClickListener<RecordSeriesFragment>(this, "onCancelClick"));
		}
		return mCancelButton;
	}

    @Override
    protected String getStorageKey() {
        return Constants.STORAGE_KEYS.RECORD_SERIES.toString();
    }

    /**
	 * Extend this to only be required to implement three methods:
	 * 1. toggleOn
	 * 2. toggleOff
	 * 3. onClick
	 */
	private abstract class ToggleButtonSwipeDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;

			//check to see if it was a horizontal swipe
			if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
				if (e1.getX() < e2.getX()) {
					toggleOn();
				}
				else {
					toggleOff();
				}

				result = true;
			}
			else {
				result = super.onFling(e1, e2, velocityX, velocityY);
			}

			return result;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return onClick();
		}

		abstract public void toggleOn();
		abstract public void toggleOff();
		abstract public boolean onClick();
	}
}
