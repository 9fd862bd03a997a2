/*
 * Volley image loader whose request queue and bitmap memory cache are created lazily and shared by
 * every instance through static fields. Each get call first notifies an optional start listener
 * and then delegates to Volley's ImageLoader, which reads from and writes to the shared LRU cache.
 */
package tv.simple.utilities;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.caldavex.helpers.utility.Helpers;

import java.util.ArrayList;
import java.util.List;

public class VolleyImageLoader extends ImageLoader {
   /**
    * Built once from Helpers.getContext() and then reused by every loader and by outside callers
    * of getRequestQueue.
    */
   private static RequestQueue sRequestQueue;
   private static ImageLoader.ImageCache sImageCache;
   private final List<ImageRequestStartListener> mListeners = new ArrayList<ImageRequestStartListener>();

   private ImageRequestStartListener mOnRequestMadeListener;

   public VolleyImageLoader() {
      super(getRequestQueue(), getImageCache());
   }


   public VolleyImageLoader setOnRequestMadeListener(ImageRequestStartListener onRequestMadeListener) {
      mOnRequestMadeListener = onRequestMadeListener;
      return this;
   }

   public static RequestQueue getRequestQueue() {
      if (sRequestQueue == null) {
         sRequestQueue = Volley.newRequestQueue(Helpers.getContext());
      }
      
      return sRequestQueue;
   }
   
   private static ImageCache getImageCache() {
      if (sImageCache == null) {
         sImageCache = new ImageLoader.ImageCache() {
            public LruCache<String, Bitmap> mBitmapCache;

            private LruCache<String, Bitmap> getBitmapCache() {
               if (mBitmapCache == null) {
                  // Cache capacity is one eighth of the VM heap limit, in kilobytes. For example,
                  // a 64 MB maximum gives 65536 KB and a cache of 8192 KB.
                  int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
                  int cacheSize = Math.round(maxMemory / 8f);

                  mBitmapCache = new LruCache<String, Bitmap>(cacheSize){
                     @Override
                     protected int sizeOf(String key, Bitmap bitmap) {
                        // Entry sizes are counted in kilobytes to match the capacity unit. Above
                        // API 11 getByteCount is used; earlier levels compute row bytes times
                        // height.
                        return Build.VERSION.SDK_INT > 11
                                ? bitmap.getByteCount() / 1024
                                : bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                     }
                  };
               }

               return mBitmapCache;
            }

            @Override
            public Bitmap getBitmap(String url) {
               return getBitmapCache().get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
               getBitmapCache().put(url, bitmap);
            }
         };
      }
      
      return sImageCache;
   }

   @Override
   public ImageContainer get(String requestUrl, ImageListener imageListener, int maxWidth, int maxHeight) {
      if (mOnRequestMadeListener != null) {
         // Fires before delegating, so it is called even when the bitmap then comes straight from
         // the cache.
         mOnRequestMadeListener.onRequestStart();
      }
      return super.get(requestUrl, imageListener, maxWidth, maxHeight);
   }
}
