package tv.simple.model.adapter.toModel;

import org.json.JSONObject;

import tv.simple.model.Source;

/**
 * Takes the answer of an api call as well as a bare source (an element of a source list)
 */
public class SourceAdapter extends JsonToModelAdapter<Source> {

	public SourceAdapter(JSONObject json) {
		super(json);
	}

	@Override
	public Source fromJSON() {
		// A bare source has no result key, so the whole object is read.
		return fromJSON(mJson.has("result") ? getResult() : mJson, Source.class);
	}
}
