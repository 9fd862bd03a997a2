/*
 * Gets a GridView's adapter through the AbsListView lookup in ListViewHelpers, cast to whatever
 * type the caller expects.
 */
package com.caldavex.helpers.view;

import android.widget.GridView;

public class GridViewHelpers {

	@SuppressWarnings("unchecked")
	public static <AdapterType> AdapterType getAdapter(GridView gridView) {
		return (AdapterType) ListViewHelpers.getAdapter(gridView);
	}
	
	
}
