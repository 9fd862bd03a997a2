package tv.simple.config;

import com.caldavex.helpers.screensize.ScreenSizeHelpers;

/**
 * App-side constants. The wire values (instance states, error states, record actions, compositions, airing
 * types) are the strings the server sends and takes.
 */
public class Constants {

	public static final String IS_IN_RECORD = "IS_IN_RECORD";

	public enum INSTANCE_STATE {
		LIBRARY("Library"),
		RECORD("Record"),
		IN_RECORD("InRecord"),
		CONFLICT("Conflict"),
		REQUESTED("Requested"),
		NONE("None");

		private final String mKey;

		private INSTANCE_STATE(String keyIn) {
			mKey = keyIn;
		}

		public String toString() {
			return mKey;
		}

		/**
		 * This takes a String, so it overloads Object.equals and is chosen only when the
		 * argument's static type is String. The match is case-sensitive, unlike fromString.
		 */
		public boolean equals(String other) {
			return mKey.equals(other);
		}

		/**
		 * @return the state for the given wire value, NONE if null or unknown
		 */
		public static INSTANCE_STATE fromString(String text) {
			for (INSTANCE_STATE state : INSTANCE_STATE.values()) {
				// Case-insensitive. A null text never matches, so null falls through to NONE.
				if (state.mKey.equalsIgnoreCase(text)) {
					return state;
				}
			}
			return NONE;
		}
	}

	public enum ERROR_STATE {
		SUCCESS("Success");

		private final String mKey;

		private ERROR_STATE(String keyIn) {
			mKey = keyIn;
		}

		public String toString() {
			return mKey;
		}

		public boolean equals(String other) {
			return mKey.equals(other);
		}

		/**
		 * @return SUCCESS for a null (no error) or success value, null for any other
		 */
		public static ERROR_STATE fromString(String text) {
			// Any other text gives null, since there is no failure constant, so callers must check
			// for null.
			return text == null || SUCCESS.mKey.equalsIgnoreCase(text) ? SUCCESS : null;
		}
	}

	/**
	 * Strings, as they are compared with GroupState.RecordAction
	 */
	public static final class RECORD_ACTIONS {
		public static final String NONE = "None";
		public static final String SERIES_ALL = "SeriesAll";
		public static final String SERIES_FIRST_RUN_ONLY = "SeriesFirstRunOnly";

		private RECORD_ACTIONS() {
		}
	}

	public enum STORAGE_KEYS {
		CATEGORY, MY_SHOWS, SOURCE_LIST, THUMBNAIL, PLAYBACK, CONFLICT_SOLUTIONS, RESUME_PLAY, SETTINGS, RECORD_SERIES
	}

	public enum COMPOSITION {
		MEDIASERVER("mediaserver");

		private final String mKey;

		private COMPOSITION(String keyIn) {
			mKey = keyIn;
		}

		public String toString() {
			return mKey;
		}
	}

	/**
	 * Categories with an icon of their own in the menu; the Gson name is the category id
	 */
	public enum CATEGORY_ID {
		/**
		 * Gson reads the JSON value "2" as MOVIES. An id with no constant deserializes to null,
		 * not to MISSING.
		 */
		@com.google.gson.annotations.SerializedName("2")
		MOVIES(2, android.R.drawable.ic_menu_slideshow),
		/**
		 * MISSING has no id, so getIconFileFor never returns its icon.
		 */
		MISSING(null, android.R.drawable.ic_menu_gallery);

		private final Integer mId;
		private final int mIconFileId;

		private CATEGORY_ID(Integer id, int iconFileId) {
			mId = id;
			mIconFileId = iconFileId;
		}

		public Integer getIconFileId() {
			return mIconFileId;
		}

		/**
		 * @return the icon of the category, null if it has none
		 */
		public static Integer getIconFileFor(int categoryId) {
			for (CATEGORY_ID category : CATEGORY_ID.values()) {
				// Null ids are skipped before the Integer is unboxed for the comparison.
				if (category.mId != null && category.mId == categoryId) {
					return category.mIconFileId;
				}
			}
			return null;
		}
	}

	public enum BROADCAST_MESSAGE {
		OPEN_DASHBOARD
	}

	public enum AIRING_TYPE {
		NEW("New");

		private final String mKey;

		private AIRING_TYPE(String keyIn) {
			mKey = keyIn;
		}

		public String toString() {
			return mKey;
		}
	}

	public enum REQUEST_HEADERS {
		CLIENTTYPE("X-RSSINC-CLIENTTYPE"),
		PLAYERCLIENTID("X-RSSINC-PLAYERCLIENTID"),
		PLAYERVERSION("X-RSSINC-PLAYERVERSION");

		private final String mKey;

		private REQUEST_HEADERS(String keyIn) {
			mKey = keyIn;
		}

		public String toString() {
			return mKey;
		}
	}

	public enum MAPS {
		APP_DATA, CONTENT
	}

	public enum APP_DATA {
		UUID
	}

	public enum CONTENT {
		CATEGORIES
	}

	public enum ORDER_BY {
	}

	/**
	 * Number of thumbnail columns per screen bucket
	 */
	public enum SCREEN_PROPERTIES {
		/**
		 * For example, a LARGE screen shows 4 columns in landscape and 3 in portrait.
		 */
		SMALL_LANDSCAPE(3), SMALL_PORTRAIT(2), NORMAL_LANDSCAPE(3), NORMAL_PORTRAIT(2),
		LARGE_LANDSCAPE(4), LARGE_PORTRAIT(3), XLARGE_LANDSCAPE(5), XLARGE_PORTRAIT(4);

		private final int mNumberOfColumns;

		private SCREEN_PROPERTIES(int numberOfColumns) {
			mNumberOfColumns = numberOfColumns;
		}

		public int getNumberOfColumns() {
			return mNumberOfColumns;
		}

		public static SCREEN_PROPERTIES fromBucket(ScreenSizeHelpers.ScreenBucket bucket) {
			// Every ScreenBucket name must match a constant here, or valueOf throws
			// IllegalArgumentException. A null bucket falls back to LARGE_LANDSCAPE.
			return bucket == null ? LARGE_LANDSCAPE : valueOf(bucket.name());
		}
	}
}
