/*
 * Describes a scheduling conflict and turns it into candidate solutions. When Value is one of
 * three listed response codes, it reuses the solutions already attached to the first conflict info
 * entry. For any other value, each conflict info entry becomes one solution built from its
 * scheduled shows.
 */
package tv.simple.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScheduleConflict implements Serializable {
	public String Description;
	public String Context;
	public Integer Value;
	public Integer Type;
	public List<ScheduleConflictInfo> ScheduleConflictInfo;
	
	/**
	 * contains compares with equals, so a null Value never matches and goes down the adapting
	 * path.
	 */
	private final List<Integer> mResolveConflictSolutionResponseCodes = Arrays.asList(new Integer [] { new Integer(4519), new Integer(4503), new Integer(4706) });
	
	public List<ResolveConflictSolution> getSolutions() {
		List<ResolveConflictSolution> solutions;
		if (mResolveConflictSolutionResponseCodes.contains(Value)) {
			// Returns the first entry's list as is, which can be null if that entry carries none.
			solutions = (ScheduleConflictInfo != null && ScheduleConflictInfo.size() > 0) ? ScheduleConflictInfo.get(0).ResolveConflictSolutions : new ArrayList<ResolveConflictSolution>();
		} else {
			solutions = adaptConflictInfoToConflictSolutions();
		}
		
		return solutions;
	}
	
	/**
	 * An entry without scheduled shows still yields an empty solution, so the result always has
	 * one solution per entry.
	 */
	private List<ResolveConflictSolution> adaptConflictInfoToConflictSolutions() {
		List<ResolveConflictSolution> solutions = new ArrayList<ResolveConflictSolution>();
		
		if (ScheduleConflictInfo != null) {
			for (ScheduleConflictInfo conflictInfo : ScheduleConflictInfo) {
				ResolveConflictSolution solution = new ResolveConflictSolution();
				if (conflictInfo.ScheduledShows != null) {
					solution.addAll(conflictInfo.ScheduledShows);
				}
				solutions.add(solution);
			}
		}
		
		return solutions;
	}
	
}
