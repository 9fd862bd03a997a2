/*
 * Adds season dividers to the episode rows drawn by the base adapter. The first row shows a
 * divider only if it has a season number. A later row shows one only when both it and the previous
 * row exist, it has a season number, and its season does not compare equal with == to the previous
 * row's. A row with no season never shows a divider.
 */
package tv.simple.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.caldavex.helpers.activity.Base;

import java.util.List;

import tv.simple.model.FlattenedItemList;
import tv.simple.model.Item;
import tv.simple.model.MyShowsItem;
import tv.simple.ui.view.dynamic.ItemInstanceView;
import tv.simple.ui.view.dynamic.ItemInstanceViewFactory;
import tv.simple.worker.RecordWorker;

public class MyShowsFlattenedItemListAdapter extends FlattenedItemListAdapter<MyShowsItem>
{
	public MyShowsFlattenedItemListAdapter(Base context, int resource, List<MyShowsItem> items,
							   ItemInstanceViewFactory viewFactory, RecordWorker recordWorker,
							   FlattenedItemList.ItemCloner<MyShowsItem> cloner)
	{
		super(context, resource, items, viewFactory, recordWorker, cloner);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The base class binds the row first; only the divider is adjusted here.
		ItemInstanceView suggestedView = (ItemInstanceView) super.getView(position, convertView, parent);
		Item item = getItem(position);
		Item previousItem;

		if(0 == position)
		{
			if(null != item.EpisodeSeasonNo)
			{
				suggestedView.showDivider();
			}
			else
			{
				suggestedView.hideDivider();
			}
		}
		else
		{
			previousItem = getItem(position - 1);
			// no item, no divider
			if((null == item) ||
				(null == previousItem) ||
				(null == item.EpisodeSeasonNo)) // item is not episodic content/no season number
			{
				suggestedView.hideDivider();
			}
			else if(item.EpisodeSeasonNo == previousItem.EpisodeSeasonNo)
			{
				suggestedView.hideDivider();
			}
			else
			{
				suggestedView.showDivider();
			}
		}
		return suggestedView;
	}
}
