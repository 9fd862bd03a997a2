/*
 * Shows and toggles the recording status of one program instance as an image button. setInstance
 * clears the cached state and picks an icon from the first InstanceState for the current media
 * server. A click acts on that state through the RecordWorker, whose promise spins a progress icon
 * and, on success, stores the new state and redraws. When the instance is flagged as changed, a
 * confirm icon shows for two seconds before the state icon returns, and mPendingIconTransition
 * holds the one restore still waiting. Callbacks compare instance IDs, so a button rebound to
 * another instance ignores results for the earlier one.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.nineoldandroids.view.ViewHelper;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;

import tv.simple.R;
import tv.simple.config.Constants;
import tv.simple.config.Constants.ERROR_STATE;
import tv.simple.config.Constants.INSTANCE_STATE;
import tv.simple.model.InstanceState;
import tv.simple.model.ItemInstance;
import tv.simple.worker.RecordWorker;
import tv.simple.worker.SystemWorker;

public class RecordButton extends TintableImageView implements View.OnClickListener {
    private static final String TAG = "RECORD-BUTTON";
    private RecordWorker mRecordWorker;
    private ItemInstance mInstance;
    /**
     * Cached first state for the current media server; null means not looked up yet, and
     * setInstance clears it so the next read reloads it.
     */
    private InstanceState mInstanceState;
    /**
     * The delayed icon restore scheduled by flashConfirmIcon, or null when none is waiting; it is
     * cleared when it runs or when a plain icon replaces it.
     */
    private Runnable mPendingIconTransition;

    public RecordButton(Context context) {
        this(context, null);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
    }

    /**
     * Binds the button to an instance: drops the cached state, redraws the icon, tags the view
     * with the ID and stops any spin animation. Returns this so setRecordWorker can be chained.
     */
    public RecordButton setInstance(ItemInstance instance) {
        mInstance = instance;
        // Must be cleared before getInstanceState runs, or the previous instance's state would
        // pick the icon.
        mInstanceState = null;
        updateIcon(getState(getInstanceState()));
        setIdTag(instance);
        setAnimation(null);
        clearAnimation();
        return this;
    }

    public RecordButton setRecordWorker(RecordWorker worker) {
        mRecordWorker = worker;
        return this;
    }

    /**
     * Takes one of two paths: if the instance is flagged as changed, flash the confirm icon and
     * clear the flag; otherwise draw the icon for the state and error at once and set alpha and
     * visibility from the state.
     */
    private void updateIcon(Constants.INSTANCE_STATE theState) {
        setIconStateTag(theState);
        if (stateHasChanged(mInstance)) {
            flashConfirmIcon(mInstance, theState);
            mInstance.setStateHasChanged(false);
        } else {
            Drawable icon = getRecordButtonIconForState(theState, getErrorState(mInstanceState));
            Log.d(TAG, "##### Set icon");
            // Cancels a waiting restore so it cannot replace this icon when its delay ends.
            if (mPendingIconTransition != null) {
                removeCallbacks(mPendingIconTransition);
                mPendingIconTransition = null;
            }
            setImageDrawable(icon);
            // REQUESTED draws at half opacity; every other state draws fully opaque.
            if (INSTANCE_STATE.REQUESTED.equals(theState)) {
                ViewHelper.setAlpha(this, .5f);
            } else {
                ViewHelper.setAlpha(this, 1.0f);
            }
            // For example, LIBRARY with a SUCCESS recording status on a program that is not airing
            // gives GONE.
            setVisibility(shouldBeVisible(theState) ?
                    VISIBLE : GONE);
        }
    }

    /**
     * Shows the confirm icon, then after 2000 ms switches to the icon for newState. With a null
     * instance nothing is scheduled, so the confirm icon stays.
     */
    private void flashConfirmIcon(final ItemInstance instance, Constants.INSTANCE_STATE newState) {
        final Drawable previousIcon = getRecordButtonIconForState(newState);
        Log.d(TAG, "##### Confirm icon");
        setImageDrawable(Helpers.getDrawable(R.drawable.icon_confirm));
        if (instance != null) {
            restoreRecordIconDelayed(new Runnable() {
                @Override
                public void run() {
                    // The view may have been bound to another instance during the delay, so the
                    // icon is restored only while the IDs still match.
                    if (mInstance != null && instance.ID.equals(mInstance.ID)) {
                        Log.d(TAG, "##### Restore icon");
                        setImageDrawable(previousIcon);
                        mInstance.setStateHasChanged(false);
                    }
                }
            }, 2000);
        }
    }

    /**
     * LIBRARY with any error state other than SUCCESS shows the warning icon; every other state
     * ignores recState.
     */
    private Drawable getRecordButtonIconForState(INSTANCE_STATE theState, ERROR_STATE recState) {
        Drawable out = getRecordButtonIconForState(theState);
        if (INSTANCE_STATE.LIBRARY == theState && ERROR_STATE.SUCCESS != recState) {
            out = Helpers.getDrawable(R.drawable.icon_warning);
        }
        return out;
    }

    private Drawable getRecordButtonIconForState(INSTANCE_STATE theState) {
        // A null state counts as NONE, and any state without a case, such as REQUESTED, falls
        // through to the record icon.
        theState = theState == null ? INSTANCE_STATE.NONE : theState;
        switch (theState) {
            case NONE:
                return Helpers.getDrawable(R.drawable.ic_record);
            case LIBRARY:
                return Helpers.getDrawable(R.drawable.ic_record);
            case CONFLICT:
                return Helpers.getDrawable(R.drawable.icon_warning);
            case RECORD:
            case IN_RECORD:
                return Helpers.getDrawable(R.drawable.icon_stop);
        }
        return Helpers.getDrawable(R.drawable.ic_record);
    }

    /**
     * Keeps at most one transition waiting: an earlier one is taken off the delay queue and posted
     * to run right away, so its icon change still happens, then the new one is posted with the
     * delay. The wrapper clears the field after it runs.
     */
    private void restoreRecordIconDelayed(final Runnable runnable, int delay) {
        if (mPendingIconTransition != null) {
            final Runnable pendingTransition = mPendingIconTransition;
            removeCallbacks(pendingTransition);
            post(new Runnable() {
                @Override
                public void run() {
                    pendingTransition.run();
                }
            });
        }
        mPendingIconTransition = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                mPendingIconTransition = null;
            }
        };
        postDelayed(mPendingIconTransition, delay);
    }

    public void startWorkInProgressIcon() {
        setImageDrawable(Helpers.getDrawable(R.drawable.icon_transferring));
        // Clearing this tag marks that no state icon is shown while the work runs.
        setTag(R.id.RECORD_ICON_STATE, null);
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.rotation);
        if (anim != null) {
            Log.d(TAG, "##### Start animation");
            startAnimation(anim);
        }
    }

    public void stopWorkInProgressIcon() {
        Log.d(TAG, "##### Clear animation");
        clearAnimation();
    }

    /**
     * Reads the error from the cached instance state, not from the argument. The button is hidden
     * only in LIBRARY when the program is not airing and the recording status is SUCCESS.
     */
    public boolean shouldBeVisible(Constants.INSTANCE_STATE theState) {
        boolean hasError = !ERROR_STATE.SUCCESS.equals(getErrorState(getInstanceState()));
        return !INSTANCE_STATE.LIBRARY.equals(theState) || isCurrentlyAiring(mInstance) || hasError;
    }

    private void setIconStateTag(Constants.INSTANCE_STATE theState) {
        setTag(R.id.RECORD_ICON_STATE, theState);
        if (getInstanceState() != null) {
            setTag(R.id.RECORD_ICON_REC_STATE, getInstanceState().RecState);
        }
    }

    private void setIdTag(ItemInstance instance) {
        if (instance != null) {
            setTag(R.id.INSTANCE_ID, instance.ID);
        }
    }

    private boolean stateHasChanged(ItemInstance instance) {
        // A null instance counts as unchanged.
        return instance != null ? instance.getStateHasChanged() : false;
    }

    private InstanceState getInstanceState() {
        // Loads lazily and uses only the first state for the current media server; with no states
        // the field stays null and the lookup is retried on the next call.
        if (mInstanceState == null && mInstance != null) {
            List<InstanceState> states = mInstance.getInstanceStates(SystemWorker.getCurrentMediaServerId());
            if (states != null && states.size() > 0) {
                mInstanceState = states.get(0);
            }
        }
        return mInstanceState;
    }

    private INSTANCE_STATE getState(InstanceState state) {
        // With no state the button acts as NONE.
        return state != null ? INSTANCE_STATE.fromString(state.State) : INSTANCE_STATE.NONE;
    }

    private ERROR_STATE getErrorState(InstanceState state) {
        // With no state, SUCCESS is assumed, so no warning icon is shown.
        return state != null ? ERROR_STATE.fromString(state.RecState) : ERROR_STATE.SUCCESS;
    }

    private boolean isCurrentlyAiring(ItemInstance instance) {
        return instance != null ? instance.isCurrentlyAiring() : false;
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "Record clicked!!!");
        // NONE schedules and RECORD or IN_RECORD stops. LIBRARY shows the failure reason on an
        // error, otherwise overwrites if the program is airing, otherwise does nothing. Other
        // states do nothing.
        switch (getState(getInstanceState())) {
            case NONE:
                scheduleRecording(mInstance);
                break;
            case RECORD:
            case IN_RECORD:
                stopRecording(mInstance);
                break;
            case LIBRARY:
                if (ERROR_STATE.SUCCESS != getErrorState(getInstanceState())) {
                    displayFailureReason(mInstance);
                } else if (isCurrentlyAiring(mInstance)) {
                    overwriteRecording(mInstance);
                }
        }
    }

    /**
     * Requires mInstance to be set; stores the result on the instance before redrawing so later
     * reads see it.
     */
    private void updateState(Constants.INSTANCE_STATE result) {
        mInstance.updateInstanceState(result);
        updateIcon(result);
    }

    private void stopRecording(ItemInstance instance) {
        // Does nothing when no instance or worker is set, as do the schedule and overwrite
        // actions.
        if (instance != null && mRecordWorker != null) {
            startRecordingAction(mRecordWorker.stopRecording(instance), instance.ID, true);
        }
    }

    private void scheduleRecording(ItemInstance instance) {
        if (instance != null && mRecordWorker != null) {
            startRecordingAction(mRecordWorker.scheduleRecording(instance), instance.ID, true);
        }
    }

    private void displayFailureReason(ItemInstance instance) {
        if (mRecordWorker != null) {
            mRecordWorker.notifyFailureReason(instance);
        }
    }

    private void overwriteRecording(ItemInstance instance) {
        if (instance != null && mRecordWorker != null) {
            startRecordingAction(mRecordWorker.overwriteRecording(instance), instance.ID, true);
        }
    }

    /**
     * With startProgressOnNotify true, the spinner starts only when the promise reports progress;
     * with false it starts at once. All callers here pass true.
     */
    private void startRecordingAction(Promise<INSTANCE_STATE, Void, Void> promise, final String instanceId, boolean startProgressOnNotify) {
        if (startProgressOnNotify) {
            promise.progress(new ProgressCallback<Void>() {
                @Override
                public void onProgress(Void progress) {
                    startWorkInProgressIcon();
                }
            });
        } else {
            startWorkInProgressIcon();
        }
        promise.always(new AlwaysCallback<INSTANCE_STATE, Void>() {
            @Override
            public void onAlways(Promise.State state, INSTANCE_STATE resolved, Void rejected) {
                // Stops the spinner only if the button is unbound or still shows this instance.
                if (mInstance == null || mInstance.ID.equals(instanceId)) {
                    stopWorkInProgressIcon();
                }
            }
        }).fail(new FailCallback<Void>() {
            @Override
            public void onFail(Void reason) {
                // On failure, redraws from the cached state, which replaces the transferring icon.
                updateIcon(getState(getInstanceState()));
            }
        }).done(new DoneCallback<INSTANCE_STATE>() {
            @Override
            public void onDone(INSTANCE_STATE result) {
                // Drops results for an instance the button no longer shows.
                if (mInstance != null && mInstance.ID.equals(instanceId)) {
                    updateState(result);
                }
            }
        });
    }

    /**
     * Lets outside code push a new state the same way a successful action does; an instance must
     * be bound.
     */
    public void updateInstanceState(INSTANCE_STATE newState) {
        updateState(newState);
    }
}
