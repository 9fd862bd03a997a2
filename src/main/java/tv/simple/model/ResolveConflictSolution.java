/*
 * One proposed solution to a schedule conflict, held as a serializable list of conflict entries.
 */
package tv.simple.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResolveConflictSolution extends ArrayList<ScheduleConflictInfo> implements Serializable {

	public ResolveConflictSolution() {
		super();
	}

	public ResolveConflictSolution(List<ScheduleConflictInfo> set) {
		super(set);
	}
}
