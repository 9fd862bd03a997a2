// Stand-in for Play services' cast MediaInfo: keeps the custom data, the part the app reads back.
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaInfo {
	public static final int STREAM_TYPE_BUFFERED = 1;
	public static final int STREAM_TYPE_LIVE = 2;

	private final JSONObject mCustomData;

	MediaInfo(JSONObject customData) {
		mCustomData = customData;
	}

	public JSONObject getCustomData() {
		return mCustomData;
	}

	public static class Builder {
		private JSONObject mCustomData;

		/**
		 * Ignores contentId, types and metadata; Play services keeps them and rejects an empty
		 * contentId.
		 */
		public Builder(String contentId) {
		}

		public Builder setContentType(String contentType) {
			return this;
		}

		public Builder setStreamType(int streamType) {
			return this;
		}

		public Builder setCustomData(JSONObject customData) {
			mCustomData = customData;
			return this;
		}

		public Builder setMetadata(MediaMetadata metadata) {
			return this;
		}

		public MediaInfo build() {
			return new MediaInfo(mCustomData);
		}
	}
}
