/*
 * In-process store that hands out random UUID strings as tickets for deposited objects. Each
 * ticket can be redeemed once, and the entry is removed when it is. Contents live only as long as
 * the process.
 */
package com.caldavex.helpers.data;

import java.util.HashMap;
import java.util.UUID;

@Deprecated
public class FlashStorage {
	private static FlashStorage mInstance;

	private FlashStorage() {};

	public static FlashStorage getInstance() {
		if (mInstance == null)
			mInstance = new FlashStorage();
		return mInstance;
	}

	private HashMap<UUID, Object> mStorage = new HashMap<UUID, Object>();

	public String deposit(Object thing) {
		UUID uuid = UUID.randomUUID();
		mStorage.put(uuid, thing);
		return uuid.toString();
	}

	@SuppressWarnings("unchecked")
	public <DataType> DataType retrieve(String uuidIn) {
		// uuidIn must be a well-formed UUID string, or fromString throws IllegalArgumentException.
		UUID uuid = UUID.fromString(uuidIn);
		Object out = mStorage.get(uuid);
		
		// A deposited null is returned as null but never removed, so its entry stays in the map.
		if (out != null)
			mStorage.remove(uuid);

		return (DataType) out;
	}
}
