/*
 * Holds bitmaps in memory by string key in an access-ordered LinkedHashMap. Once the size exceeds
 * mHardCacheCapacity (100 unless setCapacity changes it), the least recently used entry is
 * dropped. Puts and gets lock on the map. A null bitmap is never stored, and a recycled bitmap
 * reads as null but stays in the map.
 */
package com.caldavex.helpers.cache;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapCache {
	
	private int mHardCacheCapacity = 100;

    protected HashMap<String, Bitmap> mHardBitmapCache = new LinkedHashMap<String, Bitmap>(mHardCacheCapacity / 2, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(
				Map.Entry<String, Bitmap> eldest) {
			if (size() > mHardCacheCapacity) {
                return true;
            } else
                return false;
		};
		
    };
    
    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (bitmap != null) {
        	synchronized (mHardBitmapCache) {
                mHardBitmapCache.put(key, bitmap);
			}
        }
    }

    public boolean containsKey(String key){
    	return mHardBitmapCache.containsKey(key);
    }
    
    public Bitmap getBitmapFromCache(String key) {
        synchronized (mHardBitmapCache) {
			final Bitmap bitmap = mHardBitmapCache.get(key);
			if (bitmap != null) {
				if(!bitmap.isRecycled()){
					// Move element to the most recent position, so that it is removed last
					mHardBitmapCache.remove(key);
					mHardBitmapCache.put(key, bitmap);
					return bitmap;
				}
			}
		}

        return null;
    }

    public void clear() {
        mHardBitmapCache.clear();
    }

	/**
	 * Applies from the next put on; lowering it removes at most one eldest entry per later put.
	 */
	public BitmapCache setCapacity(int mHardCacheCapacity) {
		this.mHardCacheCapacity = mHardCacheCapacity;
		
		return this;
	}
}
