/*
 * Holds one airing of a show together with its playback states, kept per media server in States,
 * with the single InstanceState field as a fallback. getInstanceStates decides which states a
 * caller sees, and the stream, recording, in-record and play-position queries all scan its result.
 * The update methods write under the current media server ID from SystemWorker. Only
 * updateInstanceState(INSTANCE_STATE) raises the changed flag, which callers read and reset
 * through its getter and setter. Instances sort by start time.
 */
package tv.simple.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.simple.config.Constants;
import tv.simple.worker.SystemWorker;

public class ItemInstance extends Model implements Comparable<ItemInstance>{
	public String ID = "";
	public String SourceID;
	public java.util.Date DateTime;
	public float Duration;
	public String NextPartInstanceID;
	public List<String> Properties;
	public String AiringType;
	public java.util.HashMap<String, List<InstanceState>> States;
	public InstanceState InstanceState;
	
	/**
	 * Set to true only by updateInstanceState(INSTANCE_STATE); nothing here clears it, so callers
	 * reset it with setStateHasChanged(false).
	 */
	private boolean mStateHasChanged = false;
	
	public ItemInstance() {
		
	}
	
	/**
	 * Properties and InstanceState refer to the same objects as the group instance. States starts
	 * as a new empty map. With a null argument every field keeps its default, so ID stays "" and
	 * States stays null.
	 */
	public ItemInstance(GroupInstance instance) {
		if (instance != null) {
			this.ID = instance.ID;
			this.SourceID = instance.SourceID;
			this.DateTime = instance.DateTime;
			this.Duration = instance.Duration;
			this.NextPartInstanceID = instance.NextPartInstanceID;
			this.Properties = instance.Properties;
			this.AiringType = instance.AiringType;
			this.States = new java.util.HashMap<String, List<InstanceState>>();
			this.InstanceState = instance.InstanceState;
		}
	}

    public void setStateHasChanged(boolean set) {
        this.mStateHasChanged = set;
    }

    public boolean getStateHasChanged() {
        return this.mStateHasChanged;
    }

    /**
     * Orders by DateTime alone, and equal start times give 0. Both DateTime values must be
     * non-null.
     */
    @Override
	public int compareTo(ItemInstance another) {
		if( DateTime.equals(another.DateTime) ) return 0;
		return DateTime.before(another.DateTime) ? -1 : 1;
	}
	
	/**
	 * Returns the first stream's location from the first state that has one, or "" when no state
	 * does.
	 */
	public String getStreamLocation(String mediaServerId) {
		for (InstanceState state : getInstanceStates(mediaServerId)) {
			if(state != null && state.Streams != null && state.Streams.size() > 0 && 
					state.Streams.get(0).Location != null) {
				
				return state.Streams.get(0).Location;
			}
		}
		return "";
	}
	
