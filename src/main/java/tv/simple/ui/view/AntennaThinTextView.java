/*
 * A TextView that sets the thin font from a string resource only in its XML constructor; the
 * package-private one-argument constructor sets no font.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.caldavex.helpers.view.TextViewHelpers;

import tv.simple.R;

public class AntennaThinTextView extends TextView {

	AntennaThinTextView(Context context) {
		super(context);
	}
	
	public AntennaThinTextView(Context context, AttributeSet attr) {
		super(context, attr);
		TextViewHelpers.setFont(context.getString(R.string.antenna_thin), this, context);
	}
	
}
