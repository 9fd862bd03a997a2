/*
 * Builds one recycled row of a segment grid. On inflation it appends a single TableRow holding
 * numColumns ThumbnailView cells, each sized to a cached thumbnail size. On each edit it binds the
 * row's groups to the leading cells and makes the leftover cells invisible. It also shows a time
 * divider above the row when the row's air time differs from the previous row's. inflateView
 * builds the cells that editView later fills by position.
 */
package tv.simple.ui.view.dynamic;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.caldavex.helpers.cache.ViewCache;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.view.dynamic.InflatedFrameLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import tv.simple.R;
import tv.simple.adapter.SegmentListGridAdapter;
import tv.simple.model.Group;
import tv.simple.model.GroupState;
import tv.simple.model.Image;
import tv.simple.ui.view.ThumbnailView;
import tv.simple.utilities.BadgeUtilities;
import tv.simple.utilities.VolleyImageLoader;
import tv.simple.worker.FocusWorker;
import tv.simple.worker.SystemWorker;

public class GridListItemView extends InflatedFrameLayout<SegmentListGridAdapter.GridRowData> {
    private final View.OnClickListener mClickListener;
    private final VolleyImageLoader mImageLoader;
    /**
     * Static, so all rows share one live-TV record badge displayer.
     */
    private static final BadgeUtilities.RecordBadgeDisplayer sRecordBadgeDisplayer = new BadgeUtilities.LiveTVRecordBadgeDisplayer();
    /**
     * -1 marks "not yet fetched"; getThumbnailSize() replaces it on first use.
     */
    private int mThumbnailSize = -1;

    /**
     * Holds the cells built by the latest appendCells call; the caller receives this same list,
     * not a copy.
     */
    private ArrayList<ThumbnailView> mCells = new ArrayList<ThumbnailView>();


    public GridListItemView(int layoutResId, View.OnClickListener onThumbnailClickListener,
                            VolleyImageLoader imageLoader) {
        super(layoutResId);
        mClickListener = onThumbnailClickListener;
        mImageLoader = imageLoader;
    }

    @Override
    protected void inflateView(SegmentListGridAdapter.GridRowData gridRowData) {
        createEmptyRowAndCells(gridRowData);
    }

    private Void createEmptyRowAndCells(SegmentListGridAdapter.GridRowData gridRowData) {
        appendTableRow();
        appendCells(gridRowData.numColumns);
        return null;
    }

    /**
     * The row gets the table_row id so appendCells and editView can find it through the view cache
     * afterwards.
     */
    private void appendTableRow() {
        final TableLayout table = getViewCache().getView(R.id.list_item_grid);
        final TableRow rowView = new TableRow(Helpers.getContext());
        rowView.setVisibility(View.VISIBLE);
        rowView.setId(R.id.table_row);
        table.addView(rowView);

    }

    /**
     * Asks FocusWorker only once per view; later calls reuse the cached value.
     */
    private int getThumbnailSize() {
        if (-1 == mThumbnailSize) {
            mThumbnailSize = FocusWorker.getThumbnailSize();
        }
        return mThumbnailSize;
    }

    private void appendCells(int numColumns) {
        final TableRow rowView = getViewCache().getView(R.id.table_row);
        final int cellSize = getThumbnailSize();
        // Clearing first keeps the list in step with the cells just added, instead of carrying
        // cells from an earlier call.
        mCells.clear();
        for(int i = 0; i < numColumns; i++) {
            final ThumbnailView cell = new ThumbnailView(getContext());
            cell.setOnClickListener(mClickListener);
            // Each cell gets its own ViewCache under the view_cache tag; the group itself is
            // stored later in the plain tag by updateCellContents.
            cell.setTag(R.id.view_cache, new ViewCache(cell));
            cell.setFocusable(true);
            rowView.addView(cell);
            mCells.add(cell);
            setCellDimensions(cellSize, cell);
        }
    }

    public List<ThumbnailView> getCells() {
        return mCells;
    }

