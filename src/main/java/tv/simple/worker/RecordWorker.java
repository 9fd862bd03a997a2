/*
 * Starts, stops and overwrites a recording for one item instance, and gives back a jdeferred
 * promise that resolves with the resulting instance state. Each public entry point creates a
 * DeferredObject. It may show a confirmation dialog, and for a new recording it checks storage
 * first. It then asks DetailWorker to start or stop. On success it sends a local broadcast with
 * the new state. On failure it sends a broadcast and may show an alert or open the
 * conflict-resolution screen. Each request also posts a 15-second timer that rejects the promise
 * and broadcasts a timeout action if the promise is still pending.
 */
package tv.simple.worker;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import java.util.Arrays;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.R;
import tv.simple.config.Constants;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;
import tv.simple.mixins.activities.starters.ResolveConflictActivityStarter;
import tv.simple.model.InstanceState;
import tv.simple.model.ItemInstance;
import tv.simple.model.ScheduleConflict;
import tv.simple.model.ScheduleConflictInfo;
import tv.simple.model.event.EventInstanceState;
import tv.simple.model.system.StorageDeviceStates;
import tv.simple.ui.activity.SimpleTvActivity;

public class RecordWorker {
    private static final String TAG = "RECORD-WORKER";
    /**
     * 1000 * 15 = 15000 ms, so a request still pending after 15 seconds is treated as timed out by
     * setupTimeout.
     */
    private static final long RECORD_INSTANCE_TIMEOUT = 1000 * 15;
    /**
     * Stored as Base, but the constructor only accepts a SimpleTvActivity, and getEventWorker
     * casts it back to that type.
     */
    private final Base mContext;
    /**
     * May be null; handleFailedRecord then starts the conflict screen from the activity instead of
     * from this fragment.
     */
    private final Fragment mFragment;
    /**
     * Created on first use by getDetailWorker and reused after that.
     */
    private DetailWorker mDetailWorker;
    /**
     * Created on first use by getSystemWorker; it is only needed for the storage check before a
     * prompted recording.
     */
    private SystemWorker mSystemWorker;

    public RecordWorker(SimpleTvActivity context, Fragment fragment) {
        mContext = context;
        mFragment = fragment;
    }

    /**
     * The promise rejects at once with null when the instance is null. Its progress fires when the
     * user confirms, and it settles from the stop request or its timeout.
     */
    public Promise<Constants.INSTANCE_STATE, Void, Void> stopRecording(ItemInstance instance) {
        final DeferredObject<Constants.INSTANCE_STATE, Void, Void> deferredObject = new DeferredObject<>();

        confirmAndStop(instance, deferredObject);
        return deferredObject.promise();
    }

    public Promise<Constants.INSTANCE_STATE, Void, Void> scheduleRecording(ItemInstance instance) {
        return scheduleRecording(instance, true);
    }

    /**
     * A null instance becomes an empty ID, and the prompted path rejects an empty ID before any
     * dialog is shown.
     */
    public Promise<Constants.INSTANCE_STATE, Void, Void> scheduleRecording(ItemInstance instance, boolean displayPrompt) {
        if(instance != null) {
            return scheduleRecording(instance.ID, displayPrompt);
        }
        else {
            return scheduleRecording("", displayPrompt);
        }
    }

    /**
     * When displayPrompt is true, the request goes through the storage check and the confirmation
     * dialog. When it is false, the record request is sent at once with no UI.
     */
    public Promise<Constants.INSTANCE_STATE, Void, Void> scheduleRecording(String instanceId, boolean displayPrompt) {
        final DeferredObject<Constants.INSTANCE_STATE, Void, Void> deferredObject = new DeferredObject<>();

        if(displayPrompt) {
            confirmAndRecord(instanceId, deferredObject);
        }
        else {
            makeRecordInstanceRequest(instanceId, deferredObject);
        }

        return deferredObject.promise();
    }

    public void notifyFailureReason(ItemInstance instance) {
        notifyFailedRecording(instance);
    }

    /**
     * On confirmation, the existing recording is deleted first and then recorded again. Declining
     * the dialog rejects the promise.
     */
    public Promise<Constants.INSTANCE_STATE, Void, Void> overwriteRecording(ItemInstance instance) {
        final DeferredObject<Constants.INSTANCE_STATE, Void, Void> deferredObject = new DeferredObject<>();

        confirmAndOverwriteRecording(instance, deferredObject);
        return deferredObject.promise();
    }

