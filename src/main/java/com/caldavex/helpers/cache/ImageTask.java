/*
 * Downloads one bitmap off the main thread, adds it to the shared BitmapCache, and then hands it
 * either to a listener or to a view. The view is held only through a soft reference. A view gets
 * the bitmap only if its tag ViewHolder still names this task's URL, so results meant for a view
 * that has since been reused for another URL are dropped.
 */
package com.caldavex.helpers.cache;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.view.ViewHelpers;

import java.lang.ref.SoftReference;

public class ImageTask extends AsyncTask<Void, Void, Bitmap>
{
    private static final String TAG = "IMAGE_TASK";

    private SoftReference<View> mConvertView;
    private final String mUrl;

    private final BitmapCache mBitmapCache;
    /**
     * Set only by the listener constructor; tasks built for a view keep it null.
     */
    private IListener<Bitmap> mCallback;
    private boolean mUseImageBackgroundToShowImage = false;

    public ImageTask(View convertView, String url, BitmapCache bitmapCache)
    {
        this.mConvertView = new SoftReference<View>(convertView);
        this.mUrl = url;
        this.mBitmapCache = bitmapCache;
    }
    /**
     * Passing a null view makes mConvertView.get() return null, which routes the result to the
     * callback in onPostExecute.
     */
    public ImageTask(String url, IListener<Bitmap> callback, BitmapCache bitmapCache) {
        this(null, url, bitmapCache);
        this.mCallback = callback;
    }

    public ImageTask setUseImageBackgroundToShowImage(boolean useImageBackgroundToShowImage) {
        this.mUseImageBackgroundToShowImage = useImageBackgroundToShowImage;
        return this;
    }
    public void useImageBackgroundToShowImage() {
        this.mUseImageBackgroundToShowImage = true;
    }

    @Override
    protected Bitmap doInBackground(Void... vParam)
    {
        // A failed download returns null and is not cached, so contains() stays false and the next
        // load of the URL tries again.
        Bitmap bm = BitmapDownloader.downloadBitmap(mUrl);
        if (bm != null) 
            mBitmapCache.addBitmapToCache(mUrl, bm);
        return bm;
    }

    @Override
    protected void onPostExecute(Bitmap bm)
    {

        // selectively set the bitmap for the view if...
        // 1- is view is not null
        // 2- the view will hold a bitmap when done
        // 3- the view hasn't been recycled

        View convertView = mConvertView.get();
        // Runs on the UI thread. With a null bitmap nothing is delivered: the listener is not
        // called and the view is left unchanged.
        if ( null == bm ) {
            Log.d(TAG, "null bitmap");
        }
        else if(convertView == null && mCallback != null) {
            mCallback.onComplete(bm);
        }
        else {
            ViewHolder vh = ((ViewHolder) ViewHelpers.getTag(convertView));

            if ( null == vh ) {
                Log.d(TAG, "null viewholder");
            }
            else {
                // also visually empty the text label
                if (vh.currentUrl != null && vh.currentUrl.equals(mUrl)) {
                    // put Bitmap on view
                    if (!mUseImageBackgroundToShowImage && vh.thumbnail instanceof ImageView)
                        ((ImageView) vh.thumbnail).setImageBitmap(bm);
                    else {
                        ViewHelpers.setBackground(vh.thumbnail, bm);
                    }
                    // The title label is hidden once an image is shown in its place.
                    if(vh.title != null)
                        vh.title.setVisibility(View.GONE);
                }
                else {
                    Log.d(TAG, "null current url");
                }
            }
        }
    }
    public String getUrl() {
        return mUrl;
    }

    /**
     * Set as a view's tag by GridImageCache; this task reads only thumbnail, currentUrl and title
     * from it.
     */
    public static class ViewHolder {
        public View thumbnail, bg;
        public TextView title;
        public Integer position;
        public java.lang.String currentUrl;
        public ImageTask imageTask;
    }
}
