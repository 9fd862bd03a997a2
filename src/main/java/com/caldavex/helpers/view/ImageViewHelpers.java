package com.caldavex.helpers.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class ImageViewHelpers {
	
	/**
	 * Gets a reference to the ImageView
	 * @param imageViewId
	 * @param parentView
	 * @return
	 */
	public static ImageView getImageView(int imageViewId, View parentView) {
		// Throws ClassCastException if the id resolves to a view that is not an ImageView.
		return (ImageView) ViewHelpers.getView(imageViewId, parentView);
	}
	
	/**
	 * Sets the src/foreground/image of an ImageView to a certain color.
	 * This is probably not to fun if the foreground is not one color
	 * @param imageView
	 * @param colorInt
	 */
	public static void colorImageViewSrc(ImageView imageView, int colorInt) {
		// mutate() tints this view's drawable without affecting other views that share the same
		// resource. When there is no drawable, nothing happens.
		Drawable currentDrawable = imageView.getDrawable();
		if (currentDrawable != null) {
			ViewHelpers.colorDrawable(currentDrawable, colorInt);
		}
			
	}

	/**
	 * Sets the background of an ImageView to one color
	 * @param imageViewId
	 * @param parentView
	 * @param colorInt
	 */
	public static void colorImageViewBackground(int imageViewId, View parentView, int colorInt) {
		colorImageViewBackground(getImageView(imageViewId, parentView), colorInt);
	}
	
	/**
	 * Sets the background of an ImageView to one color
	 * @param imageView
	 * @param colorInt
	 */
	public static void colorImageViewBackground(ImageView imageView, int colorInt) {
		// The tinted background is set back on the view. When there is no background, the view is
		// left unchanged.
		Drawable currentDrawable = imageView.getBackground();
		if (currentDrawable != null) {
			ViewHelpers.setDrawable(
						imageView,
						ViewHelpers.colorDrawable(currentDrawable, colorInt) 
									);
		}
	}
	
}
