// Stand-in for Play services' cast MediaMetadata; the pretend receiver shows none of it.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

public class MediaMetadata {
	public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
	public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

	public void addImage(WebImage image) {
	}

	public void putString(String key, String value) {
	}
}
