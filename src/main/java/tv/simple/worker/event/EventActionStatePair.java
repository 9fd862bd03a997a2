/*
 * Holds one step of an event sequence: a set of accepted actions and a set of accepted states,
 * which an incoming event must both match. A match marks the step resolved and runs its completion
 * listener once, and after that the step ignores further events. An optional timeout in
 * milliseconds is reported through the timeout interface and can be checked against an elapsed
 * wait; zero means no timeout.
 */
package tv.simple.worker.event;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Log;

import java.util.Arrays;
import java.util.EnumSet;

import tv.simple.model.event.EventInstanceState;
import tv.simple.worker.EventWorker;

public class EventActionStatePair implements EventWorker.Timeout {
	private static final String	TAG				= "EVENT-ACTION-PAIR";
	
	private boolean				mIsResolved		= false;
    /**
     * Set by the sequence listener after it schedules a timer task for this step, so that a later
     * timer handover skips it.
     */
    public boolean              hasSetupTimeout = false;
	private final long 					mTimeoutMS;
	private final IListener<Void> 		mOnTimeoutListener;
	private final IListener<Void>		mOnCompleteListener;
	
	public final EnumSet<EventInstanceState.ACTION> 		Action;
	public final EnumSet<EventInstanceState.STATE> 		State;

	public EventActionStatePair( EnumSet<EventInstanceState.ACTION> actions, EnumSet<EventInstanceState.STATE> states, 
			 	 				  IListener<Void> onCompleteListener,
			 	 				  long timeoutMS,
			 	 				  IListener<Void> onTimeoutListener ) {
		Action  		   = actions;
		State              = states;
		mOnCompleteListener= onCompleteListener;
		mTimeoutMS 		   = timeoutMS;
		mOnTimeoutListener = onTimeoutListener;
	}

	public EventActionStatePair( EventInstanceState.ACTION action, EventInstanceState.STATE state ) {
		this(action, state, null);
	}

	public EventActionStatePair( EventInstanceState.ACTION action, EventInstanceState.STATE state, IListener<Void> onComplete ) {
		// Wraps each single value in a one-element EnumSet and uses a timeout of 0, so hasTimedOut
		// never reports true and onTimeout does nothing.
		this( EnumSet.copyOf( Arrays.asList( new EventInstanceState.ACTION[] { action } ) ),
			  EnumSet.copyOf( Arrays.asList( new EventInstanceState.STATE[] { state } ) ),
			  onComplete, 0L, null );
	}
	
	public boolean onEvent( EventInstanceState event ) {
        Log.d(TAG, "Event action: " + event.Action);
        Log.d(TAG, "Event state: " + event.State);

		boolean output = false;
		
		// Raw int codes are mapped through fromInt before the set lookups, and both sets must
		// contain the mapped value. A resolved step returns false even when the event matches.
		if( !this.isResolved() && 
				Action.contains( EventInstanceState.ACTION.fromInt( event.Action ) ) &&
				State.contains( EventInstanceState.STATE.fromInt( event.State ) ) ) 
		{
			output = true;
			resolve();
		}
		
		return output;
	}
	
	public void resolve() {
		mIsResolved = true;
		if( mOnCompleteListener != null) {
			mOnCompleteListener.onComplete(null);
		}
	}
	
	public boolean isResolved() {
		return mIsResolved;
	}
	

	public boolean hasTimedOut( long currentWaitDuration ) {
		// Compares strictly against the elapsed wait: with a 5000 ms timeout, a wait of 5000 gives
		// false and 5001 gives true. Resolved steps and a timeout of 0 or less never time out.
		return !isResolved() && 0 < mTimeoutMS && currentWaitDuration > mTimeoutMS;
	}

	@Override
	public long timeoutDurationMS() {
		return mTimeoutMS;
	}

	@Override
	public void onTimeout() {
		if (mOnTimeoutListener != null) {
			mOnTimeoutListener.onComplete(null);
		}
	}
}