    /**
     * The stop request is sent only from the dialog's done callback, so it never runs until the
     * user confirms.
     */
    private void confirmAndStop(final ItemInstance instance, final DeferredObject<Constants.INSTANCE_STATE, Void, Void> deferredObject) {
        if(instance == null) {
            deferredObject.reject(null);
        }
        else {
            new SimpleTvConfirmationDialog(mContext).showConfirmation(Helpers.getStringValue(R.string.confirm_stop_record)).done(new DoneCallback<Void>() {
                @Override
                public void onDone(Void result) {
                    // notify(null) tells progress listeners that the user has confirmed, before
                    // the network request starts.
                    deferredObject.notify(null);
                    makeStopRecordingInstanceRequest(instance.ID, deferredObject);
                }
            });
        }
    }

    /**
     * The order matters: the storage state check must succeed before the confirmation is shown. A
     * failed check shows the no-storage warning and rejects, so the user is never asked to confirm
     * a recording that cannot be stored.
     */
    private void confirmAndRecord(final String instanceId, final DeferredObject<Constants.INSTANCE_STATE, Void, Void> deferredObject) {
        if(instanceId == null || "".equals(instanceId)) {
            deferredObject.reject(null);
        }
        else {
            getSystemWorker().checkCurrentMediaServerStorageDeviceState().done(new DoneCallback<StorageDeviceStates>() {
                @Override
                public void onDone(StorageDeviceStates storageDeviceStates) {
                    new SimpleTvConfirmationDialog(mContext).showConfirmation(Helpers.getStringValue(R.string.confirm_record)).done(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void result) {
                            // Progress is signalled just before the record request so callers can
                            // react to the confirmation.
                            deferredObject.notify(null);
                            makeRecordInstanceRequest(instanceId, deferredObject);
                        }
                    });
                }
            }).fail(new FailCallback<StorageDeviceStates>() {
                @Override
                public void onFail(StorageDeviceStates storageDeviceStates) {
                    showNoStorageAttachedWarning();

                    deferredObject.reject(null);
                }
            });
        }
    }

    /**
     * Uses the four-string form of showConfirmation. The done path deletes and re-records, and the
     * fail path rejects with null.
     */
    private void confirmAndOverwriteRecording(final ItemInstance instance, final DeferredObject<Constants.INSTANCE_STATE, Void, Void> deferredObject) {
        if(instance == null) {
            deferredObject.reject(null);
        }
        else {
            new SimpleTvConfirmationDialog(mContext).showConfirmation(
                    Helpers.getStringValue(R.string.partial_recording_title),
                    Helpers.getStringValue(R.string.confirm_overwrite_existing_recording),
                    Helpers.getStringValue(R.string.overwrite),
                    Helpers.getStringValue(R.string.cancel)
            ).done(new DoneCallback<Void>() {
                @Override
                public void onDone(Void result) {
                    deferredObject.notify(null);
                    // Deletion and the new record request are chained inside
                    // overwritePreviousRecording, and both use this same deferred.
                    overwritePreviousRecording(instance.ID, deferredObject);
                }
            }).fail(new FailCallback<Void>() {
                @Override
                public void onFail(Void result) {
                    deferredObject.reject(null);
                }
            });
        }
    }

    /**
     * Receivers get the instance ID, a boolean that says whether the new state counts as
     * recording, and the state's string form. For example, a result of IN_RECORD sends
     * IS_IN_RECORD=true.
     */
    private void broadcastInRecordStateChange(final String instanceId, final Constants.INSTANCE_STATE state) {
        Intent intent = new Intent("INSTANCE_RECORD_STATE_CHANGED");
        intent.putExtra(Constants.IS_IN_RECORD, isRecording(state));
        intent.putExtra("INSTANCE_ID", instanceId);
        intent.putExtra("NEW_INSTANCE_STATE", state.toString());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private boolean isRecording(Constants.INSTANCE_STATE state) {
        // IN_RECORD and RECORD both count as recording. Any other value, including null, gives
        // false.
        return Constants.INSTANCE_STATE.IN_RECORD.equals(state) || Constants.INSTANCE_STATE.RECORD.equals(state);
    }

    private void broadcastFailedToRecord(String instanceId) {
        Intent intent = new Intent("INSTANCE_FAILED_TO_RECORD");
        intent.putExtra("INSTANCE_ID", instanceId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void broadcastInstanceDeleted(String instanceId) {
        Intent intent = new Intent("INSTANCE_DELETED");
        intent.putExtra("INSTANCE_ID", instanceId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * The action is chosen by the caller: INSTANCE_RECORD_TIMED_OUT or
     * INSTANCE_STOP_RECORD_TIMED_OUT.
     */
    private void broadcastTimeout(String instanceId, String state) {
        Intent intent = new Intent(state);
        intent.putExtra("INSTANCE_ID", instanceId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void broadcastFailedToDelete(String instanceId) {
        Intent intent = new Intent("INSTANCE_FAILED_TO_DELETE");
        intent.putExtra("INSTANCE_ID", instanceId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Success maps the event state to INSTANCE_STATE, broadcasts it and resolves. Failure rejects
     * and broadcasts the same failed-to-record action that record failures use.
     */
    private void makeStopRecordingInstanceRequest(final String instanceId, final DeferredObject<Constants.INSTANCE_STATE, Void, Void> deferredObject) {
        getDetailWorker().stopRecording(getEventWorker(), instanceId, mContext).done(new DoneCallback<EventInstanceState>() {
            @Override
            public void onDone(EventInstanceState action) {
                Log.d(TAG, "Request suceeded");
                Constants.INSTANCE_STATE state = getInstanceState(action);
                broadcastInRecordStateChange(instanceId, state);
                deferredObject.resolve(state);
            }
        }).fail(new FailCallback<Void>() {
            @Override
            public void onFail(Void error) {
                Log.d(TAG, "Request failed!");
                deferredObject.reject(null);
                broadcastFailedToRecord(instanceId);
            }
        });

        // The timer is armed after the request starts. Whichever comes first, the response or the
        // 15-second timer, settles the deferred, because the timer only acts while the deferred is
        // still pending.
        setupTimeout(instanceId, "INSTANCE_STOP_RECORD_TIMED_OUT", deferredObject);
    }

    /**
     * Does nothing for a null instance. Otherwise it shows the instance's error detail, or a
     * default message when that detail is null or empty, and offers to delete the failed
     * recording. A successful delete is announced with INSTANCE_DELETED.
     */
    protected void notifyFailedRecording(final ItemInstance instance) {
        if(instance != null) {
            String message = getErrorMessage(instance);
            SimpleTvConfirmationDialog dialog = new SimpleTvConfirmationDialog(mContext);

            if(message == null || "".equals(message)) {
                message = Helpers.getStringValue(R.string.was_recording_error_message);
            }

            dialog.showConfirmation(
                    message,
                    Helpers.getStringValue(R.string.delete_failed_recording_okay),
                    Helpers.getStringValue(R.string.delete_failed_recording_cancel)
            ).done(new DoneCallback<Void>() {
                @Override
                public void onDone(Void result) {
                    // Uses a new DetailWorker here rather than the cached mDetailWorker.
                    new DetailWorker(mContext).deleteRecordedInstances(Arrays.asList(instance.ID), getEventWorker(), mContext).done(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void result) {
                            broadcastInstanceDeleted(instance.ID);
                        }
                    });
                }
            });
        }
    }

    /**
     * Reads RecDetail from the first state recorded for the current media server. It returns an
     * empty string for a null instance, a null or empty state list, or a null first entry.
     * RecDetail itself may be null, and the caller handles that case.
     */
    private String getErrorMessage(ItemInstance instance) {
        if(instance != null) {
            List<InstanceState> states = instance.getInstanceStates(SystemWorker.getCurrentMediaServerId());

            if(states != null && states.size() > 0) {
                InstanceState state = states.get(0);

                if(state != null) {
                    return state.RecDetail;
                }
            }
        }

        return "";
    }

    /**
     * The record request is sent only after the delete succeeds. If the delete fails, no recording
     * is attempted; it broadcasts failed-to-delete and shows an alert instead.
     */
    private void overwritePreviousRecording(final String instanceId, final DeferredObject<Constants.INSTANCE_STATE, Void, Void> deferredObject) {
        new DetailWorker(mContext).deleteRecordedInstances(Arrays.asList(instanceId), getEventWorker(), mContext).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                Log.d(TAG, "Done deleting recordings");
                makeRecordInstanceRequest(instanceId, deferredObject);
            }
        }).fail(new FailCallback<Void>() {
            @Override
            public void onFail(Void result) {
                Log.d(TAG, "Failed to delete recordings");
                onFailedToDeleteRecording(instanceId);
            }
        });
    }

    private void onFailedToDeleteRecording(String instanceId) {
        broadcastFailedToDelete(instanceId);
        new SimpleTvConfirmationDialog(mContext).showAlert(Helpers.getStringValue(R.string.failed_to_remove_recording_message));
    }

    /**
     * The anonymous subclass overrides the default button labels: null for the negative button and
     * the okay string for the positive one.
     */
    public void showNoStorageAttachedWarning() {
        new SimpleTvConfirmationDialog(mContext) {
            @Override
            protected String defaultNo() {
                return null;
            }

            @Override
            protected String defaultYes() {
                return Helpers.getStringValue(R.string.okay);
            }

        }.showConfirmation(Helpers.getStringValue(R.string.no_storage_attached_warning));
    }

    /**
     * Success resolves with the mapped state and broadcasts it. Failure passes the
     * ScheduleConflict to handleScheduleConflict before rejecting with null.
     */
    private void makeRecordInstanceRequest(final String instanceId, final DeferredObject<Constants.INSTANCE_STATE, Void, Void> deferredObject) {
        Log.d(TAG, "record episode.");
        getDetailWorker().startRecording(getEventWorker(), instanceId, mContext).done(new DoneCallback<EventInstanceState>() {
            @Override
            public void onDone(EventInstanceState action) {
                Constants.INSTANCE_STATE state = getInstanceState(action);
                broadcastInRecordStateChange(instanceId, state);
                deferredObject.resolve(state);
            }
        }).fail(new FailCallback<ScheduleConflict>() {
            @Override
            public void onFail(ScheduleConflict conflictInfo) {
                Log.d(TAG, "record failed");
                handleScheduleConflict(conflictInfo, instanceId);
                deferredObject.reject(null);
            }
        });

        // Arms the same 15-second guard as the stop path, but with the record timeout action.
        setupTimeout(instanceId, "INSTANCE_RECORD_TIMED_OUT", deferredObject);
    }

    private Constants.INSTANCE_STATE getInstanceState(EventInstanceState action) {
        // Converts the raw integer State into the event enum, then into the app-wide
        // INSTANCE_STATE.
        return EventInstanceState.STATE.fromInt(action.State).toInstanceState();
    }

    /**
     * Self-conflicts are pruned first, and any exception from that is only printed so the failure
     * handling below still runs. A non-null conflict with zero solutions gets the generic conflict
     * alert and a failure broadcast. Anything else, including a null conflict, goes to
     * handleFailedRecord.
     */
    private void handleScheduleConflict(ScheduleConflict conflictInfo, String instanceId) {
        try {
            removeMatchingConflicts(conflictInfo);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        if(conflictInfo != null && conflictInfo.getSolutions().size() == 0) {
            Log.d(TAG, "No conflicts. Refresh item list and show an error");
            broadcastFailedToRecord(instanceId);
            showGenericTuneErrorAlert(Helpers.getStringValue(R.string.generic_conflict_message));
        }
        else {
            Log.d(TAG, "Handle failed record");
            handleFailedRecord(instanceId, conflictInfo);
        }
    }

    /**
     * Falls back to the generic tune error text when the description is null or empty.
     */
    public void showGenericTuneErrorAlert(String description) {
        new SimpleTvConfirmationDialog(mContext).showAlert(
                (description == null || "".equals(description)) ? Helpers.getStringValue(R.string.generic_tune_error_message) : description,
                Helpers.getStringValue(R.string.okay)
        );
    }

    /**
     * Removes scheduled shows whose InstanceId equals that of the attempt they are listed under,
     * and drops attempts left with no shows. Both loops run backwards so remove(index) never
     * shifts an unvisited element. For example, [A: shows A,B] and [C: shows C] become [A: shows
     * B], and C is removed entirely. Null entries are skipped, but a null ScheduledShows or
     * InstanceId throws, which the caller catches.
     */
    private void removeMatchingConflicts(ScheduleConflict conflictInfo) {
        if(conflictInfo != null && conflictInfo.ScheduleConflictInfo != null) {
            for(int i = conflictInfo.ScheduleConflictInfo.size() - 1; i >= 0; i--) {
                ScheduleConflictInfo attemptedSchedule = conflictInfo.ScheduleConflictInfo.get(i);

                if(attemptedSchedule != null) {
                    for (int j = attemptedSchedule.ScheduledShows.size() - 1; j >= 0; j--) {
                        ScheduleConflictInfo conflict = attemptedSchedule.ScheduledShows.get(j);

                        if (conflict != null && conflict.InstanceId.equals(attemptedSchedule.InstanceId)) {
                            attemptedSchedule.ScheduledShows.remove(j);
                        }
                    }

                    if (attemptedSchedule.ScheduledShows.size() == 0) {
                        // Remove this solution entirely
                        conflictInfo.ScheduleConflictInfo.remove(i);
                    }
                }
            }
        }
    }

    /**
     * With no conflict info, the callback from showTuneErrorResponse is invoked directly to show
     * the alert, and failure is broadcast. Otherwise the conflict screen is opened with the
     * solutions and the instance ID.
     */
    private void handleFailedRecord(String instanceId, ScheduleConflict conflictInfo) {
        if(conflictInfo == null) {
            Log.d(TAG, "Conflict info is null. Show tune error response and refresh instances");
            showTuneErrorResponse().onFail(null);
            broadcastFailedToRecord(instanceId);
        }
        else {
            ResolveConflictActivityStarter starter = new ResolveConflictActivityStarter(mContext, conflictInfo.getSolutions());

            starter.putExtra("InstanceId", instanceId);

            // Starting from the fragment sends the activity result back to the fragment; otherwise
            // the result goes to the hosting activity.
            if(mFragment != null) {
                starter.startActivityForResult(mFragment);
            }
            else {
                starter.startActivityForResult();
            }
        }
    }

    /**
     * Returns a fail callback instead of showing the alert directly; handleFailedRecord invokes it
     * by hand with null.
     */
    private FailCallback<ScheduleConflict> showTuneErrorResponse() {
        return new FailCallback<ScheduleConflict>() {
            @Override
            public void onFail(ScheduleConflict tuneErrorResponse) {
                Log.d(TAG, "second time around, show alert");
                new SimpleTvConfirmationDialog(mContext) {
                    @Override
                    protected String defaultNo() {
                        return null;
                    }

                    @Override
                    protected String defaultYes() {
                        return Helpers.getStringValue(R.string.okay);
                    }

                }.showAlert(Helpers.getStringValue(R.string.second_tune_error));
            }
        };
    }

    private IGenericContextEventWorker getEventWorker() {
        // Casts back to SimpleTvActivity to reach its event worker; returns null when there is no
        // context.
        return mContext != null ? ((SimpleTvActivity)mContext).getEventWorker() : null;
    }

    private void setupTimeout(final String instanceId, final String timeoutString, final DeferredObject<Constants.INSTANCE_STATE, Void, Void> deferredObject) {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The isPending check keeps a late timer from rejecting, or broadcasting over, a
                // deferred that was already resolved or rejected.
                if(deferredObject.isPending()) {
                    broadcastTimeout(instanceId, timeoutString);
                    deferredObject.reject(null);
                }
            }
        }, RECORD_INSTANCE_TIMEOUT);
    }

    private SystemWorker getSystemWorker() {
        // Lazily created on first use and then reused.
        if(mSystemWorker == null) {
            mSystemWorker = new SystemWorker(mContext);
        }

        return mSystemWorker;
    }

    private DetailWorker getDetailWorker() {
        // Lazily created on first use; this shared instance serves both the start and stop
        // requests.
        if(mDetailWorker == null) {
            mDetailWorker = new DetailWorker(mContext);
        }

        return mDetailWorker;
    }
}
