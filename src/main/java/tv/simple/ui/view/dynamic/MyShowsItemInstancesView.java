/*
 * Container for the My Shows instance list, using a deferred-inflating layout. When loading
 * finishes with a list of items, it clears and hides the spinner, then reveals the no-results
 * message for an empty list or the list view otherwise. The failure, progress and initialization
 * callbacks do nothing.
 */
package tv.simple.ui.view.dynamic;

import android.view.View;

import com.caldavex.helpers.view.dynamic.DeferredInflatedFrameLayout;

import java.util.List;

import tv.simple.R;
import tv.simple.model.MyShowsItem;
import tv.simple.ui.view.SpinningImageView;

public class MyShowsItemInstancesView extends DeferredInflatedFrameLayout<List<MyShowsItem>, Void, Void> {

	public MyShowsItemInstancesView() {
		super(R.layout.fragment_item_instance_list_my_shows);
	}

	@Override
	protected void initializeView() {
	}

	@Override
	protected void editViewDone(List<MyShowsItem> myShowsItems) {
		SpinningImageView spinner = (SpinningImageView)getViewCache().getView(R.id.spinner);
		// When the layout has no spinner, nothing changes, so the list and no-results views keep
		// their layout visibility.
		if(spinner != null) {
			getViewCache().getView(R.id.spinner).setAnimation(null);
			getViewCache().getView(R.id.spinner).setVisibility(View.GONE);

			if (myShowsItems.size() == 0) {
				getViewCache().getView(R.id.no_results_found).setVisibility(View.VISIBLE);

			} else {
				getViewCache().getView(R.id.instance_list_view).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void editViewFail(Void aVoid) {
	}

	@Override
	protected void editViewProgress(Void aVoid) {
	}

}
