/*
 * Binds a single Group to a list row: editView tags the row and its select box with the group,
 * then fills the thumbnail, title, record badges, new badge and HD icon. Layout creation needs no
 * per-item work, so all binding happens in editView. Subclasses can pass their own layout id and
 * override the protected hooks that set the thumbnail, title, badges and record badge displayer.
 * setSelectable and setIsSelected return the view so they can be chained.
 */
package tv.simple.ui.view.dynamic;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.utility.FunctionalList;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.view.dynamic.InflatedFrameLayout;

import java.util.ArrayList;
import java.util.List;

import tv.simple.R;
import tv.simple.model.Group;
import tv.simple.model.Source;
import tv.simple.utilities.BadgeUtilities;
import tv.simple.utilities.VolleyImageLoader;

public class GroupListItemView extends InflatedFrameLayout<Group> {
    /**
     * Shared default displayer; subclasses can supply another by overriding
     * getRecordBadgeDisplayer().
     */
    private static BadgeUtilities.RecordBadgeDisplayer sRecordBadgeDisplayer = new BadgeUtilities.RecordBadgeDisplayer();
    private final VolleyImageLoader mImageLoader;
    /**
     * Set only by the public constructors; the protected constructor leaves it null.
     */
    private Base mActivity;
    
    public GroupListItemView(VolleyImageLoader imageLoader, Base activity) {
        this(R.layout.view_group_list_item, imageLoader);
        mActivity = activity;
    }

    protected GroupListItemView(int viewResourceId, VolleyImageLoader imageLoader) {
        super(viewResourceId);
        mImageLoader = imageLoader;
    }

    public GroupListItemView(int viewResourceId, VolleyImageLoader imageLoader, Base activity) {
        this(viewResourceId, imageLoader);
        mActivity = activity;
    }

    @Override
    protected void inflateView(Group group) {

    }

    @Override
    protected void editView(Group group, final int dataIndex) {
        // Both the row and the checkbox carry the group, so it can be read back from either view.
        setTag(group);
        if (getViewCache().getView(R.id.select_box) != null) {
            getViewCache().getView(R.id.select_box).setTag(group);
        }

        // The thumbnail is loaded from group.Image.ImageUrl, so each group bound here must carry
        // an Image.
        setupThumbnail(group, ((NetworkImageView) getViewCache().getView(R.id.thumbnail)));
        setupTitle(group, ((TextView) getViewCache().getView(R.id.group_title)));

        getRecordBadgeDisplayer().setRecordingBadgesVisibility(group, getViewCache().getView(R.id.in_record_badge), getViewCache().getView(R.id.series_record_badge));
        setupNewBadge(group, (TextView) getViewCache().getView(R.id.new_badge));
        setupHDBadge(group, (TextView) getViewCache().getView(R.id.hd_icon));
    }

    protected BadgeUtilities.RecordBadgeDisplayer getRecordBadgeDisplayer() {
        return sRecordBadgeDisplayer;
    }

    /**
     * Works only on visible children of meta_information and requires at least one, since the last
     * one is read by index. The three badge views are skipped. With visible children A, B, HD icon
     * and C, the children A and B get spacing plus a divider background, and C, being last, gets a
     * transparent background.
     */
    private void hideLastDivider() {
        final LinearLayout meta = ((LinearLayout) findViewById(R.id.meta_information));
        final int childCount = meta.getChildCount();
        final int spacing = Helpers.getPixelsfromDimenstionValue(R.dimen.list_item_meta_item_margin);
        final ArrayList<View> children = new ArrayList<View>();
        for (int i = 0; i < childCount; i++) {
            children.add(i, meta.getChildAt(i));
        }

        final FunctionalList<View> visibleViews = new FunctionalList<View>(children).filter(new FunctionalList.Iterator<View>() {
            @Override
            public boolean run(View entry) {
                return entry.getVisibility() == View.VISIBLE;
            }
        });
        final View lastView = visibleViews.get(visibleViews.size() - 1);

        for (final View child : visibleViews) {
            if (child != null && (R.id.in_record_badge != child.getId()) && (R.id.hd_icon != child.getId()) && (R.id.series_record_badge != child.getId())) {
                final LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) child.getLayoutParams());
                if (params != null) {
                    if (!child.equals(lastView)) {
                        params.rightMargin = spacing;
                        child.setBackgroundResource(R.drawable.meta_divider);
                        child.setPadding(0, 0, spacing, 0);
                        child.setLayoutParams(params);
                    } else {
                        // Only the background is reset here, so margin and padding on the last
                        // view stay as they were.
                        child.setBackgroundResource(R.color.transparent);
                    }
                }
            }
        }
    }

    /**
     * Shows or removes the checkbox entirely; a layout without select_box makes this a no-op.
     */
    public GroupListItemView setSelectable(boolean selectable) {
        final CheckBox checkbox = (CheckBox) getViewCache().getView(R.id.select_box);
        if (checkbox != null) {
            checkbox.setVisibility(selectable ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    public GroupListItemView setIsSelected(boolean isSelected) {
        final CheckBox checkbox = (CheckBox) getViewCache().getView(R.id.select_box);
        if (checkbox != null) {
            checkbox.setChecked(isSelected);
        }
        return this;
    }

    protected void setupThumbnail(final Group group, final NetworkImageView thumbnailView) {
        thumbnailView.setImageUrl(group.Image.ImageUrl, mImageLoader);
    }

    protected void setupTitle(final Group group, final TextView titleView) {
        titleView.setText(group.Title);
    }

    protected void setupNewBadge(final Group group, final TextView newBadge) {
        // Uses the group's own IsNew flag.
        newBadge.setVisibility(group.IsNew ? View.VISIBLE : View.GONE);
    }

    /**
     * Walks the list backwards and prepends, so entries keep list order. For sources A and B, step
     * one gives ", B" and step two gives "A, B", while an empty list gives "".
     */
    private String createSourceString(final List<Source> sources) {
        String out = "";
        for (int i = sources.size() - 1; i >= 0; i--) {
            final Source source = sources.get(i);

            out = String.format(Helpers.getStringValue(R.string.group_channel_format), source.StationIdent, source.ChannelID) + out;
            if (i > 0) {
                out = ", " + out;
            }
        }

        return out;
    }

    /**
     * Hides the HD icon for every group; subclasses can override this to show it.
     */
    protected void setupHDBadge(final Group group, final TextView hdIcon) {
        hdIcon.setVisibility(View.GONE);
    }
}
