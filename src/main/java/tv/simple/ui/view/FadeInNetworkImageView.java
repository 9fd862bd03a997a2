/*
 * A Volley NetworkImageView that fades each loaded bitmap in over 150 ms and reports load and
 * error outcomes to optional listeners. setImageUrl goes through a lazily built loader that
 * requests images at the view's current size. A delivered bitmap fires the load listener, and
 * setting the registered error resource fires the error listener.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import com.android.volley.toolbox.NetworkImageView;
import com.caldavex.helpers.listener.IListener;

import tv.simple.utilities.VolleyImageLoader;

public class FadeInNetworkImageView extends NetworkImageView {

    private IListener<Void> mOnLoadListener;
    private IListener<Void> mOnErrorListener;
    /**
     * Kept so setImageResource can tell the error image apart from other resources.
     */
    private int mErrorResourceId;
    private ImageLoader mImageLoader;

    public FadeInNetworkImageView(Context context) {
        super(context);
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FadeInNetworkImageView setOnLoadListener(IListener<Void> listener) {
        mOnLoadListener = listener;
        return this;
    }

    public FadeInNetworkImageView setOnErrorListner(IListener<Void> listner) {
        mOnErrorListener = listner;
        return this;
    }

    public void setImageUrl(String url) {
        super.setImageUrl(url, getImageLoader());
    }

    // Requests images sized to this view's current dimensions.
    private class ImageLoader extends VolleyImageLoader {
        @Override
        public ImageContainer get(String requestUrl, ImageListener listener) {
            // Width and height are read when the request is made, so a view that is not yet laid
            // out passes 0 for both.
            return super.get(requestUrl, listener, FadeInNetworkImageView.this.getWidth(), FadeInNetworkImageView.this.getHeight());
        }
    }

    public VolleyImageLoader getImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader();
        }
        return mImageLoader;
    }

    @Override
    public void setErrorImageResId(int errorImage) {
        mErrorResourceId = errorImage;
        super.setErrorImageResId(errorImage);
    }

    @Override
    public void setImageResource(int resId) {
        // Any call with the stored error id counts as an error, whoever makes it.
        if(resId ==  mErrorResourceId && mOnErrorListener != null) {
            mOnErrorListener.onComplete(null);
        }
        super.setImageResource(resId);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The load listener runs before the fade starts, and the animation restarts from fully
        // transparent on every bitmap set.
        super.setImageBitmap(bm);
        if(mOnLoadListener != null) {
            mOnLoadListener.onComplete(null);
        }

        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(150);
        anim.setInterpolator(new LinearInterpolator());
        this.startAnimation(anim);
    }
}
