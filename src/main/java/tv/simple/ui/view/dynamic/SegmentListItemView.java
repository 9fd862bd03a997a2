/*
 * Group list row for segments with its own layout, a time divider and its own new, HD and record
 * badge rules. The new badge follows the group's state on the current media server, and the HD
 * badge shows when the group has any HD instance. Record badges come from a live-TV displayer.
 */
package tv.simple.ui.view.dynamic;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.caldavex.helpers.activity.Base;

import java.text.SimpleDateFormat;

import tv.simple.R;
import tv.simple.model.Group;
import tv.simple.model.Thumbnail;
import tv.simple.utilities.BadgeUtilities;
import tv.simple.utilities.VolleyImageLoader;
import tv.simple.worker.SystemWorker;

public class SegmentListItemView extends GroupListItemView {

	/**
	 * Each row keeps its own displayer, which getRecordBadgeDisplayer returns for the base class
	 * to use.
	 */
	private BadgeUtilities.RecordBadgeDisplayer sRecordBadgeDisplayer = new BadgeUtilities.LiveTVRecordBadgeDisplayer();

	public SegmentListItemView(VolleyImageLoader imageLoader, Base activity) {
		super(R.layout.view_segment_list_item, imageLoader, activity);
	}

	public void showDivider(boolean showDivider, Thumbnail thumbData) {
		TextView dividerBar = (TextView) getViewCache().getView(R.id.segment_divider);
		if (dividerBar != null) {
			// thumbData is read only when showing, and a hidden divider keeps its previous text.
			dividerBar.setVisibility(showDivider ? View.VISIBLE : View.GONE);
			if(showDivider) {
				// The next air date is split into a time such as 7:30 and an AM/PM marker, both in
				// the default locale; the marker is rendered smaller through HTML.
				SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm");
				SimpleDateFormat timeFormatAMPM = new SimpleDateFormat("a");

				String dividerText = String.format("<span>%s</span> <small>%s</small>",
						timeFormat.format(thumbData.NextAirDate),
						timeFormatAMPM.format(thumbData.NextAirDate));

				dividerBar.setText(Html.fromHtml(dividerText));
			}
		}
	}

	@Override
	protected void setupNewBadge(Group data, TextView view) {
		if (data.getState(SystemWorker.getCurrentMediaServerId()).isNew()) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	protected void setupHDBadge(Group data, TextView view) {
		view.setVisibility(data.hasHDInstance() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected BadgeUtilities.RecordBadgeDisplayer getRecordBadgeDisplayer() {
		return sRecordBadgeDisplayer;
	}
}
