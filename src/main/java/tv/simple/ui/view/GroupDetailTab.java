/*
 * A vertical, centred tab built in code from a label and an icon. It inflates its layout into
 * itself, sets its minimum height and background from resources, and then fills the icon and label
 * child views.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.view.ViewHelpers;

import tv.simple.R;

public class GroupDetailTab extends LinearLayout {

	public GroupDetailTab(final Context context, String label, Drawable icon) {
		super(context);

		ViewHelpers.getLayoutInflater().inflate(R.layout.view_group_detail_tab, this);

		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		setMinimumHeight(Helpers.getPixelsfromDimenstionValue(R.dimen.detail_tabs_height));
		ViewHelpers.setBackground(this, R.drawable.detail_tab_background);

		// Both lookups rely on the inflated layout having views with these ids.
		final ImageView iconView = (ImageView) findViewById(R.id.icon);
		iconView.setImageDrawable(icon);

		final TextView labelView = (TextView) findViewById(R.id.label);
		labelView.setText(label);
	}
}
