/*
 * Matches incoming event instance states against an ordered chain of action/state steps,
 * optionally limited to one instance id. Steps are appended with addNextEvent, and onEvent tests
 * only the first unresolved step, so events must arrive in chain order; the completion listener
 * fires when the last step matches. Per-step timeouts become TimerTasks once a Timer is supplied
 * through setTimeoutHandler. A task that fires calls its step's timeout listener, on the UI thread
 * when an Activity is set, then clears the chain and cancels the other tasks. The synchronized
 * methods and the timer tasks share this object's lock.
 */
package tv.simple.worker.event;

import android.app.Activity;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tv.simple.model.event.EventInstanceState;
import tv.simple.worker.EventWorker;

public class EventSequenceListener implements EventWorker.Timeout {
	private final static String TAG				  = "EVENT-SEQUENCE-LISTENER";
	
	private final String mInstanceId;
	/**
	 * Wall-clock creation time in ms; isTimedOut measures every step's wait from here, not from
	 * when the step became current.
	 */
	private final long 					mCreatedTime;
	private Timer						mTimeoutTimer;
	private final LinkedList<EventActionStatePair> 	mActionStatePairs		  = new LinkedList<EventActionStatePair>();
	private final IListener<EventInstanceState>		mOnCompleteListener;
	/**
	 * Largest timeout among the added steps, kept by updateTimeoutDuration; it stays 0 when no
	 * step has a timeout.
	 */
	private long 						mTimeoutDurationMS 	  = 0L;
    private ArrayList<TimerTask> mPendingTimeouts = new ArrayList<TimerTask>( );
    /**
     * When set, step timeout listeners run on this Activity's UI thread instead of the timer
     * thread.
     */
    private Activity mActivity;
	public EventSequenceListener() {
		this(null);
	}
	
	public EventSequenceListener( String instanceId ) {
		this(instanceId, null);
	}
	
	public EventSequenceListener( String instanceId, IListener<EventInstanceState> onComplete ) {
		mInstanceId 	    = instanceId; 
		mCreatedTime 	    = (new Date()).getTime();
		mOnCompleteListener = onComplete;
	}

	public EventSequenceListener addNextEvent( EventInstanceState.ACTION action, EventInstanceState.STATE state ) {
		return addNextEvent(action, state, null);
	}
	
	public EventSequenceListener addNextEvent( EventInstanceState.ACTION action, EventInstanceState.STATE state, IListener<Void> onComplete ) {
		return addNextEvent(action, state, onComplete, 0, null);
	}
	
	public EventSequenceListener addNextEvent( EventInstanceState.ACTION action, EventInstanceState.STATE state, 
											   IListener<Void> onCompleteListener, long timeoutMS, IListener<Void> onTimeoutListener ) {
		return addNextEvent( Arrays.asList( new EventInstanceState.ACTION[] { action } ),
							 Arrays.asList( new EventInstanceState.STATE[] { state } ),
							 onCompleteListener, timeoutMS, onTimeoutListener );
	}
	
	public EventSequenceListener addNextEvent( List<EventInstanceState.ACTION> actions, List<EventInstanceState.STATE> states ) {
		return addNextEvent(actions, states, null);
	}
	
	public EventSequenceListener addNextEvent( List<EventInstanceState.ACTION> actions, List<EventInstanceState.STATE> states, IListener<Void> onComplete ) {
		return addNextEvent(actions, states, onComplete, 0, null);
	}
	
	public synchronized EventSequenceListener addNextEvent( List<EventInstanceState.ACTION> action, List<EventInstanceState.STATE> states, 
											   IListener<Void> onCompleteListener, long timeoutMS, IListener<Void> onTimeoutListener ) {
		// EnumSet.copyOf on a plain collection needs at least one element, so an empty action or
		// state list makes it throw.
		final EventActionStatePair eventAction = new EventActionStatePair(EnumSet.copyOf( action ), EnumSet.copyOf( states ), onCompleteListener, timeoutMS, onTimeoutListener);
		mActionStatePairs.add( eventAction );
        // Exceptions from scheduling are printed and swallowed, and the step stays in the chain.
        // With no Timer yet, nothing is scheduled here, and setTimeoutHandler schedules the step
        // later.
        try {
            setupTimeout( timeoutMS, eventAction );
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
		updateTimeoutDuration();
		
		return this;
	}
	
	protected void setupTimeout( long timeoutMS, final EventActionStatePair eventAction ) {
		// Steps with no timeout, or steps added before a Timer exists, are skipped here.
		if( 0 < timeoutMS && mTimeoutTimer != null ) {
			Log.d(TAG, "adding new eventAction timeout");
			TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if( !eventAction.isResolved() ) {
                        Log.d(TAG, "eventAction timed out");

                        if ( mActivity != null ) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    eventAction.onTimeout();
                                }
                            });
                        } else {
                            eventAction.onTimeout();
                        }

