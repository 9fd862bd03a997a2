/*
 * Abstract factory for ItemInstanceView rows built from click-listener pairs and a generation;
 * LAYOUT_ID names the row layout.
 */
package tv.simple.ui.view.dynamic;

import android.util.Pair;
import android.view.View;

import java.util.List;

import tv.simple.R;

public abstract class ItemInstanceViewFactory {

	public static final int LAYOUT_ID = R.layout.view_item_instance;


	public abstract ItemInstanceView createView(List<Pair<Integer, View.OnClickListener>> clickListeners, int generation);
}
