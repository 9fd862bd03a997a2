package tv.simple.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every scroll to its listener
 */
public class DetectableScrollView extends ScrollView {

    public interface OnScrollListener {
        /**
         * @param scrollY     the new vertical scroll position
         * @param viewHeight  the height of this view
         * @param totalHeight the height of its content
         */
        void onScroll(int scrollY, int viewHeight, int totalHeight);
    }

    private OnScrollListener mOnScrollListener;

    public DetectableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Without a child there is no content height, so nothing is reported. The bottom is
        // reached when scrollY + viewHeight >= totalHeight, for example 1200 + 800 >= 2000.
        if (mOnScrollListener != null && getChildCount() > 0) {
            mOnScrollListener.onScroll(t, getHeight(), getChildAt(0).getHeight());
        }
    }
}
