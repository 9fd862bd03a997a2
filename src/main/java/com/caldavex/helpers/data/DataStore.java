/*
 * Passes objects between screens and keeps them longer term, all on the calling thread. Short-term
 * storeData deposits the object in the in-memory FlashStorage and saves the returned UUID string
 * in SharedPreferences under the caller's key. retrieveData looks that key up first in the
 * Activity's Intent extras, then in the preferences, and takes the object out of FlashStorage.
 * Long-term storage turns a Serializable into Base64 Java-serialization text kept in a SQLite
 * table keyed by UUID, and opens and closes a new helper on each call.
 */
package com.caldavex.helpers.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.caldavex.helpers.utility.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/***
 * Synchronous
 * This class does its work on the calling thread.
 */

@Deprecated
public class DataStore {

	public static final String TAG = "DATA_STORE";
	
	private final SharedPreferences mPreferences;
	private final Intent mIntent;
	private final Context mContext;

	public DataStore (Activity base, String preferencesFile) {

		this.mPreferences = base.getSharedPreferences(preferencesFile, Context.MODE_PRIVATE);
		this.mIntent = base.getIntent();
		this.mContext = base;
	}

	// this is the multi-purpose retrieval method.
	// It's almost up to the encapsulation wishes of the calling code
	// whether to use Intent or storage for this as an input method
	@SuppressWarnings("unchecked")
	public <DataType> DataType retrieveData(String uuid_storage_key) {
		// Redeeming the UUID removes the object from FlashStorage, so a second call with the same
		// key returns null even though the preferences still hold the UUID. The pointer must parse
		// as a UUID, otherwise UUID.fromString throws IllegalArgumentException.
		Object data = null;
		Log.d(TAG,"start retrieve");
		String pointer = mIntent.getStringExtra(uuid_storage_key);// first try to load the data from the intent extras, then from stored prefs

		// The Intent extra is removed after use, so later calls fall back to the preferences.
		if (pointer == null)
			pointer = mPreferences.getString(uuid_storage_key, null);
		else
			mIntent.removeExtra(uuid_storage_key);

		Log.d(TAG, "uuid is: "+ pointer);
		
		if (pointer != null) {
			data = FlashStorage.getInstance().retrieve(pointer);
		}
		return (DataType) data;
	}

	public DataStore destroyData(String uuid_storage_key) {
		// Destroys the data by retrieving it and discarding the result. This clears the
		// FlashStorage entry and the Intent extra but leaves the preferences entry in place.
		retrieveData(uuid_storage_key);
		return this;
	}

	public <DataType> void storeData(String uuid_storage_key, DataType data) {
		// Each store makes a new UUID, so overwriting a key leaves the earlier deposit in
		// FlashStorage.
		String destination = FlashStorage.getInstance().deposit(data);
		Log.d(TAG, "saving: "+ destination);
		// commit() writes to storage synchronously, before this method returns.
		mPreferences
			.edit()
			.putString(uuid_storage_key, destination)	//store the UUID reference
			.commit();	//commit to storage
	}

	// persistent, longer term data storage...

	public void storeLongTerm(String UUID, Serializable mStoredData) {
		SQLiteHelper sqlhelp = new SQLiteHelper(mContext);
		// If serialization fails, an empty string is stored under the UUID.
		sqlhelp.putCachedItem(UUID, serializeStoredData(mStoredData));
		sqlhelp.close();
	}

	public <DataType> DataType retrieveLongTerm(String UUID) {

		SQLiteHelper sqlhelp = new SQLiteHelper(mContext);
		// Returns null when no row has that UUID.
		DataType data = sqlhelp.getCachedItem(UUID);
		sqlhelp.close();

		return data;
	}

	public void purgeLongTerm() {
		SQLiteHelper sqlhelp = new SQLiteHelper(mContext);
		sqlhelp.emptyCache();
		sqlhelp.close();
	}

