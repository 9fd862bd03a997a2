/*
 * Lists the conflicting schedule entries of one ResolveConflictSolution as
 * ScheduleConflictInfoView rows inside the inflated layout's container. Setting a new solution
 * clears the container and rebuilds the rows. A listener gets the solution back when the stop icon
 * is tapped.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.view.ViewHelpers;

import tv.simple.R;
import tv.simple.model.ResolveConflictSolution;
import tv.simple.model.ScheduleConflictInfo;

public class ResolveConflictSolutionView extends RelativeLayout {
    private LinearLayout mConflictInfoContainerView;
    private ResolveConflictSolution mResolveConflictSolution;

    public ResolveConflictSolutionView(Context context, ResolveConflictSolution resolveConflictSolution) {
        super(context);
        ViewHelpers.getLayoutInflater().inflate(R.layout.view_resolve_conflict_solution, this);
        setResolveConflictSolutions(resolveConflictSolution);
    }

    public void setResolveConflictSolutions(ResolveConflictSolution resolveConflictSolution) {
        // A null solution leaves the container empty after setupOptions clears it.
        mResolveConflictSolution = resolveConflictSolution;
        setupOptions();
    }

    private void setupOptions() {
        getConflictInfoContainerView().removeAllViews();
        if (mResolveConflictSolution != null) {
            // The solution is iterated directly, giving one row per ScheduleConflictInfo in
            // iteration order.
            for (ScheduleConflictInfo conflictInfo : mResolveConflictSolution) {
                getConflictInfoContainerView().addView(new ScheduleConflictInfoView(getContext(), conflictInfo));
            }
        }
    }

    private LinearLayout getConflictInfoContainerView() {
        // Looked up once after inflation, then reused by every rebuild.
        if (mConflictInfoContainerView == null) {
            mConflictInfoContainerView = (LinearLayout)ViewHelpers.getView(R.id.schedule_conflict_info_container, this);
        }
        return mConflictInfoContainerView;
    }

    public void setCancelClickListener(final IListener<ResolveConflictSolution> onOptionSelectedListener) {
        findViewById(R.id.icon_stop).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so a solution set later with
                // setResolveConflictSolutions is what the listener receives.
                onOptionSelectedListener.onComplete(mResolveConflictSolution);
            }
        });
    }
}
