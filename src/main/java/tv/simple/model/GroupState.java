/*
 * The counts and record settings of one group on one media server. Group.States keeps one of these
 * per server id.
 */
package tv.simple.model;

/**
 * State of a group (a series) on a media server
 */
public class GroupState extends Model {
	public boolean HasFirstRun;
	public boolean IsWatched;
	public int LibraryCount;
	public int RecordCount;
	public int InRecordCount;
	public String RecordAction;
	public String LockSourceId;
	public boolean ScheduleOnlyHd;

	public boolean isNew() {
		return HasFirstRun;
	}

	/**
	 * Copies the fields in place, so anything holding this object sees the new values. clone
	 * builds on this method, so a new field must be copied here or clones lose it.
	 */
	public void overwrite(GroupState other) {
		HasFirstRun = other.HasFirstRun;
		IsWatched = other.IsWatched;
		LibraryCount = other.LibraryCount;
		RecordCount = other.RecordCount;
		InRecordCount = other.InRecordCount;
		RecordAction = other.RecordAction;
		LockSourceId = other.LockSourceId;
		ScheduleOnlyHd = other.ScheduleOnlyHd;
	}

	@Override
	public GroupState clone() {
		GroupState state = new GroupState();
		state.overwrite(this);
		return state;
	}
}
