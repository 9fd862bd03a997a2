/*
 * An EditText that applies the light font named by a string resource when inflated from XML; built
 * from code alone, it keeps the default typeface.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.caldavex.helpers.view.TextViewHelpers;

import tv.simple.R;

public class AntennaEditTextView extends EditText {

	public AntennaEditTextView(Context context) {
		super(context);
	}

	public AntennaEditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TextViewHelpers.setFont(context.getString(R.string.antenna_light), this, context);
	}

}
