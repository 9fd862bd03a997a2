/*
 * Gson converts the answer's result object into the app's own System model, not java.lang.System.
 */
package tv.simple.model.adapter.toModel;

import org.json.JSONObject;

import tv.simple.model.system.System;

public class SystemAdapter extends JsonToModelAdapter<System> {

	public SystemAdapter(JSONObject json) {
		super(json);
	}

	@Override
	public System fromJSON() {
		return fromJSON(getResult(), System.class);
	}
}
