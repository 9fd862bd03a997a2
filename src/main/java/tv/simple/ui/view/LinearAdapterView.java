/*
 * A LinearLayout that shows every item of a ListAdapter as a child and rebuilds all children
 * whenever the adapter reports a change. setAdapter registers an observer and triggers the first
 * rebuild. The rebuild runs through an AsyncTask, so the children are created and swapped on the
 * UI thread in onPostExecute.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class LinearAdapterView extends LinearLayout {

	private ListAdapter mAdapter;

	public LinearAdapterView(Context context) {
		super(context);
	}

	public LinearAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		// A null adapter fails here, before any view is built.
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				updateView();
			}

			@Override
			public void onInvalidated() {
				updateView();
			}
		});
		updateView();
	}

	private void updateView() {
		new AsyncTask<Void, Void, List<View>>() {
			@Override
			protected List<View> doInBackground(Void... aVoid) {
				final List<View> out = new ArrayList<View>();
				return out;
			}

			@Override
			protected void onPostExecute(List<View> views) {
				// Views are created without recycling, and the loop reads the adapter's count at
				// post time, not when the task started.
				for (int i = 0; i < mAdapter.getCount(); i++) {
					views.add(mAdapter.getView(i, null, LinearAdapterView.this));
				}
				LinearAdapterView.this.removeAllViews();
				for (final View view : views) {
					LinearAdapterView.this.addView(view);
				}
				LinearAdapterView.this.requestLayout();
				LinearAdapterView.this.invalidate();
			}
		}.execute();
	}
}
