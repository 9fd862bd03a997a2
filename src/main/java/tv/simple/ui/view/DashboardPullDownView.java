/*
 * A LinearLayout that reads the dashboardHeight attribute once, at inflation, into a public pixel
 * value, which is 0 when the attribute is absent; it can only be built with XML attributes.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import tv.simple.R;

public class DashboardPullDownView extends LinearLayout {

	public final int mDashboardHeight;

	public DashboardPullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);

		final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[]{ R.attr.dashboardHeight });
		mDashboardHeight = styledAttributes.getDimensionPixelSize(0, 0);
	}
}
