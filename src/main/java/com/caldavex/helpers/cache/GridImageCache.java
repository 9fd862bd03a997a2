/*
 * Loads bitmaps by URL into views or listeners, serving them from a shared BitmapCache when the
 * URL is already cached and otherwise starting an ImageTask that downloads the bitmap and fills
 * that same cache. getInstance creates the single instance the first time it is called. Each
 * started task is recorded through a soft reference so that cancelAllThumbnailTasks can cancel the
 * ones still running. For a view target, a ViewHolder naming the requested URL is set as the
 * view's tag before the task starts, and ImageTask reads that tag when it finishes.
 */
package com.caldavex.helpers.cache;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Helpers;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class GridImageCache {

    private static final String TAG = "GLOBAL-IMAGE-CACHE";
    private static GridImageCache mImageCache; // singleton
    private final BitmapCache mBitmapCache;
    protected ArrayList<SoftReference<ImageTask>> mAllImageTasks = new ArrayList<SoftReference<ImageTask>>();

    /**
     * On a cache miss the download runs on the thread-pool executor and the view is filled later;
     * on a hit the view is filled at once on the calling thread. Returns this so calls can be
     * chained.
     */
    public GridImageCache loadImage(String imageUrl, View image) {

		if (!contains(imageUrl))
		    makeAndExecuteImageTask(image, imageUrl, TaskExecutor.THREAD_POOL_EXECUTOR);
		else
		    loadFromCache(imageUrl, image, null);

        return this;
    }
    /**
     * On a hit the listener is called at once on the calling thread; on a miss it is called from
     * ImageTask.onPostExecute, and only if the download produced a non-null bitmap.
     */
    public GridImageCache loadImage(String url, IListener<Bitmap> listener) {

        if(!contains(url))
            makeAndExecuteImageTask(listener, null, url, TaskExecutor.THREAD_POOL_EXECUTOR);
        else
            loadFromCache(url, null, listener);

        return this;
    }
    public enum TaskExecutor {THREAD_POOL_EXECUTOR, SERIAL_EXECUTOR};

    private GridImageCache() {
        this.mBitmapCache = new BitmapCache();
    }

    public static GridImageCache getInstance() {
        if (mImageCache == null)
            mImageCache = new GridImageCache();
        return mImageCache;
    }
    public BitmapCache getBitmapCache() {
        return mBitmapCache;
    }
    public boolean contains(String url) { return mBitmapCache.containsKey(url); }


    /**
     * The listener is used only when image is null. An ImageView gets the bitmap as its content;
     * any other view gets it wrapped in a BitmapDrawable as its background. setBackground exists
     * only from API 16, so older versions use setBackgroundDrawable.
     */
    @TargetApi(16)
    public void loadFromCache(String imageUrl, View image, IListener<Bitmap> listener) {
        Bitmap bmp;
        bmp = mBitmapCache.getBitmapFromCache(imageUrl);


        if(image == null && listener != null) {
            listener.onComplete(bmp);
        }
        else
        if (image instanceof ImageView)
            ((ImageView) image).setImageBitmap(bmp);
        else {
            BitmapDrawable drawable =  new BitmapDrawable(Helpers.getResources(), bmp);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                image.setBackgroundDrawable(drawable);
            else
                image.setBackground(drawable);
        }
    }

    // flag all current image tasks as aborted
    protected void cancelAllThumbnailTasks() {
        // A task already reclaimed by the garbage collector yields null and is skipped. Only
        // RUNNING tasks are cancelled, so tasks that are still pending go ahead.
        for (SoftReference<ImageTask> softtask : mAllImageTasks) {
            ImageTask it = softtask.get();
            if (it != null && it.getStatus() == AsyncTask.Status.RUNNING)
                it.cancel(true);
        }
    }

    protected ImageTask makeAndExecuteImageTask(View convertView, String imageUrl, TaskExecutor taskExecutor) {
        return makeAndExecuteImageTask(null, convertView, imageUrl, taskExecutor);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected ImageTask makeAndExecuteImageTask(IListener<Bitmap> listener, View convertView, String imageUrl, TaskExecutor taskExecutor) {

        // A task is built only when exactly one of convertView and listener is non-null; if both
        // or neither are set, nothing runs and null is returned.
        ImageTask it = null;
        if(convertView == null && listener != null)
            it = new ImageTask(imageUrl, listener, mBitmapCache);
        else
        if(convertView != null && listener == null) {
            // The tag has to be in place before the task finishes, because onPostExecute compares
            // its currentUrl with the task's URL.
            attachViewHolder(convertView, imageUrl);
            it = new ImageTask(convertView, imageUrl, mBitmapCache).setUseImageBackgroundToShowImage(false);
        }
        if(it != null) {
            mAllImageTasks.add(new SoftReference<ImageTask>(it));

            // SERIAL_EXECUTOR uses plain execute(). THREAD_POOL_EXECUTOR needs executeOnExecutor,
            // which was added in Honeycomb, so older versions fall back to execute().
            switch(taskExecutor) {
                case SERIAL_EXECUTOR:
                    it.execute();
                    break;
                case THREAD_POOL_EXECUTOR:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                        it.execute();
                    else
                        it.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                default:
                    break;
            }
        }

        return it;
    }

    /**
     * Replaces any tag already on the view with a fresh holder in which only thumbnail and
     * currentUrl are set.
     */
    private void attachViewHolder(View view, String url) {
        ImageTask.ViewHolder holder = new ImageTask.ViewHolder();
        holder.thumbnail = view;
        holder.currentUrl = url;

        view.setTag(holder);
    }
}
