/*
 * Adapter over a flattened list of items, with one row per flattened item, built by
 * FlattenedItemList with the supplied cloner in the constructor, setItems and addAll. Row views
 * come from an ItemInstanceViewFactory for the media server's hardware generation, which arrives
 * asynchronously and triggers a full redraw. Selection is tracked by the first instance of each
 * row, while lookups by instance id search every instance of every row. Bound views are kept as
 * soft references by position so callers can reach a row's view later.
 */
package tv.simple.adapter;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.utility.FunctionalList;
import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.view.ViewHelpers;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdeferred.DoneCallback;

import tv.simple.R;
import tv.simple.config.Constants;
import tv.simple.model.FlattenedItemList;
import tv.simple.model.InstanceState;
import tv.simple.model.Item;
import tv.simple.model.ItemInstance;
import tv.simple.model.system.MediaServer;
import tv.simple.ui.view.CollapsingTextView;
import tv.simple.ui.view.dynamic.ItemInstanceView;
import tv.simple.ui.view.dynamic.ItemInstanceViewFactory;
import tv.simple.worker.RecordWorker;
import tv.simple.worker.SystemWorker;

public class FlattenedItemListAdapter<Type extends Item> extends ArrayAdapter<Type>
{
	private static final String TAG = "DETAIL_ADAPTER";
	private final Base mContext;
	private final RecordWorker mRecordWorker;
	private final List<Pair<Integer, View.OnClickListener>> mClickListeners = new ArrayList<>();
	private final ItemInstanceViewFactory mViewFactory;
	/**
	 * Maps each position to the last view bound there, held softly so memory pressure can reclaim
	 * it.
	 */
	private final SparseArray<SoftReference<View>> mViewCache = new SparseArray<>();
	/**
	 * Holds the first instance of each selected row; getSelectedInstances hands out this same
	 * list.
	 */
	private final List<ItemInstance> mSelectedInstances = new ArrayList<>();
	private final FlattenedItemList.ItemCloner<Type> mItemCloner;
	private boolean mIsSelectable;
	/**
	 * Generation used until the media server answers; views are tagged with it so a change forces
	 * fresh views.
	 */
	private int mGeneration = 1;

	public FlattenedItemListAdapter(Base context, int resource, List<Type> items, ItemInstanceViewFactory viewFactory, RecordWorker recordWorker, FlattenedItemList.ItemCloner<Type> cloner)
	{
		super(context, resource, new FlattenedItemList(items, cloner));
		mContext = context;
		mViewFactory = viewFactory;
		mRecordWorker = recordWorker;
		mItemCloner = cloner;

		// views are created for the hardware generation of the current media server
		new SystemWorker(mContext).getCurrentMediaServer().done(new DoneCallback<MediaServer>()
		{
			@Override
			public void onDone(MediaServer mediaServer)
			{
				mGeneration = mediaServer.getHardwareGeneration();
				notifyDataSetChanged();
			}
		});
	}

	public List<ItemInstance> getSelectedInstances()
	{
		return mSelectedInstances;
	}

	private FlattenedItemList<Type> getFlattenedItemList(List<Type> items)
	{
		return new FlattenedItemList<Type>(items, mItemCloner);
	}

	public Type findItemByInstanceId(String instanceId)
	{
		Type item = null;
		// Loop over all items until we find this item instance
		for(int index = 0;
		    index < getCount();
		    index++)
		{
			// Every instance of each row is checked, not only the first; the first row holding the
			// id wins, and null means no row holds it.
			for(ItemInstance instance : ((Type) getItem(index)).Instances)
			{
				if(instance.ID.equals(instanceId))
				{
					//we found it, return immediately
					item = getItem(index);
					return item;
				}
			}
		}
		// we did not find it
		return item;
	}

