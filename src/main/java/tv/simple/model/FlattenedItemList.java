package tv.simple.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One copy of each item per instance, each holding only that instance, in order
 */
public class FlattenedItemList<T extends Item> extends ArrayList<T> {

	public interface ItemCloner<T extends Item> {
		T clone(T item);
	}

	public FlattenedItemList(List<T> items, ItemCloner<T> cloner) {
		if (items != null) {
			for (T item : items) {
				// Items with no instances add nothing.
				if (item.Instances != null) {
					for (ItemInstance instance : item.Instances) {
						T clone = cloner.clone(item);
						// Each clone gets a fresh list, so the source item's Instances list is
						// left as it was.
						clone.Instances = new ArrayList<ItemInstance>();
						clone.Instances.add(instance);
						add(clone);
					}
				}
			}
		}
		// Item.compareTo compares first instances, so the list is ordered by each clone's single
		// instance.
		Collections.sort(this);
	}
}
