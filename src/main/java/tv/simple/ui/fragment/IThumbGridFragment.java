/*
 * Contract for fragments that show thumbnails in a scrolling view: loading, appending and removing
 * data, selection mode and selected IDs, scroll position and listeners, and group state updates.
 * Most methods return the fragment so calls can be chained.
 */
package tv.simple.ui.fragment;

import android.widget.AbsListView;

import com.caldavex.helpers.listener.IListener;

import java.util.ArrayList;
import java.util.List;

import tv.simple.model.GroupState;

/**
 * T is the element type and T2 the list type passed to the data setters.
 */
public interface IThumbGridFragment<T, T2 extends List<T>> {
    IThumbGridFragment customizeView();

    IThumbGridFragment setThumbData(T2 data);

    IThumbGridFragment appendThumbData(T2 data);

    IThumbGridFragment registerGridOnScrollListener(AbsListView.OnScrollListener listener);

    IThumbGridFragment unregisterGridOnScrollListeners();

    IThumbGridFragment makeSelectable(boolean selectable);

    List<String> getSelectedThumbnailIds();

    IThumbGridFragment removeThumbs(List<String> selectedIds);

    IThumbGridFragment onGroupStateChanged(String groupID, GroupState state);

    IThumbGridFragment removeFirstSegment();

    IThumbGridFragment setSelectedThumbnails(ArrayList<String> selectedMovieIds);

    IThumbGridFragment setScrollPosition(int selection, Integer pixelOffsetFromTop);

    void onMediaServerChanged(String itemId);

    IThumbGridFragment addDataSetChangedListener(IListener<Integer> listener);

    int getRemainingThumbnailCountThreshold();
}
