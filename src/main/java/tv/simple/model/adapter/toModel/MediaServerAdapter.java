/*
 * Gson maps the answer's result object onto a MediaServer by field name.
 */
package tv.simple.model.adapter.toModel;

import org.json.JSONObject;

import tv.simple.model.system.MediaServer;

public class MediaServerAdapter extends JsonToModelAdapter<MediaServer> {

	public MediaServerAdapter(JSONObject json) {
		super(json);
	}

	@Override
	public MediaServer fromJSON() {
		return fromJSON(getResult(), MediaServer.class);
	}
}
