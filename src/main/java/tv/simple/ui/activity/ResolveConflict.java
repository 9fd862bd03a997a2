/*
 * Lets the user settle a scheduling conflict by picking one group of conflicting recordings to
 * cancel. The stored data, a list of lists of conflict entries, becomes one solution per inner
 * list. Once the event worker connects, each solution gets a view, and its cancel click sends
 * stop-recording requests for every instance in that group. If all requests succeed, the screen
 * broadcasts the changed recording states locally and returns the canceled instance ids with the
 * original instance id and action. Any failure returns a canceled result instead, and both
 * outcomes close the screen.
 */
package tv.simple.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.FunctionalList;
import com.caldavex.helpers.utility.Helpers;

import java.io.Serializable;
import java.util.List;

import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

import tv.simple.R;
import tv.simple.config.Constants;
import tv.simple.config.EVENTS;
import tv.simple.mixins.activities.SimpleTvLoadingSpinner;
import tv.simple.model.ResolveConflictSolution;
import tv.simple.model.ResolveConflictSolutionList;
import tv.simple.model.ScheduleConflictInfo;
import tv.simple.model.event.Action;
import tv.simple.ui.view.ResolveConflictSolutionView;
import tv.simple.worker.DetailWorker;
import tv.simple.worker.EventWorker;

public class ResolveConflict extends SimpleTvActivity<ResolveConflictSolutionList> {
    public static final String TAG = "RESOLVE-CONFLICT";
    /**
     * Extra keys for the incoming intent; the instance id and action read in onCreate are echoed
     * back unchanged in the success result.
     */
    public static final String INTENT_ACTION = "Action";
    public static final String INTENT_INSTANCE_ID = "InstanceId";
    public static final String INTENT_PLAY = "Play";
    /**
     * Extra key for the String array of instance ids canceled by the chosen solution.
     */
    public static final String CANCELED_INSTANCES = "CanceledInstances";

