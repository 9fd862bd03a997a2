/*
 * Opens the ResolveConflict screen with the given conflict solutions wrapped in a
 * ResolveConflictSolutionList under the CONFLICT_SOLUTIONS storage key. Starting, flags and result
 * handling are left to the base class.
 */
package tv.simple.mixins.activities.starters;

import com.caldavex.helpers.activity.ActivityStartWithData;
import com.caldavex.helpers.activity.Base;

import java.util.List;

import tv.simple.config.Constants;
import tv.simple.model.ResolveConflictSolution;
import tv.simple.model.ResolveConflictSolutionList;
import tv.simple.ui.activity.ResolveConflict;

public class ResolveConflictActivityStarter extends ActivityStartWithData<ResolveConflictSolutionList> {

	public ResolveConflictActivityStarter(Base activity, List<ResolveConflictSolution> resolveConflictSolutions) {
		super(activity, new ResolveConflictSolutionList(resolveConflictSolutions), ResolveConflict.class, Constants.STORAGE_KEYS.CONFLICT_SOLUTIONS.toString());
	}
}
