/*
 * Bridges a GridView's scroll events to subclasses. The adapter registers itself as the grid's
 * scroll listener. onScrollStateChanged then maps touch scrolling and flinging to weAreScrolling,
 * and the idle state to weAreNotScrolling. Subclasses supply getView and both callbacks, and must
 * assign mGridView before calling setOnScrollListener.
 */
package com.caldavex.helpers.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;

public abstract class BaseAdapterWThumbs<T> extends ArrayAdapter<T> implements OnScrollListener {
	
	protected GridView mGridView;
	/**
	 * Left for subclasses to set and notify; this class never calls it.
	 */
	protected OnGridScrollListener mGridScrollListener;
	
	protected void setOnScrollListener(){
		mGridView.setOnScrollListener(this);
	}


	public BaseAdapterWThumbs(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	/**
	 * Left empty, so only changes of scroll state reach subclasses, not item positions.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	protected OnClickListener mClickListener;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch(scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				weAreNotScrolling();
				break;

			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			case OnScrollListener.SCROLL_STATE_FLING:
				weAreScrolling();
				break;
		}
	}
	
	abstract protected void weAreNotScrolling();
	abstract protected void weAreScrolling();
	
	public interface OnGridScrollListener {
 		public void onScrollChange(boolean isScrolling);
 	}
	
	public abstract View getView(final int position, View convertView, ViewGroup parent);

}