	public boolean hasRecording(String mediaServerId) {
		for (InstanceState state : getInstanceStates(mediaServerId)) {
			if( Constants.INSTANCE_STATE.LIBRARY.toString().equals(state.State) ) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isInRecord(String mediaServerId) {
		for (InstanceState state : getInstanceStates(mediaServerId)) {
			if(Constants.INSTANCE_STATE.IN_RECORD.toString().equals(state.State)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * With a null ID, getInstanceStates returns either the fallback InstanceState or the states of
	 * every server. The result is their largest PlayPosition, or 0 when there are none; positions
	 * 120 and 300 give 300.
	 */
	public int getPlayPosition() {
		int position = 0;
		for (InstanceState state : getInstanceStates(null)) {
			position = (state.PlayPosition > position) ? state.PlayPosition : position;
		}
		return position;
	}
	
	/**
	 * Tries each source in turn: a new copy of the list stored for mediaServerId; the fallback
	 * InstanceState as a fixed-size one-element list; every server's states flattened; or an empty
	 * list. The state objects are shared, so setting a value on one changes this item.
	 */
	public List<InstanceState> getInstanceStates(String mediaServerId) {
		if (mediaServerId != null && States != null && States.get(mediaServerId) != null) {
			List<InstanceState> states = new ArrayList<InstanceState>(); 
			for (InstanceState state : States.get(mediaServerId)){
				states.add(state);
			}
			return states;
		} else if(InstanceState != null) {
			return Arrays.asList(InstanceState);
		}
		if (States != null) {//their may be states from multiple media servers
			ArrayList<InstanceState> out = new ArrayList<InstanceState>();
			for (Map.Entry<String, List<InstanceState>> states : States.entrySet()) {
				for (InstanceState state : states.getValue()){
					out.add(state);
				}
			}
			return out;
		}
		
		return new ArrayList<InstanceState>();
	}
	
	/**
	 * A null server ID is stored under an empty-string key. The map and the list are created the
	 * first time they are needed.
	 */
	private void addNewInstanceState(InstanceState state, String mediaServerId) {
		String mediaServerIdFinal = (mediaServerId == null) ? "" : mediaServerId; 

		if (States == null) {
			States = new java.util.HashMap<String, List<InstanceState>>();
		}
		if (States.get(mediaServerIdFinal) == null) {
			States.put(mediaServerIdFinal, new ArrayList<InstanceState>());
		}
		States.get(mediaServerIdFinal).add(state);
	}
	
	/**
	 * check if this showing is currently airing compared against the device current time
	 * @return true if now is within the range of airing time
	 */
	public boolean isCurrentlyAiring() {
		// The cast to int drops any fractional seconds of Duration.
		return isCurrentlyAiring(DateTime, (int)Duration);
	}
	
	/**
	 * check to see if a showing is currently airing at the time of the call compared to the start airing date and duration
	 * @param date start of the airing
	 * @param duration in seconds
	 * @return true if now is within the range of airing time
	 */
	public static boolean isCurrentlyAiring(Date date, int duration) {
		Calendar now = Calendar.getInstance();
		Calendar begin = Calendar.getInstance();
		begin.setTime(date);
		Calendar end = (Calendar)begin.clone();
		end.add(Calendar.SECOND, Math.round(duration));
		
		return now.after(begin) && now.before(end);
	}
	
	public void removeInstanceState(String instanceStateID) {
		if (States != null) {
			for(List<InstanceState> states : States.values()) {
				int size = states.size();
				// Walks backward so that removing index i does not shift the elements still to be
				// checked.
				for (int i = size - 1; i >= 0; i--) {
					InstanceState state = states.get(i);
					if (state.getID() != null && state.getID().equals(instanceStateID)) {
						states.remove(i);
					}
				}	
			}
		} 
		if(InstanceState != null && InstanceState.getID().equals(instanceStateID)) {
			InstanceState = null;
		}
	}
	
	public boolean isHD() {
		return Properties != null && Properties.contains("HD");
	}

	/**
	 * Merges a state into the current server's list. An entry with the same ID is refreshed in
	 * place; otherwise the new state is appended. The fallback InstanceState and the changed flag
	 * are left alone.
	 */
	public void updateInstanceState(InstanceState newInstanceState) {
		if (States == null) {
			States = new java.util.HashMap<String, List<InstanceState>>();
		}
		if (States.get(SystemWorker.getCurrentMediaServerId()) == null) {
			States.put(SystemWorker.getCurrentMediaServerId(), new ArrayList<InstanceState>());
		}
		
		for (InstanceState instanceState : States.get(SystemWorker.getCurrentMediaServerId())) {
			if (instanceState.getID().equals(newInstanceState.getID())) {
				instanceState.refreshFrom(newInstanceState);
				return;
			}
		}
		//did NOT find an existing instance with anything but maybe the mediaServerId
		States.get(SystemWorker.getCurrentMediaServerId()).add(newInstanceState);
	}
	
	public void updateInstanceState(Constants.INSTANCE_STATE newState) {
		// When the current server has no list, this returns the fallback InstanceState or other
		// servers' states, and those receive the new value. A new state is created only when no
		// state exists at all.
		List<InstanceState> states = getInstanceStates(SystemWorker.getCurrentMediaServerId());
		if (states.size() > 0) {
			for( InstanceState state : states) {
				state.setState(newState);
			}
		} else if(InstanceState != null) {
			InstanceState.State = newState.toString();
		} else {
			InstanceState state = new InstanceState();
			state.setState(newState);
			addNewInstanceState(state, SystemWorker.getCurrentMediaServerId());
		}
		setStateHasChanged(true);
	}
}
