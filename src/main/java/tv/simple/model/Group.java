/*
 * Group state is kept per media server in States, which is created lazily. getState inserts an
 * empty GroupState for an unknown server, so reading state also changes the map. Most has* queries
 * use the current media server id from SystemWorker, and setState always writes under that id.
 * extractInstances splits a group into one clone per airing, and compareTo orders such clones by
 * their NextAirDate.
 */
package tv.simple.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import tv.simple.config.Constants;
import tv.simple.worker.SystemWorker;

/**
 * A show (series or movie) with its airings and its state on each media server
 */
public class Group extends Thumbnail implements Comparable<Group>, Cloneable {
	public ImageImageList Images;
	public List<GroupInstance> Instances;
	public Constants.CATEGORY_ID CategoryId;
	public HashMap<String, GroupState> States;

	/**
	 * @return the state on the media server, made (and kept) if there is none yet
	 */
	public GroupState getState(String mediaServerId) {
		if (States == null) {
			States = new HashMap<String, GroupState>();
		}
		GroupState state = States.get(mediaServerId);
		// An unknown server gets a zeroed state, so isInRecord and hasUpcomingRecording answer
		// false for it.
		if (state == null) {
			state = new GroupState();
			States.put(mediaServerId, state);
		}
		return state;
	}

	public void setState(GroupState state) {
		if (States == null) {
			States = new HashMap<String, GroupState>();
		}
		States.put(SystemWorker.getCurrentMediaServerId(), state);
	}

	public Image getBestFitImage(int width) {
		if (Images != null && Images.size() > 0) {
			// DOWN_SAMPLE picks the smallest image at least this wide, else the widest. With
			// widths 200, 400 and 800, a width of 300 gives 400 and a width of 1000 gives 800.
			return Images.getBestFitImage(width);
		}
		// With no sized images this falls back to the single Image field, and then to a blank
		// Image when that is null too.
		return Image != null ? Image : new Image();
	}

	public boolean isInRecord(String mediaServerId) {
		return getState(mediaServerId).InRecordCount > 0;
	}

	public boolean isOnSource(String sourceId) {
		return SourceIds != null && SourceIds.contains(sourceId);
	}

	public GroupInstance findInstanceBySource(String sourceId) {
		if (Instances != null) {
			for (GroupInstance instance : Instances) {
				if (sourceId.equals(instance.SourceID)) return instance;
			}
		}
		return null;
	}

	public GroupInstance findInstanceById(String instanceId) {
		if (Instances != null) {
			for (GroupInstance instance : Instances) {
				if (instanceId.equals(instance.ID)) return instance;
			}
		}
		return null;
	}

	/**
	 * @return one copy of this group per instance, holding only that instance
	 */
	public List<Group> extractInstances() {
		List<Group> groups = new ArrayList<Group>();
		if (Instances != null) {
			for (GroupInstance instance : Instances) {
				try {
					Group group = (Group) clone();
					// Arrays.asList gives fixed-size lists, so items cannot be added to the copy's
					// Instances or SourceIds.
					group.Instances = Arrays.asList(instance);
					group.SourceIds = Arrays.asList(instance.SourceID);
					// Each copy takes its own airing time, so sorting the copies orders them
					// airing by airing.
					group.NextAirDate = instance.DateTime;
					groups.add(group);
				} catch (CloneNotSupportedException e) {
					throw new AssertionError(e);
				}
			}
		}
		return groups;
	}

	public boolean hasHDInstance() {
		if (Instances != null) {
			for (GroupInstance instance : Instances) {
				if (instance.isHD()) return true;
			}
		}
		return false;
	}

	public boolean hasUpcomingRecording() {
		return getState(SystemWorker.getCurrentMediaServerId()).RecordCount > 0;
	}

	public boolean hasCurrentRecording() {
		return isInRecord(SystemWorker.getCurrentMediaServerId());
	}

	public boolean hasSeriesRecording() {
		String recordAction = getState(SystemWorker.getCurrentMediaServerId()).RecordAction;
		// A null action or "None" means there is no series recording. "SeriesAll" and
		// "SeriesFirstRunOnly" both count as one.
		return recordAction != null && !Constants.RECORD_ACTIONS.NONE.equals(recordAction);
	}

	public boolean hasInstanceWithCurrentRecording() {
		return hasInstanceInState(Constants.INSTANCE_STATE.IN_RECORD);
	}

	public boolean hasInstanceWithUpcomingRecording() {
		return hasInstanceInState(Constants.INSTANCE_STATE.RECORD);
	}

	private boolean hasInstanceInState(Constants.INSTANCE_STATE wanted) {
		if (Instances != null) {
			for (GroupInstance instance : Instances) {
				for (InstanceState state : instance.getInstanceStates(SystemWorker.getCurrentMediaServerId())) {
					// Matches on the wire string, for example "InRecord" for IN_RECORD, across
					// every state of every instance on the current server.
					if (wanted.toString().equals(state.State)) return true;
				}
			}
		}
		return false;
	}

	@Override
	public int compareTo(Group another) {
		return NextAirDate.compareTo(another.NextAirDate);
	}
}
