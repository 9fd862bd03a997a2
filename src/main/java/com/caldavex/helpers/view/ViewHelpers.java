/*
 * Static helpers over Views: one-shot callbacks after the next global layout, background and
 * drawable setting across API levels, and typed layout-params access by id. It also colors
 * drawables, shows and hides views, and casts tags and views without checks. The typed getters use
 * unchecked generic casts, so a wrong type only fails where the caller assigns the result.
 * Resources, colors, drawables and the context all come from Helpers.
 */
package com.caldavex.helpers.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.caldavex.helpers.utility.Helpers;

public class ViewHelpers {
	/**
	 * Log tag that TextViewHelpers also uses for its ellipsis logging.
	 */
	final public static String TAG = "VIEW_HELPERS";
	
	public static void runRunnableOnLayoutChange(int viewId, View parentView, Runnable runnable) {
		// The id must resolve under parentView; a null view makes the call below throw.
		runRunnableOnLayoutChange(parentView.findViewById(viewId), runnable);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void runRunnableOnLayoutChange(final View view, final Runnable runnable) {
		final ViewTreeObserver observer = view.getViewTreeObserver();
		if (observer !=null) {
			// The listener is one-shot. On the first global layout it removes itself, then posts
			// the runnable to the view's queue, so the runnable runs after the current layout pass
			// completes.
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {	
					// The observer is fetched again here because the one captured at registration
					// may no longer be alive by the time layout happens.
					ViewTreeObserver observer = view.getViewTreeObserver();
					if (observer != null) {
						// removeOnGlobalLayoutListener only exists from API 16; older devices use
						// the deprecated name.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							observer.removeOnGlobalLayoutListener(this);
						else
							observer.removeGlobalOnLayoutListener(this);
					}
					
					view.post(runnable);
				}
				
			});
		}
	}
	
	public static void setDrawable(View view, int drawableId) {
		setDrawable(view, Helpers.getDrawable(drawableId));
	}
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void setDrawable(View view, Drawable drawable) {
		// setBackground was added in API 16, so older devices use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackground(drawable);
		}
	}
	
	public static void setDrawable(int drawableId, int viewId, View parentView) {
		setDrawable(parentView.findViewById(viewId), drawableId);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void setBackground(View view, int drawableId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			view.setBackground(Helpers.getDrawable(drawableId));
		else
			view.setBackgroundDrawable(Helpers.getDrawable(drawableId));
	}
	
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void setBackground(View view, Bitmap backgroundImage) {
		// Passing resources lets BitmapDrawable scale the bitmap for the screen density.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			view.setBackground(new BitmapDrawable(Helpers.getResources(), backgroundImage));
		else
			view.setBackgroundDrawable(new BitmapDrawable(Helpers.getResources(), backgroundImage));
	}
	
	/**
	 * Get a LayoutParams that can be used to set the layout paramaters
	 * of the given view. This is useful if you want to set the layout
	 * of a view dynamically.
	 * @param viewId
	 * @param parentView
	 * @return
	 */
	public static RelativeLayout.LayoutParams getRelativeLayoutParam(int viewId, View parentView) {
		// The view must sit in a RelativeLayout, or the cast throws ClassCastException.
		return (RelativeLayout.LayoutParams) parentView.findViewById(viewId).getLayoutParams();
	}
	/**
	 * Get a LayoutParams that can be used to set the layout paramaters
	 * of the given view. This is useful if you want to set the layout
	 * of a view dynamically.
	 * @param viewId
	 * @param parentView
	 * @return
	 */
	public static FrameLayout.LayoutParams getFrameLayoutParam(int viewId, View parentView) {
		return (FrameLayout.LayoutParams) parentView.findViewById(viewId).getLayoutParams();
	}
	/**
	 * Sets the layout paramaters of a view. This is used in conjunction with 
	 * {@link com.caldavex.helpers.view.ViewHelpers#getRelativeLayoutParam getRelativeLayoutParam}
	 * @param params
	 * @param viewId
	 * @param parentView
	 */
	public static void setRelativeLayoutParams(RelativeLayout.LayoutParams params, int viewId, View parentView) {
		parentView.findViewById(viewId).setLayoutParams(params);
	}
	
	/**
	 * Sets the layout paramaters of a view. This is used in conjunction with 
	 * {@link com.caldavex.helpers.view.ViewHelpers#getFrameLayoutParam getFrameLayoutParam}
	 * @param params
	 * @param viewId
	 * @param parentView
	 */
	public static void setFrameLayoutParams(FrameLayout.LayoutParams params, int viewId, View parentView) {
		parentView.findViewById(viewId).setLayoutParams(params);
	}

	@SuppressWarnings("deprecation")
	public static Drawable getDrawable(int drawableId) {
		return Helpers.getResources().getDrawable(drawableId);
	}

	public static Drawable colorDrawable(Drawable drawable, int colorInt) {
		// mutate keeps the color filter from spreading to other drawables that share the same
		// loaded resource state.
		Drawable mutableDrawable = drawable.mutate();
		// colorInt goes through Helpers.getColor rather than being used directly. MULTIPLY makes
		// white pixels take the color and leaves black ones black.
		mutableDrawable.setColorFilter(Helpers.getColor(colorInt), PorterDuff.Mode.MULTIPLY);
		return mutableDrawable;
	}
	
	public static void hideView(int id, View parentView) {
		hideView(parentView.findViewById(id));
	}
	
	/**
	 * A null view is ignored, so an id that is not found does nothing. GONE also removes the view
	 * from layout.
	 */
	public static void hideView(View view) {
		if (view != null)
			view.setVisibility(View.GONE);
	}
	
	public static void hideView(int id, Activity activity) {
		hideView(activity.findViewById(id));
	}
	
	public static void showView(int id, View parentView) {
		showView(parentView.findViewById(id));
	}
	
	public static void showView(View view) {
		if (view != null)
			view.setVisibility(View.VISIBLE);
	}
	
	public static void showView(int id, Activity activity) {
		showView(activity.findViewById(id));
	}
	
	public static RelativeLayout.LayoutParams getSquareRelativeLayoutParams(View view) {
		// Returns the view's current params unchanged, the same as getRelativeLayoutParams.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		return lp;
	}
	
	public static RelativeLayout.LayoutParams getRelativeLayoutParams(View view) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		return lp;
	}

	public static LinearLayout.LayoutParams getLinearLayoutParams(View view) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		return lp;
	}
	
	public static void setLinearLayoutParams(LinearLayout.LayoutParams params, View view) {
		view.setLayoutParams(params);
	}
	
	public static LayoutInflater getLayoutInflater() {
		return (LayoutInflater) Helpers.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@SuppressWarnings("unchecked")
	public static <TagType> TagType getTag(View view) {
		// A null view yields null instead of throwing. A tag of the wrong type only fails where
		// the caller assigns it.
		if (view ==  null)
			return null;
		
		Object tag = view.getTag();
		Object returnTag = null;
		if (tag != null)
			returnTag = tag;
		
		return (TagType) returnTag;
	}
	

	
	@SuppressWarnings("unchecked")
	public static <TagType> TagType getTag(View view, int tagKey) {
		Object tag = view.getTag(tagKey);
		if (tag == null)
			return null;
		else
			return (TagType) tag;
	}
	
	@SuppressWarnings("unchecked")
	public static <ViewType extends View>ViewType getView(View view) {
		// The cast is erased at runtime, so a mismatch surfaces at the caller's assignment, not
		// here.
		return (ViewType) view;
	}
	
	public static <ViewType extends View> ViewType getView(int viewId, View parentView) {
		return getView(parentView.findViewById(viewId));
	}
	
	public static <ViewType extends View> ViewType getView(int viewId, Activity activity) {
		return getView(activity.findViewById(viewId));
	}
}
