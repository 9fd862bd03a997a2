/*
 * Finds ListViews by id and reads any AbsListView's adapter with an unchecked cast to the caller's
 * type.
 */
package com.caldavex.helpers.view;

import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

public class ListViewHelpers {
	
	public static ListView getListView(int listViewId, View parentView) {
		return (ListView) ViewHelpers.getView(listViewId, parentView);
	}

	@SuppressWarnings("unchecked")
	public static <AdapterType> AdapterType getAdapter(AbsListView listView) {
		Adapter adapter = null;
		
		// Any exception from getAdapter, such as a null list, is printed and turns into a null
		// result.
		try {
			adapter = listView.getAdapter();
		} catch(Exception ex) {
			ex.printStackTrace();
			adapter = null;
		}
		
		return (AdapterType) adapter;
	}
}
