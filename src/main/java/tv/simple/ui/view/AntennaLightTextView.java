/*
 * A TextView that sets the light font from a string resource only in its XML constructor; the
 * package-private one-argument constructor sets no font.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.caldavex.helpers.view.TextViewHelpers;

import tv.simple.R;

public class AntennaLightTextView extends TextView {

	AntennaLightTextView(Context context) {
		super(context);
	}
	
	public AntennaLightTextView(Context context, AttributeSet attr) {
		super(context, attr);
		TextViewHelpers.setFont(context.getString(R.string.antenna_light), this, context);
	}
	
}