                        // Taking the listener's lock keeps the clear from overlapping onEvent or
                        // addNextEvent. After a timeout the chain is empty, so later events match
                        // nothing.
                        synchronized ( EventSequenceListener.this ) {
                            mActionStatePairs.clear();
                            cleanupPendingTimeouts();
                        }
                    }
                }
            };
            mPendingTimeouts.add( task );
			mTimeoutTimer.schedule(task, timeoutMS);
		}
	}
	private void updateTimeoutDuration() {
		for( EventActionStatePair eventAction : mActionStatePairs ) {
			// Keeps a running maximum: steps with timeouts 0, 3000 and 1500 leave 3000.
			if( eventAction.timeoutDurationMS() > timeoutDurationMS() ) {
				mTimeoutDurationMS = eventAction.timeoutDurationMS();
			}
		}
	}
	
	public synchronized boolean onEvent( EventInstanceState instanceState ) {
		boolean output = false;

		// A null instance id accepts events from any instance.
		if ( mInstanceId == null || mInstanceId.equals(instanceState.InstanceId) ) {
            Log.d(TAG, "" + mActionStatePairs.size() + " action state pairs to check");
			// The loop skips resolved steps and breaks after the first unresolved one, so only
			// that step is tested. With steps A then B, an event matching B while A is pending is
			// ignored; once A resolves, a B match completes the chain and returns true.
			for (EventActionStatePair eventAction : mActionStatePairs) {
                if (eventAction.isResolved()) {
                    Log.d(TAG, "Already resolved");
                    continue;
                } else if (eventAction.onEvent(instanceState)) {
                    // Only a match on the final step counts as completion; a match on an earlier
                    // step just resolves that step, and the method returns false.
                    if (eventAction == mActionStatePairs.getLast()) {
                        Log.d(TAG, "ON EVENT");
                        if (mOnCompleteListener != null) {
	                        // cancel all pending timeouts
                            cleanupPendingTimeouts();
                            mOnCompleteListener.onComplete(instanceState);
                        }
                        output = true;
                    }
                }
                break;
			}
		} else {
            Log.d(TAG, "Not my instance (mine is " + mInstanceId + ")");
        }
		
		return output;
	}

	public synchronized void cleanupPendingTimeouts( ) {
    	for (TimerTask tt : mPendingTimeouts) {
    		tt.cancel();
    	}
    	mPendingTimeouts.clear();
    }

	@Override
	public long timeoutDurationMS() {
		return mTimeoutDurationMS;
	}

	@Override
	public void onTimeout() {}
	
	// Only the first unresolved pair in the sequence is checked for a timeout
	public synchronized boolean isTimedOut( long currentTime ) {
		for( EventActionStatePair eventAction : mActionStatePairs ) {
			if( !eventAction.isResolved() ) {
				// Passes the elapsed time since creation, so a listener created at 1000 and
				// checked at 7000 gives a wait of 6000.
				return eventAction.hasTimedOut( currentTime - mCreatedTime );
			}
		}
		return false;
	}

	/**
	 * Schedules each step not yet flagged and then flags it, so steps added before the Timer
	 * existed get their tasks here.
	 */
	public synchronized void setTimeoutHandler(Timer mTimer) {
		mTimeoutTimer = mTimer;

		for( EventActionStatePair eventActionPair : this.mActionStatePairs) {
			if (!eventActionPair.hasSetupTimeout) {
				this.setupTimeout( eventActionPair.timeoutDurationMS(), eventActionPair );
				eventActionPair.hasSetupTimeout = true;
			}
		}
	}

    public void setActivity( Activity activity ) {
        mActivity = activity;
    }
}
