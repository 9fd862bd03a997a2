/*
 * Reads the display size, pixel density and a resource-defined screen bucket through the static
 * context held by Helpers. Orientation is derived from the width and height methods, and the
 * bucket string is turned into a ScreenBucket enum by matching names. Every method goes through
 * Helpers.getContext, so Helpers.setContext must run first; otherwise the context is null and
 * these calls throw a NullPointerException.
 */
package com.caldavex.helpers.screensize;

import android.content.Context;
import android.util.DisplayMetrics;

import com.caldavex.helpers.R;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

public class ScreenSizeHelpers {
	private static final String TAG = "SCREEN_SIZE_HELPERS";

	public static enum ORIENTATION {
		LANDSCAPE, PORTRAIT
	}

	public static enum ScreenBucket {
		SMALL_LANDSCAPE("small_landscape"), SMALL_PORTRAIT("small_portrait"), NORMAL_LANDSCAPE("normal_landscape"), NORMAL_PORTRAIT(
				"normal_portrait"), LARGE_LANDSCAPE("large_landscape"), LARGE_PORTRAIT("large_portrait"), XLARGE_LANDSCAPE("xlarge_landscape"), XLARGE_PORTRAIT(
				"xlarge_portrait");

		/**
		 * Lower-case text that a bucket resource string is compared against.
		 */
		private String mBucket;

		private ScreenBucket(String bucket) {
			mBucket = bucket;

		}

		@Override
		public String toString() {
			return mBucket;
		}

		/**
		 * Returns null for a null or unknown string, so callers of getScreenBucket must handle
		 * null.
		 */
		public static ScreenBucket fromString(String bucketString) {
			if (bucketString != null) {
				for (ScreenBucket bucket : ScreenBucket.values()) {
					// The match ignores case, so "Small_Landscape" yields SMALL_LANDSCAPE.
					if (bucketString.equalsIgnoreCase(bucket.mBucket)) {
						return bucket;
					}
				}
			}
			return null;
		}

	}

	/**
	 * Gets the screen width
	 * 
	 * @return: Screen width in pixels
	 */
	public static int getScreenWidth() {
		Context context = Helpers.getContext();
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return displayMetrics.widthPixels;
	}

	/**
	 * Gets the screen height;
	 * 
	 * @return: Screen height in pixels
	 */
	public static int getScreenHeight() {
		Context context = Helpers.getContext();
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return displayMetrics.heightPixels;
	}

	/**
	 * Gets the orientation
	 * 
	 * @return ORIENTATION
	 */
	public static ORIENTATION getOrientation() {
		// Equal sides count as portrait: 1080x1920 and 800x800 give PORTRAIT, while 1920x1080
		// gives LANDSCAPE.
		return getScreenWidth() <= getScreenHeight() ? ORIENTATION.PORTRAIT : ORIENTATION.LANDSCAPE;
	}

	public static ScreenBucket getScreenBucket() {
		Context context = Helpers.getContext();
		Log.d(TAG, context.getString(R.string.screen_bucket));
		// The screen_bucket string resource is looked up a second time here and parsed. A value
		// that matches no bucket gives null.
		return ScreenBucket.fromString(context.getString(R.string.screen_bucket));
	}

	public static float getScreenPixelDensity() {
		// The scale factor from dp to pixels, such as 2.0 where one dp spans two pixels.
		return Helpers.getContext().getResources().getDisplayMetrics().density;
	}

	public static DisplayMetrics getDisplayMetrics() {
		return Helpers.getContext().getResources().getDisplayMetrics();
	}

}
