// Stand-in for Play services' WebImage; the pretend receiver shows no images.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
	public WebImage(Uri url) {
	}
}
