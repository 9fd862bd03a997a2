/*
 * Holds a first view index and a count of visible views, which the setters can change
 * independently. The last index is derived as first + count; for example, first 3 and count 4 give
 * 7, one past the last of the views 3 through 6.
 */
package tv.simple.ui.fragment.epg;

public class ViewWindow {

    private int mFirstVisibleView;
    private int mVisibleViewCount;

    public ViewWindow(int firstVisibleView, int visibleElementCount) {
        mFirstVisibleView = firstVisibleView;
        mVisibleViewCount = visibleElementCount;
    }

    public void setFirstVisibleView(int firstVisibleView) {
        mFirstVisibleView = firstVisibleView;
    }

    public void setVisibleViewCount(int visibleViewCount) {
        mVisibleViewCount = visibleViewCount;
    }

    public int getFirstVisibleView() {
        return mFirstVisibleView;
    }

    public int getVisibleViewCount() {
        return mVisibleViewCount;
    }

    public int getLastVisibleView() {
        return getFirstVisibleView() + getVisibleViewCount();
    }
}
