/*
 * Listener run when a page of segments arrives for the live TV grid held by an enclosing LiveTv$14
 * object. It drops past segments, puts the new ones in front of the existing list, and shifts the
 * scroll position by the rows they add. It then reapplies scroll and title before hiding the top
 * spinner.
 */
package tv.simple.ui.activity;

import com.caldavex.helpers.listener.IListener;

import tv.simple.R;
import tv.simple.model.SegmentList;

class LiveTvClosure14x1 implements IListener<SegmentList> {
    final LiveTv$14 outer;

    LiveTvClosure14x1(LiveTv$14 liveTv2) {
        this.outer = liveTv2;
    }

    @Override
    public void onComplete(SegmentList result) {
        int rowsAdded = outer.liveTv.new SegmentListHelper().getScrollItemCount(result);
        int previousFirstVisibleItem = outer.liveTv.mScrollPosition;

        outer.liveTv.removeSegmentsInThePast(result);
        // For example, 5 added rows while row 12 was first visible gives position 17.
        outer.liveTv.setScrollPosition(rowsAdded + previousFirstVisibleItem);
        outer.liveTv.setRestoreScrollPoint(outer.liveTv.mScrollPosition);
        // result gets the existing segments appended after its own and then replaces them.
        result.addAll(outer.liveTv.mSegments);
        outer.liveTv.setSegments(result);

        try {
            outer.liveTv.mThumbGridFragment.setScrollPosition(
                    outer.liveTv.mProgrammaticScrollPosition, outer.liveTv.new SegmentListHelper().getOffsetToHideTopBar());
            outer.liveTv.mTitleBarFragment.setTitle(
                    outer.liveTv.new TitleBarDisplayDataFactory()
                            .getDisplayData(outer.liveTv.mProgrammaticScrollPosition));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        outer.liveTv.showGridSpinner(R.id.top_spinner, false);
    }
}
