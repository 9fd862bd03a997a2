/*
 * Bus event codes. code() is the ordinal, so reordering or inserting constants changes the codes.
 */
package tv.simple.config;

/**
 * Events of the app's EventBus
 */
public enum BUS {
	MEDIA_SERVER_CHANGED,
	MEDIA_SERVER_DASHBOARD_OPENED,
	MEDIA_SERVER_DASHBOARD_CLOSED,
	MEDIA_SERVER_DASHBOARD_ERROR,
	SERIES_RECORDING_SET_UP,
	SERIES_RECORDING_REMOVED;

	public int code() {
		return ordinal();
	}
}
