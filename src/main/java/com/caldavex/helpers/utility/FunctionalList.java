package com.caldavex.helpers.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * A list with underscore like functions
 */
public class FunctionalList<TypeOfObject> extends ArrayList<TypeOfObject> {

	public static interface Each<TypeOfObject> {
		void run(TypeOfObject listItem);
	}

	/**
	 * A predicate: return true to keep or count the item.
	 */
	public static interface Iterator<TypeOfObject> {
		boolean run(TypeOfObject listItem);
	}

	/**
	 * An interface for maping a type to another type
	 */
	public static interface Map<TypeIn, TypeOut> {
		/**
		 * Similar to each except it maps to a new type. This type is added to a
		 * list and then is returned from mapping
		 * 
		 * @param listItem
		 *            The list item passed through
		 * @return A new variable of TypeOut to be added to a list and
		 *         eventually returned from mapping
		 */
		TypeOut run(TypeIn listItem);
	}

	public static interface Select<TypeIn, TypeOut> {

		/**
		 * Similar to map except it actually can have to return null, and it can
		 * result in multiple new items. if "null" is returned, the item will be
		 * simmply ignored in the list
		 * 
		 * @param listItem
		 *            The list item passed through
		 * @return A list of new variables of TypeOut to be added to a list and
		 */
		List<TypeOut> run(TypeIn listItem);
	}

	public FunctionalList() {
		super();
	}

	public FunctionalList(List<TypeOfObject> startList) {
		super(startList);
	}

	/**
	 * Keeps the first occurrence of each value, in original order, compared with equals. Each
	 * contains call scans the output, so cost grows with the square of the size.
	 */
	public FunctionalList<TypeOfObject> unique() {
		FunctionalList<TypeOfObject> out = new FunctionalList<TypeOfObject>();
		for (TypeOfObject currentObject : this) {
			if (!out.contains(currentObject)) {
				out.add(currentObject);
			}
		}
		return out;
	}

	/**
	 * Returns null for an empty list. Only a strictly higher count replaces the leader, so ties go
	 * to the value seen first, e.g. [a, b, b, a] gives a.
	 */
	public TypeOfObject mode() {
		List<TypeOfObject> uniqueShards = unique();
		int currentMax = 0;
		TypeOfObject out = null;

		if (size() != 0) {
			out = get(0);
			for (final TypeOfObject unique : uniqueShards) {
				int count = count(new Iterator<TypeOfObject>() {
					public boolean run(TypeOfObject listItem) {
						return listItem.equals(unique);
					}
				});
				if (count > currentMax) {
					currentMax = count;
					out = unique;
				}
			}
		}
		return out;
	}

	/**
	 * Return the number of items matching a function
	 * 
	 * @param iterator
	 * @return Integer
	 */
	public Integer count(Iterator<TypeOfObject> iterator) {
		return filter(iterator).size();
	}

	/**
	 * Walks from the last item to the first but inserts at index 0, so the result keeps the
	 * original order. Callbacks still see items in reverse.
	 */
	public FunctionalList<TypeOfObject> filter(Iterator<TypeOfObject> iterator) {
		FunctionalList<TypeOfObject> outList = new FunctionalList<TypeOfObject>();

		// Any item matching the condition is added to the outList
		for (int i = size() - 1; i >= 0; i--) {
			if (iterator.run(get(i))) {
				outList.add(0, get(i));
			}
		}
		return outList;
	}

	/**
	 * Are ny items matching that iterator
	 * 
	 * @param iterator
	 * @return boolean
	 */
	public boolean any(Iterator<TypeOfObject> iterator) {
		// Stops at the first match and returns false for an empty list.
		boolean out = false;
		for (TypeOfObject object : this) {
			if (iterator.run(object)) {
				out = true;
				break;
			}
		}

		return out;
	}

	/**
	 * Does the callback on each item
	 * 
	 * @param each
	 * @return The FunctionalList being iterated over ( Can be manipulated from
	 *         each(), unlike for each, otherwise, it's fairly similar )
	 */
	public FunctionalList<TypeOfObject> each(final Each<TypeOfObject> each) {
		// Because filter walks backwards, items are visited from last to first.
		filter(new Iterator<TypeOfObject>() {
			@Override
			public boolean run(TypeOfObject listItem) {
				each.run(listItem);
				// Don't need to do a proper filter here. Filter is only used
				// to visit each item
				return true;
			}
		});

		return this;
	}

	/**
	 * Each returned list is appended in order, flattening the results. Null means nothing is added
	 * for that item.
	 */
	public <NewType> FunctionalList<NewType> selectAll(Select<TypeOfObject, NewType> map) {
		FunctionalList<NewType> outList = new FunctionalList<NewType>();

		for (TypeOfObject itemItem : this) {
			List<NewType> out = map.run(itemItem);
			if (out != null) {
				outList.addAll(out);
			}

		}
		return outList;
	}

	public <NewType> FunctionalList<NewType> map(Map<TypeOfObject, NewType> map) {
		FunctionalList<NewType> outList = new FunctionalList<NewType>();

		for (TypeOfObject itemItem : this) {

			NewType out = map.run(itemItem);
			// Null results are dropped, so the output can be shorter than the input and indexes
			// need not line up.
			if (out != null) {
				outList.add(out);
			}

		}
		return outList;
	}
}
