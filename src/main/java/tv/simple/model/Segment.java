package tv.simple.model;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * a Segment consists of a date obj and a grouplist

the sections of the tv guide are by segments
30 minute time proportion in duration
 */
public class Segment extends Model {
	public java.util.Date DateTime;
	/**
	 * 1800 seconds: each guide segment spans 30 minutes.
	 */
	public final Integer Duration = 1800;
	public GroupList Groups;
	public int rowCount;
	
	/**
	 * check if this showing is currently airing compared against the device current time
	 * @return true if now is within the range of airing time
	 */
	public boolean isCurrentlyAiring() {
		Calendar now = Calendar.getInstance();
		Calendar begin = Calendar.getInstance();
		begin.setTime(DateTime);
		Calendar end = (Calendar)begin.clone();
		end.add(Calendar.SECOND, Duration);
		
		// Both bounds are exclusive, so the exact start instant is not airing.
		return now.after(begin) && now.before(end);
	}
	
	public boolean isInTheFuture() {
		Calendar now = Calendar.getInstance();
		Calendar begin = Calendar.getInstance();
		begin.setTime(DateTime);
		// A start exactly at now is not in the future.
		return now.before(begin);
	}
	
	public Group getGroupForSource(Source theSource) {
		
		// Search all groups where theSource ID is contained in the list of source IDs
		for(Group group : Groups) {
			// Returns the first group listing this source, or null if none does.
			if (group.SourceIds.contains(theSource.ID))
			{
				return group;
			}
		}
		
		// Return a null group if no group is found
		return null;
		
	}
}