    /**
     * Width is the thumbnail size, and weight 1 splits any spare row width equally among the
     * cells.
     */
    private void setCellDimensions(final int columnWidth, final View cell) {
        final TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.width = columnWidth;
        params.weight = 1;
        cell.setLayoutParams(params);
    }

    @Override
    protected void editView(SegmentListGridAdapter.GridRowData gridRowData, int dataIndex) {
        TableLayout tableView = getViewCache().getView(R.id.list_item_grid);
        TableRow tableRow = getViewCache().getView(R.id.table_row);
        if (tableView != null) {
            // The table is tagged with the adapter position of this row.
            tableView.setTag(dataIndex);
            setupAndHideShowDivider(gridRowData, dataIndex);
            final int numberOfGroupsInRow =  gridRowData.row.size();
            View cell;
            // With numColumns 4 and three groups, cells 0 to 2 are filled and shown, while cell 3
            // loses its animation and becomes INVISIBLE; unlike GONE, it keeps its slot so the
            // columns stay aligned.
            for (int i=0; i < gridRowData.numColumns; i++) {
                if (i < numberOfGroupsInRow) { // show the group at this index
                    final Group episodeRunGroup = gridRowData.row.get(i);
                    cell = tableRow.getChildAt(i);
                    updateCellContents(cell, episodeRunGroup);
                    if (cell != null) cell.setVisibility(View.VISIBLE);
                }
                else { // hide the unused cell at this index
                    cell = tableRow.getChildAt(i);
                    if (cell != null) {
                        cell.clearAnimation();
                        cell.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * The divider shows only when there is a previous segment time, the row is non-empty, its
     * first group's NextAirDate differs from that time, both views exist and this is not position
     * 0. In every other case the divider's parent is set to GONE.
     */
    private void setupAndHideShowDivider(final SegmentListGridAdapter.GridRowData gridRowData, int dataIndex) {
        final TextView divider = getViewCache().getView(R.id.list_item_title);
        final View parentView = getViewCache().getParent(divider);
        boolean dividerShouldBeVisible = false;
        final List<Group> row = gridRowData.row;
        if (gridRowData.previousRowSegmentTime != null && row != null && row.size() > 0 && !gridRowData.previousRowSegmentTime.equals(row.get(0).NextAirDate)) {
            if (divider != null && parentView != null && dataIndex != 0) {
                dividerShouldBeVisible = true;
                final TextView ampm = getViewCache().getView(R.id.list_item_title_ampm);

                final SimpleDateFormat dateFormat = new SimpleDateFormat(Helpers.getStringValue(R.string.today_time_format_no_am_pm), Helpers.getLocale());
                divider.setText(dateFormat.format(row.get(0).NextAirDate));

                // The pattern "a" gives only the AM/PM marker, shown beside the time text, which
                // comes from the no-AM/PM format.
                final SimpleDateFormat ampmFormat = new SimpleDateFormat("a", Helpers.getLocale());
                ampm.setText(ampmFormat.format(row.get(0).NextAirDate));
            }
        }

        if (parentView != null) {
            parentView.setVisibility(dividerShouldBeVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The cell must be a ThumbnailView. The new badge comes from the group's state on the current
     * media server, and a missing state counts as not new.
     */
    private void updateCellContents(View cell, Group group) {
        final ThumbnailView thumbnailView = ((ThumbnailView) cell);
        thumbnailView.setThumbnailModel(group);
        thumbnailView.setupCheckbox(false, false);
        cell.setTag(group);
        final GroupState state = group.getState(SystemWorker.getCurrentMediaServerId());
        boolean newShow = false;
        if (state != null) {
            newShow = state.isNew();
        }
        thumbnailView.setupBadges(newShow, group, sRecordBadgeDisplayer);
        // The image is chosen for the same cached size used for the cell width.
        final Image image = group.getBestFitImage(getThumbnailSize());
        thumbnailView.loadImage(image);
    }

    public View getDivider() {
        return getViewCache().getView(R.id.grid_divider_bar);
    }
}