	public View getViewAtPosition(int position)
	{
		// Null when the position was never bound or its view has been reclaimed.
		View view = null;
		SoftReference<View> viewSoftRef = mViewCache.get(position);
		if(null != viewSoftRef)
		{
			view = viewSoftRef.get();
		}
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ItemInstanceView view;

		// create a new view when there is none to reuse for the current generation
		if(null == convertView || !Integer.valueOf(mGeneration).equals(convertView.getTag(R.id.description)))
		{
			// The click listeners registered so far go to the factory, and the generation tag is
			// stored under the description id as its key.
			view = mViewFactory.createView(mClickListeners, mGeneration);
			view.setTag(R.id.description, mGeneration);
		}
		else
		{
			view = (ItemInstanceView) ViewHelpers.getView(convertView);
		}

		// A position past the end only hides a recycled view; a freshly created view is returned
		// as built.
		if(position < getCount())
		{
			Item flattenedItem = getItem(position);

			// the previous item lets the view tell whether this item belongs under the previous group
			ItemInstanceViewModel data = new ItemInstanceViewModel();
			data.item = flattenedItem;
			data.previousItem = 0 < position ? getItem(position - 1) : null;

			data.isSelectable = mIsSelectable;
			// Selection compares the row's first instance, matching what toggleSelection stores.
			data.isSelected = mSelectedInstances.contains(flattenedItem.Instances.get(0));

			view.setRecordWorker(mRecordWorker);

			view.updateView(data, position);
		}
		else if(null != convertView)
		{
			view.setVisibility(View.GONE);
		}

		((CollapsingTextView) view.findViewById(R.id.description)).collapse();

		// Recorded on every bind, replacing any earlier view kept for this position.
		mViewCache.put(position, new SoftReference<View>(view));

		return view;
	}

	public void setItems(List<Type> result)
	{
		Log.d(TAG, "Setting items");
		clear();
		for(Type item : getFlattenedItemList(result))
		{
			add(item);
		}
		notifyDataSetChanged();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void addAll(Collection<? extends Type> items)
	{
		// The collection must be a List, since it is cast before flattening; before Honeycomb,
		// rows are added one by one.
		FlattenedItemList<Type> flattened = getFlattenedItemList((List<Type>) items);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			super.addAll(flattened);
		}
		else
		{
			for(Type item : flattened)
			{
				add(item);
			}
		}
	}

	public FlattenedItemListAdapter setClickHandler(int viewId, View.OnClickListener listener)
	{
		// Listeners are appended, never replaced, and duplicate view ids are all kept.
		mClickListeners.add(new Pair<>(viewId, listener));
		return FlattenedItemListAdapter.this;
	}

	public void setSelectable(boolean selectable)
	{
		if(selectable != mIsSelectable)
		{
			mIsSelectable = selectable;
			notifyDataSetChanged();
		}
	}

	public void clearSelections()
	{
		mSelectedInstances.clear();
	}

	public void toggleSelection(String instanceId)
	{
		Type selectedItem = findItemByInstanceId(instanceId);
		List<ItemInstance> instances = selectedItem.Instances;
		// The id must belong to some row, since the found item's instances are read directly; that
		// row's first instance is then flipped in or out of the selection.
		if(mSelectedInstances.contains(instances.get(0)))
		{
			mSelectedInstances.remove(instances.get(0));
		}
		else
		{
			mSelectedInstances.add(instances.get(0));
		}
		notifyDataSetChanged();
	}

	public void removeSelectedInstances()
	{
		// The map runs only for its side effect of removing each selected row; the selection list
		// itself is left as it is until clearSelections.
		new FunctionalList<>(mSelectedInstances)
			.map(new FunctionalList.Map<ItemInstance, Item>()
			{
				@Override
				public Item run(ItemInstance instance)
				{
					Type item = findItemByInstanceId(instance.ID);
					FlattenedItemListAdapter.this.remove(item);
					return item;
				}
			});
	}

	public String getCurrentlyRecordingInstanceId()
	{
		String instanceId = null;
		final int size = this.getCount();

		for(int i = 0; i < size; i++)
		{
			Type item = this.getItem(i);
			ItemInstance instance = item.Instances.get(0);
			// Only the first instance of each row is checked, and only its first state for the
			// current media server; the first row whose state is IN_RECORD or RECORD wins, and
			// otherwise the result is null.
			if(instance.isCurrentlyAiring())
			{
				List<InstanceState> stateList = instance.getInstanceStates(SystemWorker.getCurrentMediaServerId());
				if(0 < stateList.size())
				{
					String state = ((InstanceState) instance.getInstanceStates(SystemWorker.getCurrentMediaServerId()).get(0)).State;

					//determine whether this instance is recording or in-record
					if(Constants.INSTANCE_STATE.IN_RECORD.toString().equals(state) ||
						Constants.INSTANCE_STATE.RECORD.toString().equals(state))
					{
						instanceId = instance.ID;
						break;
					}
				}
			}
		}
		return instanceId;
	}

	public static class ItemInstanceViewModel
	{
		public Item item;
		public Item previousItem;
		public boolean isSelectable;
		public boolean isSelected;
	}
}
