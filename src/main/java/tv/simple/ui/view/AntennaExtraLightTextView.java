/*
 * A TextView that sets the extra-light font from a string resource only in its XML constructor;
 * the package-private one-argument constructor sets no font.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.caldavex.helpers.view.TextViewHelpers;

import tv.simple.R;

public class AntennaExtraLightTextView extends TextView {

	AntennaExtraLightTextView(Context context) {
		super(context);
	}
	
	public AntennaExtraLightTextView(Context context, AttributeSet attr) {
		super(context, attr);
		TextViewHelpers.setFont(context.getString(R.string.antenna_extralight), this, context);
	}
	
}
