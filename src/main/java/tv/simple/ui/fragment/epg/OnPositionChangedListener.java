package tv.simple.ui.fragment.epg;

/**
 * Listener for changes of the visible item range.
 * 
 */

public abstract class OnPositionChangedListener {

    /**
     * Receives the first visible index and the number of visible items, not the last index.
     */
    public abstract void onPositionChanged(int firstVisibleView, int visibleItemCount);

}
