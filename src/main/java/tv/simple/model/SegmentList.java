package tv.simple.model;

import android.annotation.TargetApi;
import android.os.Build;

import com.caldavex.helpers.utility.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import tv.simple.worker.FocusWorker;

/**
 * Keeps a list of segments and groups.
 * Segments contain a list of groups.
 * This class is a collection of segments and groups.
 * It offers alternative ways to return groups more easily
 * by continually rebuilding a shortcut list down to a row and column hierarchy so groups can be returned as rows
 * and other more useful data (like making sure lists have the same number of elements on a row.)
 *
 */
public class SegmentList extends ArrayList<Segment> implements Serializable{
	private static final String TAG = "SEGMENT-LIST";
	/**
	 * Derived caches built lazily. Every structural change clears them, and an empty cache means
	 * it must be rebuilt.
	 */
	private final ArrayList<Row> rows = new ArrayList<Row>();
	private final ArrayList<Group> groups = new ArrayList<Group>();
	private int mColumnCount;

	public SegmentList() {
		super();
		// The column count comes from the screen properties at construction.
		mColumnCount = FocusWorker.getScreenProperties().getNumberOfColumns();
	}
	
	public SegmentList(Collection<? extends Segment> object) {
		super(object);
		mColumnCount = FocusWorker.getScreenProperties().getNumberOfColumns();
	}
	
	public void setColumnCount(int columnCount) {
		this.mColumnCount = columnCount;
		
		// Rows depend on the column count; the flat group list does not.
		rows.clear();
	}
	
	/**
	 * Up to column-count groups from a single segment, tagged with that segment and its index.
	 */
	public class Row extends ArrayList<Group> {
		public Segment parentSegment;
		public int segmentIndex;
	}

	@Override
	public boolean add(Segment object) {
		boolean out = super.add(object);
		rows.clear();
		groups.clear();
		return out;
	}
	
	@Override
	public void add(int index, Segment object) {
		while(index > this.size()-1) this.add(null);
		
		super.add(index, object);
		
		rows.clear();
		groups.clear();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean addAll(Collection<? extends Segment> collection) {
		boolean out = true;
		
		// Before Honeycomb, segments are added one at a time through the overriding add. The
		// result is true only if every add succeeded.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			out = super.addAll(collection);
		else for(Segment seg : collection) {
			out = add(seg) && out;
		}

		rows.clear();
		groups.clear();
		
		return out;

	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean addAll(int index, Collection<? extends Segment> collection) {
		boolean out = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			out = super.addAll(index, collection);
		else {
			List<Segment> list = new ArrayList<Segment>(collection);
			// Consecutive indexes keep the collection's order, and each add may pad with nulls.
			for(int i=0;i<list.size();i++){
				add(index + i, list.get(i));
			}
		}
		rows.clear();
		groups.clear();
		
		return out;
	}
	
	@Override
	public void clear() {
		super.clear();
		rows.clear();
		groups.clear();
	}
	
	@Override
	public Segment remove(int index) {
		Segment out = super.remove(index);
		rows.clear();
		groups.clear();
		return out;
	}
	
	@Override
	public boolean remove(Object object) {
		boolean out = super.remove(object);
		rows.clear();
		groups.clear();
		return out;
	}
	
	@Override
	protected void removeRange(int start, int end) {
		super.removeRange(start, end);
		rows.clear();
		groups.clear();
	}
	
	@Override
	public void trimToSize() {
		super.trimToSize();
		rows.clear();
		groups.clear();
	}
	
	private void buildRows() {
		Log.d(TAG, "Rebuilding rows with column count = " + mColumnCount);
		Row row;
		rows.clear();
		for(int i = 0, j = size(); i < j; i++) {
			// Rows stop at the first null segment, so segments after a gap get no rows.
			// buildGroups skips nulls instead.
			if(get(i) == null) break;
			Segment segment = get(i);
			row = new Row();
			segment.rowCount = 0;
			// mColumnCount must be above 0 for the modulo below.
			for(int k=0; k<segment.Groups.size(); k++) {
				// With 7 groups and 3 columns, the rows hold 3, 3 and 1 groups, and rowCount is 3.
				// Each row is stored when the next one begins.
				if(k % mColumnCount == 0) {//beginning of a row
					if(k>0){
						rows.add(row);
						row.parentSegment = segment;
						row.segmentIndex = i;
						segment.rowCount++;
					}
					row = new Row();
				}
				row.add(segment.Groups.get(k));
			}
			if(row.size() > 0) {//add the last row of the segment
				rows.add(row);
				row.parentSegment = segment;
				row.segmentIndex = i;
				segment.rowCount++;
			}
		}
	}
	
	private void buildGroups() {
		Log.d(TAG, "Rebuilding groups");
		groups.clear();
		for (Segment seg : this) {
			if (seg != null) {
				groups.addAll(seg.Groups);
			}
		}
	}
	
	public List<Group> getAllGroups() {
		// An empty result rebuilds on every call.
		if (groups.size() == 0) {
			buildGroups();
		}
		return groups;
	}
	
	public Row getRow(int i) {
		if(this.rows.size() == 0) this.buildRows();
		// An out-of-range index gets a new empty Row that is not cached.
		return i < this.rows.size() ? this.rows.get(i) : new Row();
	}
	
	public Row getRow(int i, int columnCount) {
		// A changed column count rebuilds the rows right away.
		if(columnCount != mColumnCount) {
			mColumnCount = columnCount;
			buildRows();
		} else if(this.rows.size() == 0) this.buildRows();
		return getRow(i);
	}
	
	/**
	 * Return the list of total rows for this segment list
	 * The columnCount is used to determine if a row has groups that belong on another row
	 * @param columnCount
	 * @return
	 */
	public ArrayList<Row> getRows(int columnCount) {
		if(columnCount != mColumnCount) {
			mColumnCount = columnCount;
			buildRows();
		}
		return getRows();
	}
	
	/**
	 * Return the list of total rows for this segment list
	 * built with the current column count
	 */
	public ArrayList<Row> getRows() {
		if(rows.size() == 0) this.buildRows();
		// Returns the cached list itself. Later changes to the segments clear it.
		return rows;
	}
	
	public Group getGroup(String groupID) {
		for(Group group : this.getAllGroups()) {
			if(group != null && group.ID != null && group.ID.equals(groupID)) return group;
		}
		return null;
	}
	
	public Group getGroupForInstanceId(String instanceId) {
		for(Group group : this.getAllGroups()) {
			if(group == null) continue;
			for(GroupInstance gi : group.Instances) {
				// Every non-null instance must have a non-null ID.
				if(gi != null && gi.ID.equals(instanceId)) return group;
			}
		}
		return null;
	}
}
