/*
 * Item instance row for My Shows that also shows how long the first instance was recorded. It
 * overrides setupRecordedDuration, which the base view calls at the end of its icon setup, and
 * takes the duration from the first state entry for the current server.
 */
package tv.simple.ui.view.dynamic;

import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.caldavex.helpers.utility.Helpers;

import java.util.List;

import tv.simple.R;
import tv.simple.model.InstanceState;
import tv.simple.worker.SystemWorker;

public class MyShowsItemInstanceView extends ItemInstanceView {

	public MyShowsItemInstanceView(int layoutId, List<Pair<Integer, OnClickListener>> clickListeners, int generation) {
		super(layoutId, clickListeners, generation);
	}

	@Override
	protected void setupRecordedDuration() {
		TextView recordedDuration = (TextView) findViewById(R.id.recorded_duration);
		Integer drt = null;
		if (recordedDuration != null) {

			// Expects at least one instance. The duration comes only from the first state entry,
			// and the view stays hidden when there is no entry or its duration is null.
			List<InstanceState> instanceStates = mItem.Instances.get(0).getInstanceStates(SystemWorker.getCurrentMediaServerId());

			if (instanceStates.size() > 0) {
				drt = instanceStates.get(0).RecordedDuration;
			}

			if (drt != null) {
				recordedDuration.setText(formatRecordedDuration(drt.intValue()));
			}

			recordedDuration.setVisibility(drt != null ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * Turns seconds into parenthesised hours, minutes and seconds with zero parts left out; for
	 * example, 90 gives 1 minute and 30 seconds.
	 */
	private String formatRecordedDuration(int recordedDuration) {
		String out = "";
		long hour = Math.round(Math.floor(recordedDuration / 3600));
		long min = Math.round(Math.floor((recordedDuration - hour * 3600) / 60));
		long sec = recordedDuration - (hour * 3600 + min * 60);

		if (0  < hour) {
			out += String.format("%d %s", hour, Helpers.getStringValue(R.string.hour));
		}
		if (0 < min) {
			out += String.format(" %d %s", min, Helpers.getStringValue(R.string.min));
		}
		if (0 < sec) {
			out += String.format(" %d %s", sec, Helpers.getStringValue(R.string.sec));
		}

		return "(" + out + ")";
	}
}
