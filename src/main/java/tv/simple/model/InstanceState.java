/*
 * The playback and recording state of one instance. Group and Item compare State against the wire
 * strings of Constants.INSTANCE_STATE.
 */
package tv.simple.model;

import java.util.List;

import tv.simple.config.Constants;

/**
 * State of an item instance on a media server
 */
public class InstanceState extends Model {
	public String ID;
	public String State;
	public String RecState;
	public String RecDetail;
	public int PlayPosition;
	public boolean IsWatched;
	public Integer RecordedDuration;
	public List<Stream> Streams;

	public String getID() {
		return ID;
	}

	public void setState(Constants.INSTANCE_STATE state) {
		// Stores the wire string, for example "Library" for LIBRARY.
		State = state.toString();
	}

	public void refreshFrom(InstanceState other) {
		ID = other.ID;
		State = other.State;
		RecState = other.RecState;
		RecDetail = other.RecDetail;
		PlayPosition = other.PlayPosition;
		IsWatched = other.IsWatched;
		RecordedDuration = other.RecordedDuration;
		// Assigns the reference, so both objects now share the same Streams list.
		Streams = other.Streams;
	}
}
