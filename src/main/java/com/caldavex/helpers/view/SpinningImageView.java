/*
 * An ImageView that starts a rotation animation from the library's resources when any of its three
 * constructors finishes, so it spins as soon as it is created.
 */
package com.caldavex.helpers.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.caldavex.helpers.R;
import com.caldavex.helpers.utility.Helpers;

public class SpinningImageView extends ImageView {

	public SpinningImageView(Context context) {
		super(context);
		startSpinning();
	}
	
	public SpinningImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		startSpinning();
	}

	public SpinningImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		startSpinning();
	}

	public void startSpinning() {
		// The animation is loaded with the context from Helpers.getContext() rather than this
		// view's own context. If loading yields null, startAnimation is skipped.
		Animation rotate = AnimationUtils.loadAnimation(Helpers.getContext(), R.anim.rotation); 
		if (rotate != null)
			startAnimation(rotate);
	}
}
