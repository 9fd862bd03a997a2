package tv.simple.model.adapter.toModel;

import org.json.JSONObject;

import tv.simple.model.ScheduleConflict;

/**
 * Reads the body of a failed record or tune call; the call gives no answer (null) when the server could not be reached
 */
public class ScheduleConflictAdapter extends JsonToModelAdapter<ScheduleConflict> {

	public ScheduleConflictAdapter(JSONObject json) {
		super(json);
	}

	/**
	 * @return the conflict, an empty one if there is no answer
	 */
	@Override
	public ScheduleConflict fromJSON() {
		// With no answer, this returns an empty conflict. An answer without a result gives null.
		return mJson == null ? new ScheduleConflict() : (ScheduleConflict) fromJSON(getResult(), ScheduleConflict.class);
	}
}
