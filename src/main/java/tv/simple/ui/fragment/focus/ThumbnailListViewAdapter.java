/*
 * Adapts a list of groups to rows built by a pluggable view factory. Each row also gets its
 * selectable and selected state from an optional SelectableThumbController. getCount, getItem and
 * getView read the backing collection on every call, so the adapter shows its current contents.
 */
package tv.simple.ui.fragment.focus;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import tv.simple.model.Group;
import tv.simple.ui.view.dynamic.GroupListItemView;

public class ThumbnailListViewAdapter<ViewType extends GroupListItemView> extends BaseAdapter {
	private IThumbnailList<Group> mThumbData;
	private final IViewFactory<ViewType> mViewFactory;
    private SelectableThumbController mSelectableController;

	public ThumbnailListViewAdapter(IThumbnailList<Group> backingCollection, IViewFactory<ViewType> factory, SelectableThumbController controller) {
		mThumbData = backingCollection;
		mViewFactory = factory;
        mSelectableController = controller;
	}

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Group thumb = mThumbData.get(i);
        if (view == null) {
            // Recycled views are cast to ViewType without a check, so they must come from this
            // same factory.
            view = mViewFactory.createView();
        }

        // Selection state is applied after the factory update, so it overrides anything updateView
        // set. Without a controller, every row is unselectable and unselected.
        mViewFactory.updateView((ViewType) view, thumb, i);
        // If we are in selection mode, we set the thumbnail to be selectable
        // If we are not in selection mode, it will not be selectable
        if (mSelectableController != null) {
            ((ViewType)view).setSelectable(mSelectableController.getIsInSelectionMode())
                    .setIsSelected(mSelectableController.getSelectedThumbnailIds().contains(thumb.ID));
        } else {
            ((ViewType)view).setSelectable(false).setIsSelected(false);
        }

		return view;
	}

	@Override
	public int getCount() {
		return mThumbData.size();
	}

	@Override
	public Group getItem(int position) {
		return mThumbData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports ID 0, so IDs cannot tell rows apart.
		return 0;
	}

	@Override
	public boolean isEmpty() {
		return mThumbData.isEmpty();
	}

    @Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Creates blank row views and binds a group to one of them for a given position.
	 */
	public interface IViewFactory<ViewType extends GroupListItemView> {
		ViewType createView();
		void updateView(ViewType view, Group backingThumbnail, int position);
	}

	public interface IThumbnailList<K> {
		boolean isEmpty();
		K get(int position);
		int size();
	}
}
