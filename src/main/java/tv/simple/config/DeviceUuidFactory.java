/*
 * The constructor reads this install's UUID from private preferences, or on first run generates a
 * random one and stores it. Every later instance returns the same value.
 */
package tv.simple.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A UUID made once for this install and kept in the app's preferences
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "SimpleTV_App";
	private static final String PREFS_DEVICE_ID = "device_id";

	private final UUID mUuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit() writes synchronously, so the new id is stored before the constructor
			// returns.
			prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
		}
		mUuid = UUID.fromString(id);
	}

	public UUID getDeviceUuid() {
		return mUuid;
	}
}
