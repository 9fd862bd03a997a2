package com.caldavex.helpers.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import org.apache.http.HttpVersion;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helpers {
	private static final String TAG = "HELPERS";
	/**
	 * Static and shared. setContext must run before any getter here.
	 */
	private static Context mContext;
	private final static int ONE_SECOND = 1000;
	/**
	 * Subject of the certificate the Android SDK uses for debug signing.
	 */
	private final static X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

	/**
	 * Get the current locale
	 * 
	 * @return Current locale
	 */
	public static Locale getLocale() {
		return getResources().getConfiguration().locale;

	}

	/**
	 * @return Resources for this App
	 */
	public static Resources getResources() {
		return getContext().getResources();
	}

	public static class ContextNotSetException extends Exception {
		private static final long serialVersionUID = -6985966136784958173L;

	}

	/**
	 * Only the width number is used, once as a folder and once appended to Location. E.g.
	 * IMG_95x130 with "ab" ends in "95/ab95.jpg".
	 */
	public static String getImageUrl(BoxArtSize ImageSize, String Location) {
		String urlBase = "http://cache.media-store.example/images/boxart/";
		return urlBase + Integer.toString(ImageSize.getValue()) + "/" + Location + Integer.toString(ImageSize.getValue())
				+ ".jpg";
	}

	/**
	 * The first entry whose keyName equals Key wins. Returns "" when no entry matches. An entry
	 * without keyName throws JSONException, which ends the search and also returns "".
	 */
	public static String getMetaValue(String Key, JSONArray Collection) {
		String val = "";
		try {
			for (int i = 0; i < Collection.length(); i++) {
				JSONObject obj = Collection.getJSONObject(i);
				if (obj.getString("keyName").equals(Key)) {
					val = obj.getString("keyValue");
					break;// done
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return val;
	}

	/**
	 * Checks if a string is null or "" Note, nothing with anything other than
	 * spaces would return false
	 * 
	 * @param string
	 * @return
	 */
	public static boolean empty(String string) {
		if (string == null || string.equals("")) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a MD5 hash of the passed string
	 * 
	 * @param plainText
	 * @return String of the hashed string, or null on fail
	 */
	public static String hashIt(String plainText) {
		try {
			MessageDigest mdAlgorithm = MessageDigest.getInstance("MD5");
			// Characters outside Latin-1 become '?', so different such strings can give the same
			// hash.
			mdAlgorithm.update(plainText.getBytes("ISO-8859-1"));
			byte[] digest = mdAlgorithm.digest();
			StringBuffer hexString = new StringBuffer();
			for (byte element : digest) {
				// The & 0xFF stops negative bytes from sign-extending, e.g. -1 gives "ff", not
				// "ffffffff". Padding "a" to "0a" keeps the result at 32 hex characters.
				String s = Integer.toHexString(element & 0xFF);
				if (s.length() < 2) {
					s = "0" + s;
				}
				hexString.append(s);
			}
			Log.d("DEBUG", "md5 hash is " + hexString.toString());
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Set the context used by these helpers
	 * 
	 * @param context
	 *            context to be set
	 */
	public static void setContext(Context context) {
		mContext = context;

	}

	/**
	 * @return Application context
	 */
	public static Context getContext() {
		// Only a stack trace is logged. Null is still returned, so callers fail on first use of
		// the context.
		if (mContext == null) {
			try {
				throw new ContextNotSetException();
			} catch (ContextNotSetException e) {
				e.printStackTrace();
			}
		}
		return mContext;
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// False when there is no active network at all.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Get the last item from a list
	 * 
	 * @param array
	 * @return
	 */
	public static <T> T last(List<T> array) {
		// Throws on an empty list.
		return array.get(array.size() - 1);
	}

	/**
	 * Get the last item from an array
	 * 
	 * @param array
	 * @return
	 */
	public static <T> T last(T[] array) {
		// Throws on an empty array.
		return array[array.length - 1];
	}

	/**
	 * Get the first item from an array
	 * 
	 * @param array
	 * @return
	 */
	public static <T> T first(T[] array) {
		// Throws on an empty array.
		return array[0];
	}

	/**
	 * Gets an AndroidHttpClient with a proper timeout already set
	 * 
	 * @param timeout
	 *            : Timeout in seconds
	 * @return AndroidHttpClient
	 */
	public static AndroidHttpClient newAndroidHttpClient(int timeout) {
		// Timeout is in seconds and applies to both connecting and reading, e.g. 10 gives 10000 ms
		// each. The caller owns the client and should close it.
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		HttpParams params = client.getParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(params, timeout * ONE_SECOND);
		HttpConnectionParams.setSoTimeout(params, timeout * ONE_SECOND);
		return client;
	}

	/**
	 * Returns whether or not the application is in debug mode
	 * 
	 * @return boolean
	 */
	public static boolean isDebuggable() {
		boolean debuggable = false;

		Context ctx = getContext();
		try {
			PackageInfo pinfo = ctx.getPackageManager()
					.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature signatures[] = pinfo.signatures;

			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			for (int i = 0; i < signatures.length; i++) {
				ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
				X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
				// Returns true if any signing certificate has the debug subject. The break stops a
				// later certificate from resetting the flag to false.
				debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
				if (debuggable) {
					break;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Debuggable is already false here
		} catch (CertificateException e) {
			// Debuggable is already false here

		}
		return debuggable;
	}

	/**
	 * Return the version of the application
	 * 
	 * @return String
	 */
	public static String getVersion() {
		String versionName = null;
		Context ctx = getContext();

		try {
			versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Null if the package cannot be found.
		return versionName;
	}

	/**
	 * Get integer value from resource id
	 * 
	 * @param resourceId
	 *            : id of string to be returned
	 * @return right Integer from resources
	 */
	public static int getIntegerValue(int resourceId) {
		return getContext().getResources().getInteger(resourceId);
	}

	/**
	 * Get Pixels value from resource id
	 * 
	 * @param resourceId
	 *            : id of string to be returned
	 * @return in pixels calculated if given dp or if given pixels
	 */
	public static int getPixelsfromDimenstionValue(int resourceId) {
		return getContext().getResources().getDimensionPixelSize(resourceId);
	}

	/**
	 * Get boolean value from resource id
	 * 
	 * @param resourceId
	 *            : id of string to be returned
	 * @return right boolean from resources
	 */
	public static boolean getBooleanValue(int resourceId) {
		return getContext().getResources().getBoolean(resourceId);
	}

	/**
	 * Get string value from resource id
	 * 
	 * @param resourceId
	 *            : id of string to be returned
	 * @return right string from resources
	 */
	public static String getStringValue(int resourceId) {
		return getContext().getResources().getString(resourceId);
	}

	/**
	 * Get drawable value from resource id
	 * 
	 * @param resourceId
	 *            : id of drawable to be returned
	 * @return right drawable from resources
	 */
	public static Drawable getDrawable(int resourceId) {
		return getContext().getResources().getDrawable(resourceId);
	}

	/**
	 * Get color value from resource id
	 * 
	 * @param resourceId
	 *            : id of color to be returned
	 * @return right color from resources
	 */
	public static Integer getColor(int resourceId) {
		return getContext().getResources().getColor(resourceId);
	}

	/**
	 * Copies the items of a list into the destination list typed as the
	 * destination's item type. If copying fails partway, the items copied
	 * before the failure stay in the destination
	 * 
	 * @param listToCast
	 *            : The list to cast from
	 * @param destination
	 *            : The destination to add the cast objects to
	 */
	public static <ToType> void castAndCopyList(List<? extends ToType> listToCast, List<ToType> destination) {
		// A null source or destination is a no-op.
		if (listToCast == null || destination == null) {
			Log.d(TAG, "Empty list passed in to castAndCopyList");
			return;
		}

		try {
			for (ToType baseItem : listToCast) {
				destination.add(baseItem);
			}
		} catch (ClassCastException e) {
			Log.d(TAG, "Failed to cast list");
		}
	}

	/**
	 * Similar to Log.d, but allows longer Strings
	 * 
	 * @param str
	 *            : The String to log
	 * @param messageTag
	 *            : The tag to log the message with
	 */
	public static void logAllVerbose(String str, String messageTag) {
		// No point in doing this if we aren't logging
		if (Log.LOGGING) {
			// Logcat truncates long entries, so the text goes out in 4000-character chunks. E.g.
			// 9000 characters become 4000, 4000 and 1000. An empty string logs nothing.
			int maxLogSize = 4000;
			int strLength = str.length();
			for (int i = 0; i < strLength; i += maxLogSize) {
				Log.d(messageTag, str.substring(i, Math.min(strLength, i + maxLogSize)));
			}
		}
	}

	/**
	 * Returns the day's letter of the week
	 * 
	 * @param dayInt
	 * @return
	 */
	public static String getDayLetterOfWeek(int dayInt) {
		String day;
		// Numbering matches java.util.Calendar, 1 = Sunday to 7 = Saturday. Sunday and Saturday
		// both give "S", and Tuesday and Thursday both give "T". Other values give "".
		switch (dayInt) {
			case 1:
				day = "S";
				break;
			case 2:
				day = "M";
				break;
			case 3:
				day = "T";
				break;
			case 4:
				day = "W";
				break;
			case 5:
				day = "T";
				break;
			case 6:
				day = "F";
				break;
			case 7:
				day = "S";
				break;
			default:
				day = "";

		}
		return day;
	}

	public static String stringJoin(List<String> array, String seperator) {
		// An empty list gives "".
		String out = "";
		for (int i = 0; i < array.size(); i++) {
			out += array.get(i);
			// No separator after the last item
			if (i < array.size() - 1) {
				out += seperator;
			}
		}
		return out;
	}

	/**
	 * Access the filesystem
	 * 
	 * @return
	 */
	public static String getFilesDirAbsolutePath() {
		File filesDir = getContext().getFilesDir();
		if (filesDir != null) {
			return filesDir.getAbsolutePath();
		}
		// "" when the files directory is unavailable.
		return "";

	}

	/**
	 * Various size of boxart available.
	 */
	public enum BoxArtSize {
		/**
		 * Each value is the width from the name and is used in image URLs.
		 */
		IMG_77x105(77), IMG_95x130(95), IMG_102x139(102), IMG_126x172(126), IMG_137x187(137), IMG_153x209(
				153), IMG_175x239(175), IMG_177x241(177), IMG_203x277(203), IMG_269x367(269), IMG_321x438(
				321);

		private int type;

		private BoxArtSize(int sizeValue) {
			type = sizeValue;

		}

		public int getValue() {
			return type;
		}

	}
}
