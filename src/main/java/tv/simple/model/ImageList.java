package tv.simple.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The sizes of an image, to pick the one that best fits a width
 */
public class ImageList<T extends Image> extends ArrayList<T> {

	public enum RESIZE_MODE {
		/** the image will be scaled down: the smallest one at least as wide, else the widest */
		DOWN_SAMPLE,
		/** the image will be scaled up: the widest one at most as wide, else the smallest */
		UP_SAMPLE
	}

	public ImageList() {
	}

	public ImageList(List<T> images) {
		super(images);
	}

	public T getBestFitImage(View view) {
		// Before layout the view's width is 0, which picks the narrowest image.
		return getBestFitImage(view.getWidth());
	}

	public T getBestFitImage(int width) {
		return getBestFitImage(width, RESIZE_MODE.DOWN_SAMPLE);
	}

	/**
	 * @return the image that best fits the width, null if there is none
	 */
	public T getBestFitImage(int width, RESIZE_MODE mode) {
		// UP_SAMPLE is DOWN_SAMPLE on negated widths
		int sign = mode == RESIZE_MODE.UP_SAMPLE ? -1 : 1;
		T best = null;
		for (T image : this) {
			if (best == null || isBetterFit(sign * image.Width, sign * best.Width, sign * width)) {
				best = image;
			}
		}
		return best;
	}

	private static boolean isBetterFit(int candidate, int best, int wanted) {
		// An image at least as wide as wanted always beats a narrower one.
		if ((candidate >= wanted) != (best >= wanted)) {
			return candidate >= wanted;
		}
		// Among wide enough images the narrowest wins, and among too-narrow ones the widest wins.
		// For example, with widths 100, 300 and 500 and wanted 250, DOWN_SAMPLE picks 300 and
		// UP_SAMPLE picks 100.
		return candidate >= wanted ? candidate < best : candidate > best;
	}
}
