/*
 * Holds one GroupDetail and a list of observers. Each setData call replaces the data and then
 * calls onDataSetChanged on every registered observer, in registration order and on the caller's
 * thread.
 */
package tv.simple.ui.fragment.detail;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import tv.simple.model.GroupDetail;

/**
 * Headless fragment holding the detail's data; tells its observers when the data changes
 */
public class DetailDataControllerFragment extends Fragment {

    public interface IDataStateChangeObserver {
        void onDataSetChanged();
    }

    private GroupDetail mData;
    private final List<IDataStateChangeObserver> mObservers = new ArrayList<>();

    public DetailDataControllerFragment() {
    }

    public void setData(GroupDetail data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void registerDataChangeObserver(IDataStateChangeObserver observer) {
        // An observer already in the list (by equals) is not added again, so it is told once per
        // change.
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    private void notifyDataSetChanged() {
        for (IDataStateChangeObserver observer : mObservers) {
            observer.onDataSetChanged();
        }
    }
}
