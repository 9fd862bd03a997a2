/*
 * Supplies a list view with one row view per row of a SegmentList, with the column count taken
 * from the screen properties in FocusWorker. getView reuses a recycled view or builds a
 * GridListItemView that shares the click listener and one lazily created image loader. It then
 * passes that view a GridRowData built for the position. setSegments and removeFirstSegment swap
 * or trim the data and notify the list so its count is read again.
 */
package tv.simple.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.caldavex.helpers.view.ViewHelpers;

import java.util.Date;
import java.util.List;

import tv.simple.R;
import tv.simple.config.Constants;
import tv.simple.model.Group;
import tv.simple.model.SegmentList;
import tv.simple.ui.view.dynamic.GridListItemView;
import tv.simple.utilities.VolleyImageLoader;
import tv.simple.worker.FocusWorker;

public class SegmentListGridAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

	private final static String TAG = "GRID-LIST-ADAPTER";

	private SegmentList mSegments;
	private Constants.SCREEN_PROPERTIES mGridType;

	private VolleyImageLoader mImageLoader;

	private final View.OnClickListener mClickListener;

	public SegmentListGridAdapter(SegmentList segments, View.OnClickListener onThumbnailClickedListener) {
		this.mSegments = segments;

		// The grid type must be set before any row is built, because createRowData reads its
		// column count.
		setGridType();

		this.mClickListener = onThumbnailClickedListener;
	}

	public void setGridType() {
		this.mGridType = FocusWorker.getScreenProperties();
	}

	@Override
	public int getCount() {
		return mSegments == null ? 0 : mSegments.getRows().size();
	}

	@Override
	public Object getItem(int position) {
		return mSegments != null && position < mSegments.size() ? mSegments.getRow(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		GridListItemView item = null;

		// A position past the row count yields a null view instead of reading a missing row.
		if (position >= mSegments.getRows().size()) {
			item = null;
		} else {
			// The parent yields focus to its descendants first, so the row's children can take
			// focus before the parent does.
			parent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

			if (convertView == null) {
				item = new GridListItemView(R.layout.view_grid_list_item, mClickListener, getImageLoader());
			} else {
				item = (GridListItemView) ViewHelpers.getView(convertView);
			}

			item.clearAnimation();
			GridRowData rowData = createRowData(position);
			item.updateView(rowData, position);
		}

		return item;
	}

	private GridRowData createRowData(int position) {
		GridRowData rowData = new GridRowData();
		int numColumns = mGridType.getNumberOfColumns();

		rowData.segments = mSegments;
		rowData.numColumns = numColumns;
		// The row's groups are fetched with the column count, so a change in grid type changes how
		// many groups each row holds.
		rowData.row = mSegments.getRow(position, numColumns);

		// Row 0 has no predecessor and gets a null time; row 3 gets the parent segment time of row
		// 2.
		if (position > 0) {
			rowData.previousRowSegmentTime = mSegments.getRow(position - 1).parentSegment.DateTime;
		} else {
			rowData.previousRowSegmentTime = null;
		}

		return rowData;
	}

	public SegmentListGridAdapter setSegments(SegmentList segments, boolean isOnLastRow) {
		this.mSegments = segments;

		// The list hears of each new data set, on the last row or not, as its count may change with it
		notifyDataSetChanged();

		return this;
	}
	
	public void removeFirstSegment() {
		// An empty list is left as it is, with no notification.
		if (mSegments.size() > 0) {
			mSegments.remove(0);
			notifyDataSetChanged();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Created on first use, then shared by every row view this adapter builds.
	 */
	private VolleyImageLoader getImageLoader() {
		if (mImageLoader == null)
			mImageLoader = new VolleyImageLoader();
		return mImageLoader;
	}
	
	/**
	 * Everything a row view needs for one update, built fresh for each getView call.
	 */
	public static class GridRowData {
		public SegmentList segments;
		public List<Group> row;
		public int numColumns;
		public Date previousRowSegmentTime;
	}

}
