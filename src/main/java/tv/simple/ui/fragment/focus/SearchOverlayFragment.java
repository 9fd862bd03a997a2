/*
 * Shows search results as an overlay list of groups anchored under a title-bar view, and opens a
 * group's detail screen when a row is tapped. Results reach the adapter through mStoredData.
 * setResults may run before or after onCreateView, so both store the list there and push it to the
 * adapter once the adapter exists. The no-results message is looked up in mRootView, so the
 * adapter must not be filled before onCreateView inflates that view.
 */
package tv.simple.ui.fragment.focus;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.cache.ViewCache;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.view.ViewHelpers;

import tv.simple.R;
import tv.simple.mixins.activities.starters.DetailActivityStarter;
import tv.simple.model.Group;
import tv.simple.model.GroupList;
import tv.simple.utilities.VolleyImageLoader;

public class SearchOverlayFragment extends FocusActivityOverlayFragment<GroupList> {
	private static final String TAG = "SEARCH-OVERLAY";
	private SearchResultsAdapter mAdapter;
	private VolleyImageLoader mImageLoader;

	public SearchOverlayFragment() { super(new GroupList()); }
	public SearchOverlayFragment(GroupList data) { super(data); }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup activityRootView = getActivityRootView();
		createScreenOverlayView();

		// Inflated against the activity root with attachToRoot false, so the root supplies layout
		// params but the view is not added to it yet.
		mRootView = inflater.inflate(R.layout.fragment_search_overlay, activityRootView, false);

		mViewCache = new ViewCache(mRootView);

		mAdapter = new SearchResultsAdapter(getActivity());

		// Shows any results that were set before the view existed. setGroups also toggles the
		// no-results message, which needs the mRootView inflated above.
		if (mStoredData != null) {
			mAdapter.setGroups(mStoredData);
		}

		// Registers a runnable through ViewHelpers that re-anchors the overlay under the search
		// menu layout.
		ViewHelpers.runRunnableOnLayoutChange(mRootView, new Runnable() {
			@Override
			public void run() {
				positionFragment(R.id.menu_search_layout);
			}
		});

		ListView mListView = (ListView) mRootView.findViewById(R.id.search_results);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Takes the group from the adapter, so the opened detail matches the tapped row.
				// The activity must be a Base for the cast to succeed.
				Group group = (Group) parent.getAdapter().getItem(position);
				new DetailActivityStarter((Base)getActivity(), group).startActivity();
			}
		});

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		// The first placement anchors under the fourth title-bar icon, while the layout-change
		// runnable anchors under the search menu layout.
		positionFragment(R.id.title_bar_icon_4);
	}

	@Override
	protected Rect getMargins(View underView) {
		// Keeps the inherited top and bottom margins but pins the overlay to the right edge, with
		// a zero right margin and a left margin taken from search_overlay_margin.
		Rect rtn = super.getMargins(underView);
		int rightLeftMargin = Helpers.getPixelsfromDimenstionValue(R.dimen.search_overlay_margin);
		rtn.right = 0;
		rtn.left = rightLeftMargin;
		return rtn;
	}

	@Override
	public FocusActivityOverlayFragment positionFragment(int underViewId) {
		// Always targets the overlay's own container id, so callers only choose the anchor view.
		return super.positionFragment(underViewId, R.id.search_overlay_fragment);
	}

	public SearchOverlayFragment setResults(GroupList data) {
		// A null result is stored as an empty list, so the adapter clears and the no-results
		// message appears.
		if (data == null) {
			mStoredData = new GroupList();
		} else {
			mStoredData = data;
		}

		if (mAdapter != null) {
			mAdapter.setGroups(mStoredData);
		}

		return this;
	}

	private void hideNoResults() {
		View v = mRootView.findViewById(R.id.no_results_found);
		v.setVisibility(View.GONE);
	}

	private void showNoResults() {
		View v = mRootView.findViewById(R.id.no_results_found);
		v.setVisibility(View.VISIBLE);
	}

	private VolleyImageLoader getImageLoader() {
		if (mImageLoader == null) {
			mImageLoader = new VolleyImageLoader();
		}
		return mImageLoader;

	}

	/**
	 * Holds the groups in ArrayAdapter's own list, which setGroups fills. getView reads rows from
	 * mStoredData instead, and in this class setGroups is only ever given mStoredData.
	 */
	private class SearchResultsAdapter extends ArrayAdapter<Group> {
		private final int mLayoutResource;

		public SearchResultsAdapter(Context context) {
			super(context, R.layout.view_search_result);
			mLayoutResource = R.layout.view_search_result;
		}

		public void setGroups(GroupList groups) {
			this.clear();
			for (Group g : groups) {
				add(g);
			}

			// An empty list shows the no-results message, and any result hides it again.
			if (getCount() == 0) {
				showNoResults();
			} else {
				hideNoResults();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Group group = mStoredData.get(position);

			if (convertView == null) {
				// Inflated without a parent. Recycled views are reused as they are, and only their
				// title and thumbnail are rebound.
				convertView = ViewHelpers.getLayoutInflater().inflate(mLayoutResource, null);
			}

			if (convertView != null) {
				TextView groupTitle = (TextView) convertView.findViewById(R.id.search_result_group_title);
				groupTitle.setText(group.Title);
				NetworkImageView thumbView  = (NetworkImageView) convertView.findViewById(R.id.search_result_group_thumbnail);

				int wantedSize = Helpers.getPixelsfromDimenstionValue(R.dimen.search_result_thumbnail_size);

				// Asks the group for the image that best fits the thumbnail size in pixels. That
				// URL is loaded through one lazily created image loader that all rows share.
				thumbView.setImageUrl(group.getBestFitImage(wantedSize).ImageUrl, getImageLoader());
			}

			return convertView;
		}
	}
}
