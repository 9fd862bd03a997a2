/*
 * A TextView that applies the bold font named by a string resource when inflated from XML; the
 * code-only constructor keeps the default typeface.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.caldavex.helpers.view.TextViewHelpers;

import tv.simple.R;

public class AntennaBoldTextView extends TextView {

	public AntennaBoldTextView(Context context) {
		super(context);
	}

	public AntennaBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TextViewHelpers.setFont(context.getString(R.string.antenna_bold), this, context);
	}
}
