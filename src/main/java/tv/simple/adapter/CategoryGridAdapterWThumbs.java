/*
 * Grid adapter that shows groups as thumbnail views with record badges and optional selection
 * checkboxes. Selection state lives in an externally supplied SelectableThumbController, which
 * must be set before the grid draws, because each bind asks it whether the group is selected.
 * Turning the selection controls off clears it, and so does removing thumbnails. Selections can be
 * restored by id, and removal takes a list of ids.
 */
package tv.simple.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.caldavex.helpers.adapter.BaseAdapterWThumbs;
import com.caldavex.helpers.utility.Log;

import java.util.ArrayList;
import java.util.List;

import tv.simple.model.Group;
import tv.simple.model.Thumbnail;
import tv.simple.ui.fragment.focus.SelectableThumbController;
import tv.simple.ui.view.ThumbnailView;
import tv.simple.utilities.BadgeUtilities;

public class CategoryGridAdapterWThumbs extends BaseAdapterWThumbs<Group>
{
	/**
	 * Sentinel passed by the shorter constructor when no overscroll mode is wanted.
	 */
	private static final int NO_OVERSCROLL_MODE = -1;
	private static final String TAG = "ADAPTER";
	private static final BadgeUtilities.RecordBadgeDisplayer sRecordBadgeDisplayer = new BadgeUtilities.RecordBadgeDisplayer();
	private SelectableThumbController mSelectableController;
	private boolean mShowSelect;

	public CategoryGridAdapterWThumbs(GridView gridView, List<Group> thumbs, Context context)
	{
		this(gridView, thumbs, NO_OVERSCROLL_MODE, context);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public CategoryGridAdapterWThumbs(GridView gridView, List<Group> thumbs, int overScrollMode, Context context)
	{
		super(context, 0);
		mGridView = gridView;
		for(Group thumb : thumbs)
		{
			add(thumb);
		}
		// only apply an explicitly requested overscroll mode
		if(NO_OVERSCROLL_MODE != overScrollMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			mGridView.setOverScrollMode(overScrollMode);
		}
		setOnScrollListener();
	}

	public CategoryGridAdapterWThumbs setThumbnails(List<Group> thumbs)
	{
		clear();
		for(Group thumb : thumbs)
		{
			add(thumb);
		}
		return this;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Group thumb = getItem(position);

		if(null != thumb)
		{
			// A recycled view is reused only if it carries a tag, which each bind below sets to
			// its group; an untagged view is replaced with a new ThumbnailView.
			if((null == convertView) || (null == convertView.getTag()))
			{
				convertView = new ThumbnailView(getContext());
			}
			ThumbnailView thumbnailView = (ThumbnailView) convertView;
			thumbnailView.setThumbnailModel(thumb);
			// setup badges(RecordBadge)
			thumbnailView.setupBadges(sRecordBadgeDisplayer);
			thumbnailView.setTag(thumb);
			thumbnailView.setupCheckbox(mShowSelect, mSelectableController.contains(thumb));
			thumbnailView.loadImage();
		}
		// If the position has no group, the convert view comes back unchanged, possibly null.
		return convertView;
	}

	@Override
	protected void weAreScrolling()
	{
		Log.d(TAG, "we are scrolling");
	}

	@Override
	protected void weAreNotScrolling()
	{
		Log.d(TAG, "we are not scrolling");
	}

	public void showSelectControls(boolean show)
	{
		// Only a real change redraws; hiding the controls also drops every selection.
		if(mShowSelect != show)
		{
			mShowSelect = show;
			if(!mShowSelect)
			{
				mSelectableController.clear();
			}
			notifyDataSetChanged();
		}
	}

	public List<String> getSelectedThumbnails()
	{
		return mSelectableController.getSelectedThumbnailIds();
	}

	public void removeThumbnails(List<String> selectedThumbIds)
	{
		// loop through the list of adapter thumbnails backward
		for(int i = getCount() - 1;
		    0 <= i; i--)
		{
			// Walking from the end means each remove only shifts rows already visited; for
			// example, with three groups where the last two match, index 2 goes, then index 1, and
			// index 0 is still checked.
			if(selectedThumbIds.contains(getItem(i).ID))
			{
				remove(getItem(i));
			}
		}
		mSelectableController.clear();
	}

	public void setSelectedThumbnails(ArrayList<String> selectedThumbnails)
	{
		// A null list changes nothing and skips the redraw.
		if(null != selectedThumbnails)
		{
			for(String id : selectedThumbnails)
			{
				for(int i = 0; i < getCount(); i++)
				{
					Thumbnail thumb = getItem(i);
					// Each id is matched against every group; a group already selected is not
					// added again, so duplicate ids are harmless.
					if(id.equals(thumb.ID))
					{
						if(!mSelectableController.contains(thumb))
						{
							mSelectableController.add(thumb);
						}
					}
				}
			}
			notifyDataSetChanged();
		}
	}

	public void setSelectableThumbController(SelectableThumbController selectableThumbController)
	{
		mSelectableController = selectableThumbController;
	}
}