	/**
	 * A new instance is made for each call; mDatabase holds the database most recently opened so
	 * that close can close it.
	 */
	private class SQLiteHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "longTermDataCache";
		private static final int DATABASE_VERSION = 1;

		private static final String TABLE_NAME = "cache";

		private static final String ID_COLUMN_NAME = "id";

		private static final String DATA_COLUMN_NAME = "data";

		private SQLiteDatabase mDatabase;

		public SQLiteHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// Making id the primary key allows at most one row per UUID.
			final String CREATE_CACHE = String.format(
				"CREATE TABLE %s (%s TEXT PRIMARY KEY, %s BLOB)",
				TABLE_NAME,
				ID_COLUMN_NAME,
				DATA_COLUMN_NAME
			);
			db.execSQL(CREATE_CACHE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Drops all cached rows; used here both for schema upgrades and by emptyCache.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}

		public void putCachedItem(String UUID, String serializedStored) {

			this.mDatabase = getWritableDatabase();

			ContentValues contentValues = new ContentValues();
			contentValues.put(ID_COLUMN_NAME, UUID);
			contentValues.put(DATA_COLUMN_NAME, serializedStored);
			// CONFLICT_REPLACE overwrites an existing row with the same id instead of failing.
			if (mDatabase != null)
				mDatabase.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

		}

		@SuppressWarnings("unchecked")
		public <DataType> DataType getCachedItem(String UUID) {
			Object out = null;
			this.mDatabase = getReadableDatabase();

			if(mDatabase != null) {
				final String[] COLUMNS = new String[]{DATA_COLUMN_NAME};

				Cursor cursor = mDatabase.query(TABLE_NAME, COLUMNS, ID_COLUMN_NAME + "=?", new String[]{UUID}, null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					// The result of moveToFirst is not checked; the count check is what keeps the
					// read off an empty result.
					if (cursor.getCount() > 0) {
						try {
							out = deserializeStoredData(cursor.getString(0));
						} catch (IllegalStateException e) {
							out = deserializeStoredData("");
						}
					}
					cursor.close();
				}
			}

			return (DataType) out;
		}

		public void emptyCache() {

			this.mDatabase = getWritableDatabase();

			// Empties the cache by reusing the drop-and-recreate path in onUpgrade.
			onUpgrade(mDatabase, 1, 1);
		}

		@Override
		public synchronized void close() {
			if (mDatabase != null && mDatabase.isOpen())
				mDatabase.close();
			super.close();
		}

	}

	/**
	 * The object stream is closed before the bytes are read, so that all buffered output is
	 * flushed. Base64.DEFAULT inserts line breaks, which decode accepts. On IOException or
	 * OutOfMemoryError the method returns an empty string.
	 */
	private String serializeStoredData(Serializable mStoredData) {
		ObjectOutputStream mData = null;
		ByteArrayOutputStream byteData = new ByteArrayOutputStream();
		String saveData = "";

		try {

			mData = new ObjectOutputStream(byteData);
			mData.writeObject(mStoredData);
			mData.close();
			byteData.close();
			saveData = new String(Base64.encode(byteData.toByteArray(), Base64.DEFAULT));

		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			System.gc();
			e.printStackTrace();
		}

		return saveData;
	}

	@SuppressWarnings("unchecked")
	private <DataType> DataType deserializeStoredData(String packet) {
        Object o = null;

		// An IllegalArgumentException from Base64.decode on malformed text is not caught. A
		// failure creating the stream or reading the object leaves o null, so null is returned.
		byte[] data = Base64.decode(packet, Base64.DEFAULT);
		ObjectInputStream ois = null;

		try {

			ois = new ObjectInputStream(new ByteArrayInputStream(data));

		} catch (IOException e) {
			e.printStackTrace();
		}

		if (ois != null) {
			try {

				o = ois.readObject();

			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}

		}
		
		if(ois != null)
			try {
				ois.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		return (DataType) o;
	}
}
