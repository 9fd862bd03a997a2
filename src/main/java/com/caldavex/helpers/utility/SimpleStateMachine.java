package com.caldavex.helpers.utility;

import java.util.HashMap;
import java.util.List;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Holds one current state, null until the first transition. Both maps are kept as given, so later
 * changes by the caller affect this machine.
 */
public class SimpleStateMachine {
	// Maps states to methods allowed in that state
	private final HashMap<String, List<String>> mStatesMethodMap;
	// Maps states to states allowed to be transitioned to
	private final HashMap<String, List<String>> mAllowedTransitions;
	// Just the plain current state
	private String mCurrentState;

	public SimpleStateMachine(HashMap<String, List<String>> statesMethodMap,
			HashMap<String, List<String>> allowedTransitions) {
		super();
		this.mStatesMethodMap = statesMethodMap;
		this.mAllowedTransitions = allowedTransitions;

	}

	/**
	 * Check to see if the state can be transitioned to
	 * 
	 * @param newState
	 * @return
	 */
	public boolean canTransitionTo(String newState) {
		// A state missing from the transition map allows no transitions. Staying in the same state
		// must also be listed.
		List<String> allowed = mAllowedTransitions.get(mCurrentState);
		// If there is no current state yet , it's allowed
		return ((mCurrentState == null) || (allowed != null && allowed.contains(newState)));
	}

	/**
	 * Transition to another state
	 * 
	 * @param newState
	 * @return
	 */
	public Promise<Void, Void, Void> transition(String newState) {
		// The promise is already settled when returned, so attached callbacks run at once.
		Deferred<Void, Void, Void> deferred = new DeferredObject<Void, Void, Void>();

		if (canTransitionTo(newState)) {
			mCurrentState = newState;
			deferred.resolve(null);
		} else {
			deferred.reject(null);
		}
		return deferred.promise();

	}

	/**
	 * Handle a method in this state
	 * 
	 * @param methodName
	 * @return
	 */
	public Promise<Void, Void, Void> handleMethod(String methodName) {
		Deferred<Void, Void, Void> deferred = new DeferredObject<Void, Void, Void>();

		// Before the first transition this looks up the null key, which HashMap allows. A
		// null-keyed entry therefore lists the methods allowed with no state.
		List<String> methods = mStatesMethodMap.get(mCurrentState);
		if (methods != null && methods.contains(methodName)) {
			deferred.resolve(null);
		} else {
			deferred.reject(null);
		}

		return deferred.promise();

	}

	public String getmCurrentState() {
		return mCurrentState;
	}

}