    private LinearLayout mOptionsContainer;
    /**
     * Both stay null when the starting intent lacks the extra; a null action makes the button
     * label fall back to the record text.
     */
    private String mInstanceIdToRecord;
    private String mAction;
    private SimpleTvLoadingSpinner mSpinner;
    private EventWorker mEventWorker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are copied only when their key is present, so a missing key leaves the field
        // null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(INTENT_INSTANCE_ID)) {
                mInstanceIdToRecord = getIntent().getStringExtra(INTENT_INSTANCE_ID);
            }
            if (getIntent().getExtras().containsKey(INTENT_ACTION)) {
                mAction = getIntent().getStringExtra(INTENT_ACTION);
            }
        }

        setContentView(R.layout.activity_resolve_conflict);

        // Options and buttons are built only once the connect promise resolves; until then the
        // screen has no options, and the cancel requests later pass this same worker to
        // DetailWorker.
        getEventWorker().connect().done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void aVoid) {
                ResolveConflict.this.setupPageElements();
            }
        });
    }

    /**
     * Casts without checking, so stored data must be a List of Lists of ScheduleConflictInfo,
     * otherwise a ClassCastException is thrown here or in the loop; the nth inner list becomes the
     * nth solution and so the nth option view.
     */
    @Override
    protected ResolveConflictSolutionList parseStoredData(Serializable storedData) {
        @SuppressWarnings("unchecked")
        List<List<ScheduleConflictInfo>> untypedList = (List<List<ScheduleConflictInfo>>) storedData;
        ResolveConflictSolutionList solutionList = new ResolveConflictSolutionList();

        for (List<ScheduleConflictInfo> solutionGroup : untypedList) {
            solutionList.add(new ResolveConflictSolution(solutionGroup));
        }

        return solutionList;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconnects after onPause disconnected; on first start this follows onCreate's own
        // connect call on the same worker.
        getEventWorker().connect();
    }

    @Override
    protected void onPause() {
        getEventWorker().disconnect();
        super.onPause();
    }

    private void setupPageElements() {
        setupOptions();
        setupButtons();
    }

    private void setupOptions() {
        // Needs mStoredData to be non-null here; one view is added per solution, in list order,
        // each wired to the same cancel listener.
        for (ResolveConflictSolution option : mStoredData) {
            ResolveConflictSolutionView resolveView = new ResolveConflictSolutionView(this, option);
            resolveView.setCancelClickListener(mOnCancelClickListener);
            getOptionsContainer().addView(resolveView);
        }
    }

    /**
     * Shared by every option view; the solution handed back identifies which group of recordings
     * to cancel.
     */
    private final IListener<ResolveConflictSolution> mOnCancelClickListener = new IListener<ResolveConflictSolution>() {
        @Override
        public void onComplete(ResolveConflictSolution selectedSolution) {
            ResolveConflict.this.onRecordingSelected(selectedSolution);
        }
    };

    private void onRecordingSelected(final ResolveConflictSolution selectedSolution) {
        // A new manager is made per selection; the requests array is sized so toArray fills it in
        // place.
        DeferredManager deferredManager = new DefaultDeferredManager();
        List<String> instanceIdsToCancel = getInstanceIdsToCancel(selectedSolution);
        Promise[] requests = new Promise[instanceIdsToCancel.size()];

        // Shown before any request starts and hidden in both the done and the fail callback.
        getLoadingSpinner().showSpinner(null, Helpers.getStringValue(R.string.canceling));
        List<Promise> promises = makeCancelRequests(instanceIdsToCancel);

        // when() joins all promises: done fires after every stop request resolves, fail fires on
        // the first rejection. Example: a solution holding instances A and B issues two
        // stopRecording calls, and success returns CANCELED_INSTANCES = [A, B].
        deferredManager.when(promises.toArray(requests)).done(new DoneCallback<MultipleResults>() {

            @Override
            public void onDone(MultipleResults oneResults) {
                getLoadingSpinner().hideSpinner();
                broadcastStopRecordingEvent(selectedSolution);

                Intent resumeIntent = new Intent();
                resumeIntent.putExtra(INTENT_INSTANCE_ID, mInstanceIdToRecord);
                resumeIntent.putExtra(INTENT_ACTION, mAction);
                // ACTIVITY_TAG lets the receiver tell which screen produced the result; ResumePlay
                // sets the same key.
                resumeIntent.putExtra("ACTIVITY_TAG", TAG);

                // Rebuilt from selectedSolution with the same mapping as getInstanceIdsToCancel,
                // so it holds the same ids as the requests.
                String[] canceledInstances = new FunctionalList<ScheduleConflictInfo>(selectedSolution)
                        .map(new FunctionalList.Map<ScheduleConflictInfo, String>() {
                            public String run(ScheduleConflictInfo argument) {
                                return argument.InstanceId;
                            }
                        }).toArray(new String[selectedSolution.size()]);

                resumeIntent.putExtra(CANCELED_INSTANCES, canceledInstances);

                setResult(Activity.RESULT_OK, resumeIntent);
                finish();
            }

        }).fail(new FailCallback<OneReject>() {
            @Override
            public void onFail(OneReject oneReject) {
                getLoadingSpinner().hideSpinner();
                // No extras are attached on failure, even if some stop requests in the group had
                // already succeeded.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Sends two local broadcasts per conflict entry: a group event marking the group as not
     * recording, and an instance event setting the instance state to NONE.
     */
    private void broadcastStopRecordingEvent(ResolveConflictSolution selectedSolution) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

        for (ScheduleConflictInfo conflict : selectedSolution) {
            Intent groupEvent = new Intent("GROUP_RECORD_STATE_CHANGED");
            groupEvent.putExtra("GROUP_ID", conflict.GroupId);
            groupEvent.putExtra(Constants.IS_IN_RECORD, false);

            Intent instanceEvent = new Intent("INSTANCE_RECORD_STATE_CHANGED");
            instanceEvent.putExtra("INSTANCE_ID", conflict.InstanceId);
            instanceEvent.putExtra("NEW_INSTANCE_STATE", Constants.INSTANCE_STATE.NONE.toString());
            instanceEvent.putExtra(Constants.IS_IN_RECORD, false);

            lbm.sendBroadcast(groupEvent);
            lbm.sendBroadcast(instanceEvent);
        }
    }

    /**
     * Registers a listener for SCHEDULE_DELETEGROUP events: COMPLETED calls onComplete with null,
     * FAILED calls nothing, and stopListeningOn reports true for both end states.
     */
    private void listenForApiCancellationConfirmation(final IListener<Void> onComplete) {
        getEventWorker().registerEventApiListener(
                new EventWorker.EventApiListener(EVENTS.ACTIONS.SCHEDULE_DELETEGROUP) {
                    @Override
                    public void onEvent(EVENTS.STATES state, Action action) {
                        switch (state) {
                            case COMPLETED:
                                onComplete.onComplete(null);
                                break;
                            case FAILED:
                                break;
                        }
                    }

                    @Override
                    public boolean stopListeningOn(EVENTS.STATES state) {
                        return state == EVENTS.STATES.COMPLETED
                                || state == EVENTS.STATES.FAILED;
                    }
                });
    }

    @Override
    public EventWorker getEventWorker() {
        if (mEventWorker == null) {
            mEventWorker = new EventWorker(this);
        }

        return mEventWorker;
    }

    /**
     * One DetailWorker serves every request, with one stopRecording promise per id; duplicate ids
     * produce duplicate requests.
     */
    private List<Promise> makeCancelRequests(List<String> instanceIdsToCancel) {
        final DetailWorker detailWorker = new DetailWorker(this);

        return new FunctionalList<String>(instanceIdsToCancel)
                .map(new FunctionalList.Map<String, Promise>() {
                    public Promise run(String instanceId) {
                        return detailWorker.stopRecording(getEventWorker(), instanceId, ResolveConflict.this);
                    }
                });
    }

    private List<String> getInstanceIdsToCancel(ResolveConflictSolution solution) {
        return new FunctionalList<ScheduleConflictInfo>(solution).map(
                new FunctionalList.Map<ScheduleConflictInfo, String>() {
                    @Override
                    public String run(ScheduleConflictInfo info) {
                        return info.InstanceId;
                    }
                });
    }

    private LinearLayout getOptionsContainer() {
        return (LinearLayout) mViewCache.getView(R.id.conflict_resolution_options);
    }

    private void setupButtons() {
        // This button closes the screen without setting a result, which Android reports to the
        // caller as RESULT_CANCELED.
        Button cancelButton = (Button) mViewCache.getView(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResolveConflict.this.finish();
            }
        });

        // The label depends on the incoming action: "Play" picks the play text, and any other
        // value, including null, picks the record text.
        String playButtonText = Helpers.getStringValue(INTENT_PLAY.equals(mAction)
                ? R.string.tune_conflict_play_button
                : R.string.tune_conflict_record_button);

        cancelButton.setText(playButtonText);
    }

    private SimpleTvLoadingSpinner getLoadingSpinner() {
        // Created on first use and reused, so hideSpinner reaches the same spinner that
        // showSpinner opened.
        if (mSpinner == null) {
            mSpinner = new SimpleTvLoadingSpinner(this);
        }

        return mSpinner;
    }
}
