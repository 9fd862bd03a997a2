/*
 * Pairs a group's details with a list of sources that starts empty for callers to fill.
 */
package tv.simple.model;

import java.util.ArrayList;

public class RecordSeriesViewModel extends Model {
	public GroupDetail groupDetail;
	public final ArrayList<Source> availableSources = new ArrayList<Source>();

	public RecordSeriesViewModel( GroupDetail groupDetailIn){
		groupDetail = groupDetailIn;
	}
}
