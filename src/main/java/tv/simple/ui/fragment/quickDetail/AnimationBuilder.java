/*
 * Builds the slide and fade animations for the quick-detail panel. Each slide travels one panel
 * height for the current orientation. Slides last 250 ms by default and fades last 500 ms, and
 * every animation keeps its end state when it finishes.
 */
package tv.simple.ui.fragment.quickDetail;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.caldavex.helpers.screensize.ScreenSizeHelpers;
import com.caldavex.helpers.utility.Helpers;

import tv.simple.R;

public class AnimationBuilder {
	public static final int SLIDE_ANIMATION_DURATION = 250;

	private static int sHeight = 0;
	private int mOffset = 0;
	private final Context mContext;

	public AnimationBuilder(Context context) {
		mContext = context;
	}

	/**
	 * Reads the orientation on every call, so after a rotation, animations built later use the
	 * other dimension, such as the portrait height in portrait.
	 */
	public static int getHeight() {
        final boolean isPortrait = ScreenSizeHelpers.getOrientation() == ScreenSizeHelpers.ORIENTATION.PORTRAIT;

        return Helpers.getPixelsfromDimenstionValue(isPortrait ? R.dimen.epg_quick_detail_height_portrait : R.dimen.epg_quick_detail_height);
	}

	public Animation getSlideUpAnimation(boolean slideOut) {
		TranslateAnimation slide;
		// Sliding out moves from place up by one panel height. Sliding in starts one height below
		// and returns to place.
		if (slideOut) {
			slide = new TranslateAnimation( 0.0f, 0.0f, 0, -(getHeight()));
		} else {
			slide = new TranslateAnimation( 0.0f, 0.0f, + (getHeight()),0);
		}

		slide.setDuration(SLIDE_ANIMATION_DURATION);
		slide.setFillAfter(true);

		return slide;
	}

	public Animation getSlideDownAnimation(boolean slideIn) {
		return getSlideDownAnimation(slideIn, SLIDE_ANIMATION_DURATION);
	}

	public Animation getSlideDownAnimation(boolean slideIn, int durration) {
		TranslateAnimation slide;
		// With slideIn true, the panel moves from place down by one height; with false, it starts
		// one height above and settles in place.
		if (slideIn) {
			slide = new TranslateAnimation( 0.0f, 0.0f, 0, (getHeight()));
		} else {
			slide = new TranslateAnimation( 0.0f, 0.0f, -(getHeight()),0);
		}

		slide.setDuration(durration);
		slide.setFillAfter(true);

		return slide;
	}

	public Animation getFadeOutAnimation() {
		// Dims to 40% opacity rather than hiding, and getFadeInAnimation restores full opacity
		// from that level.
		AlphaAnimation fade = new AlphaAnimation(1f,.4f);
		fade.setDuration(500);
		fade.setFillAfter(true);
		return fade;
	}

	public Animation getFadeInAnimation() {
		AlphaAnimation fade = new AlphaAnimation(.4f,1f);
		fade.setDuration(500);
		fade.setFillAfter(true);
		return fade;
	}

	public AnimationSet getAnimationSet() {
		// The true flag makes the set share this decelerating interpolator with every animation
		// added to it.
		AnimationSet set = new AnimationSet(true);
		set.setInterpolator(new DecelerateInterpolator());
		set.setFillAfter(true);
		return set;
	}
}
