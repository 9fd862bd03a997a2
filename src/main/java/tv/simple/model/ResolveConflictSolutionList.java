/*
 * Serializable list of conflict solutions. The list constructor copies the given solutions into a
 * new list.
 */
package tv.simple.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResolveConflictSolutionList extends ArrayList<ResolveConflictSolution> implements Serializable {

	public ResolveConflictSolutionList(){
		super();
	}
	
    public ResolveConflictSolutionList(List<ResolveConflictSolution> set) {
    	super(set);
	}
}
