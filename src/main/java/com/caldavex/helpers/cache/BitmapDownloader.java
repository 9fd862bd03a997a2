/*
 * Loads a bitmap for a URL from a PNG file in the app cache directory named by
 * Helpers.hashIt(url). On a miss it downloads the image with a GET through AndroidHttpClient,
 * returns it, and writes it to that file on a BackgroundTask. Each URL that fails is put in the
 * static mBadUrls list, so later calls for it return null without network access. The class also
 * logs heap sizes and can delete the app's data directory entries other than "lib".
 */
package com.caldavex.helpers.cache;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;

import com.caldavex.helpers.tasks.BackgroundTask;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class BitmapDownloader {
	
	public final static int TIMEOUT_IN_SECONDS = 30;

	/**
	 * Shared by all callers; filled by every failure path in downloadBitmap: a malformed URL, a
	 * non-200 status, an I/O error or any other exception.
	 */
	private static ArrayList<String> mBadUrls = new ArrayList<String>();

	private static void saveCachedFile(String fileUrl, Bitmap bitmap) {
		
		String filename = Helpers.hashIt(fileUrl);
		
		try {
			File file = new File(getFilePath(filename));
			FileOutputStream w = new FileOutputStream(file);
			// PNG is lossless, so the quality value 90 has no effect. A null bitmap from a failed
			// decode throws here and is swallowed below, so no file is written.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, w);
			w.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String getFilePath(String filename) {
		// Needs Helpers.getContext to return a usable context; the path is the cache directory
		// plus "/" plus the hashed name.
		return com.caldavex.helpers.utility.Helpers.getContext().getCacheDir() + "/" + filename;
	}

	private static Bitmap getCachedFile(String fileUrl) {
		
		Log.d("CACHE", "trying bitmap cache");
		
		Bitmap tmp = null;
		String filename = Helpers.hashIt(fileUrl);
		
		try {
			File f = new File(getFilePath(filename));

			// A missing file is a cache miss, and the caller downloads instead.
			if(!f.exists()) return null;

			InputStream is = new FileInputStream(f);
			try {
				tmp = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}

			Log.d("CACHE", new StringBuilder().append("returning bitmap cache. ")
					.append("Bitmap is: ").append(tmp == null ? "NULL" : "NOT null").toString());

		} catch (Exception e) {
			tmp = null;
		}
		return tmp;
	}

	/**
	 * Returns the bitmap at the given url, from the file cache if present, otherwise
	 * downloaded and saved to the file cache in the background. Urls that failed before
	 * are skipped and give null.
	 *
	 * @param url The URL of the image to download.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Bitmap downloadBitmap(String url) {

		if(mBadUrls.contains(url)){

			// The list is only reset on this path. For example, with 1001 entries, asking for one
			// of them returns null and empties the list, so the next call for that URL tries the
			// network again.
			if(mBadUrls.size() > 1000){
				mBadUrls = new ArrayList<String>();
			}

			return null;
		}
		
		Bitmap tmp = getCachedFile(url);

		if(tmp == null) {
			final AndroidHttpClient client = Helpers.newAndroidHttpClient(TIMEOUT_IN_SECONDS);
			final HttpGet getRequest;
			try {
				// HttpGet rejects a malformed URI with IllegalArgumentException. The client is
				// closed here because the try/finally that closes it is not entered yet.
				getRequest = new HttpGet(url);
			} catch (IllegalArgumentException e) {
				mBadUrls.add(url);
				Log.w("MEMORY", "Malformed URL given to BitmapDownloader");
				client.close();
				return null;
			}

			try {
				HttpResponse response = client.execute(getRequest);
				if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					mBadUrls.add(url);
					Log.w("MEMORY", "Error " + 
							response.getStatusLine().getStatusCode() + 
							" while retrieving bitmap from " + url);
					// Returning inside the try still runs the finally below, which closes the
					// client.
					return null;
				}
				
				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream inputStream = null;
					FlushedInputStream fis = null;
					try {
						inputStream = entity.getContent(); 
						// Wrapped so that skips requested by the decoder advance the full count
						// unless the stream ends.
						fis = new FlushedInputStream(inputStream);
						final Bitmap bitmap = BitmapFactory.decodeStream(fis);
						
						// The save runs after this method returns the bitmap. A second call for
						// the same URL before the file exists downloads again.
						BackgroundTask.BackgroundTodo saveTask = new BackgroundTask.BackgroundTodo() {
							@Override
							public void run() {
								saveCachedFile(url, bitmap);
							}
						};
						BackgroundTask saveFile = new BackgroundTask();
						
						// From Honeycomb on, the thread pool lets several saves run at once; on
						// older releases plain execute is used.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							saveFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BackgroundTask.BackgroundTodo[]{saveTask});
						} else {
							saveFile.execute(new BackgroundTask.BackgroundTodo[]{saveTask});
						}
						
						return bitmap;
					} finally {
						if (inputStream != null) {
							fis.close();
							inputStream.close();
						};
						// Runs even after the return above, releasing the entity's content.
						entity.consumeContent();
					}
				}
			} catch (IOException e) {
				// Aborting releases the connection. Each of these three catches marks the URL bad
				// and returns null.
				getRequest.abort();
				mBadUrls.add(url);
				Log.w("MEMORY", "I/O error while retrieving bitmap from " + url, e);
				return null;
			} catch (IllegalStateException e) {
				getRequest.abort();
				mBadUrls.add(url);
				Log.w("MEMORY", "Incorrect URL: " + url);
				return null;
			} catch (Exception e) {
				getRequest.abort();
				mBadUrls.add(url);
				Log.w("MEMORY", "Error while retrieving bitmap from " + url, e);
				return null;
			} finally {
				client.close();
			}
			// Reached only when the response has no entity.
			return null;
		} else {
			return tmp;
		}
	}

	/*
	 * An InputStream that skips the exact number of bytes provided, unless it reaches EOF.
	 */
	public static class FlushedInputStream extends FilterInputStream {

		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				// When the wrapped stream skips nothing, one byte is read to tell a pause from the
				// end. For example, with n = 10, a skip of 4 followed by a zero skip and a read
				// gives 5 so far, and looping continues. Less than n is returned only at the end
				// of the stream.
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					  int myByte = read();
					  if (myByte < 0) {
					    break;  // we reached EOF
					  } else {
					    bytesSkipped = 1; // we read one byte
					  }
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	public static void logHeap() {
		// Divides by 1048576 (2^20) to turn bytes into megabytes.
		final Double allocated = Double.valueOf(Debug.getNativeHeapAllocatedSize()) / Double.valueOf(1048576.0);
		final Double available = Double.valueOf(Debug.getNativeHeapSize()) / 1048576.0;
		final Double free = Double.valueOf(Debug.getNativeHeapFreeSize()) / 1048576.0;

		final DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		Log.d("MEMORY", "native free: " + Debug.getNativeHeapFreeSize());

		Log.d("MEMORY", "debug.heap native: allocated " + df.format(allocated ) + "MB of " + df.format(available) + "MB ("+df.format(free)+"MB free)");

		Log.d("MEMORY","debug.memory: allocated: " +
				df.format(Double.valueOf(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of " + 
				df.format(Double.valueOf(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + 
				df.format(Double.valueOf(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");

		Log.d("MEMORY", "==============================================================");
	}
	
	/**
	 * Removes every file and folder in the parent of the cache directory except the one named
	 * "lib".
	 */
	public static void clearApplicationData() {
        File cache = Helpers.getContext().getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteDir(new File(appDir, s));
                }
            }
        }
    }

    /**
     * Deletes children depth first and stops at the first child that fails, returning false and
     * leaving the rest in place. A plain file is deleted directly, and dir must be non-null.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String element : children) {
                boolean success = deleteDir(new File(dir, element));
                if (!success) {
                    return false;
                }
            }
        }

        if(dir.isFile()){
        	Log.d("MEMORY", "**************** Directory /data/data/APP_PACKAGE/" + dir + " DELETED *******************");
        }
        
        return dir.delete();
    }
}
