/*
 * Gson maps the answer's result object onto a StreamServer, matching JSON keys to field names.
 */
package tv.simple.model.adapter.toModel;

import org.json.JSONObject;

import tv.simple.model.system.StreamServer;

public class StreamServerAdapter extends JsonToModelAdapter<StreamServer> {

	public StreamServerAdapter(JSONObject json) {
		super(json);
	}

	@Override
	public StreamServer fromJSON() {
		return fromJSON(getResult(), StreamServer.class);
	}
}
