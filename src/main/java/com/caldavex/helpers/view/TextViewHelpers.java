/*
 * Static shortcuts for TextViews: lookup by id, reading and setting text, color and typeface, and
 * checking whether the last line is ellipsized. Other helpers run a callback after a max-lines
 * change, turn text into a link, strip link underlines, or color one HTML fragment. Lookups by id
 * go through ViewHelpers.getView, and layout callbacks through
 * ViewHelpers.runRunnableOnLayoutChange. Fonts come from FontCache.
 */
package com.caldavex.helpers.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.caldavex.helpers.cache.FontCache;
import com.caldavex.helpers.utility.Log;

import java.util.List;

public class TextViewHelpers {
	public static void setText(String text, int textViewId, View parentView) {
			// The cast and setText both need the id to resolve to a TextView under parentView, or
			// they throw.
			TextView textView = (TextView) ViewHelpers.getView(textViewId, parentView);
			textView.setText(text);
	}

	public static void setText(String text, int textViewId, Activity activity) {
		TextView textView = (TextView) ViewHelpers.getView(textViewId, activity);
		textView.setText(text);
}

	public static String getText(int textViewId, Activity activity) {
		TextView textView = (TextView) ViewHelpers.getView(textViewId, activity);
		return getText(textView);
	}
	
	public static String getText(int textViewId, View view) {
		TextView textView = (TextView) ViewHelpers.getView(textViewId, view);
		return getText(textView);
	}
	
	public static String getText(TextView textView) {
		return textView.getText().toString();
	}
	
	public static void setTextColor(int textViewInt, View parentView, int color) {
		setTextColor(getTextView(textViewInt, parentView), color);
	}
	
	public static TextView getTextView(int textViewInt, View parentView) {
		return (TextView) ViewHelpers.getView(textViewInt, parentView);
	}
	
	public static void setTextColor(TextView textView, int color) {
		textView.setTextColor(color);
	}

	/*
	 * Detect whether TextView is truncated.
	 * @return  true if text is ellipsized, false if not
	 */




	public static boolean isEllipsized(int textViewId, Activity activity) {
		return isEllipsized((TextView) activity.findViewById(textViewId));
	}

	public static boolean isEllipsized(int textViewId, View view) {
		return isEllipsized((TextView) view.findViewById(textViewId));
	}	
	
	/**
	 * Only the last laid-out line is checked. Text cut off by maxLines shows an ellipsis count
	 * there, so any count above zero means truncated.
	 */
	public static boolean isEllipsized(TextView textview){
		boolean ellipsized = false;
	    Layout l = textview.getLayout();
	    Log.d(ViewHelpers.TAG, "got layout");
	    // getLayout is null until the view has been laid out, so before that the result is always
	    // false.
	    if (l != null){
	        int lines = l.getLineCount();
	        Log.d(ViewHelpers.TAG, "line count is: " + lines);
	        if (lines > 0) {
	        	if (l.getEllipsisCount(lines-1) > 0){
	        		Log.d(ViewHelpers.TAG, "Text is ellipsized");
	        		ellipsized = true;
	        }
	        }
	    }
		return ellipsized;
	}
	
	/**
	 * The listener is registered before setMaxLines so the layout caused by the new limit triggers
	 * it. The runnable is posted after that global layout, which makes it the place to call
	 * isEllipsized.
	 */
	public static void afterSetMaxLines(int maxLines, TextView textView, Runnable runnable) {
		ViewHelpers.runRunnableOnLayoutChange(textView, runnable);
		textView.setMaxLines(maxLines);
	}
	
	public static void afterSetMaxLines(int maxLines, int textViewId, View parentView, Runnable runnable) {
		TextView textView = (TextView) parentView.findViewById(textViewId);
		afterSetMaxLines(maxLines, textView, runnable);
	}

    public static void setFont(Typeface typeFace, TextView view) {
        view.setTypeface(typeFace);
    }

    public static void setFont(String fileName, TextView view, Context context) {
        Typeface typeFace = FontCache.getInstance().loadFont(fileName, context);
        setFont(typeFace, view);
    }

    /*
    runs setFont() on a list of TextView's
     */
    public static void setFont(String fileName, List<TextView> views, Context context) {
        // The typeface is loaded once and shared by every view in the list. An empty list only
        // loads it.
        Typeface typeFace = FontCache.getInstance().loadFont(fileName, context);
        for (TextView view : views) {
            setFont(typeFace, view);
        }
    }



    /**
     * Keeps the link's URL and click behavior and only turns off the underline after the normal
     * drawing state is applied.
     */
    private static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }
        @Override public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    public static void stripUnderlines(TextView textView) {
        // The text must already be Spannable, or this cast throws.
        Spannable s = (Spannable) textView.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span: spans) {
            // Start and end are read before removeSpan, because a detached span no longer reports
            // its bounds.
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    public static Spanned colorify(String pre, String string, String post, int color) {
        // The mask drops the alpha byte, so 0xFF3366CC becomes "#3366CC".
        String hex = String.format("#%06X", (0xFFFFFF & color));
        return Html.fromHtml("<span>"+(pre == null ? "" : pre)+"<font color='"+hex+"'>" + string + "</font>"+(post == null ? "" : post)+"</span");
    }

    public static void linkify(TextView textView, String href, boolean underline) {
        // The current text is concatenated as a plain string, so any spans it had are lost and it
        // becomes the anchor's body.
        textView.setText(Html.fromHtml("<a href=\"" + href + "\">" + textView.getText() + "</a>"));
        // The movement method is set before stripUnderlines. With LinkMovementMethod set, the
        // TextView holds its text as a Spannable, which the cast in stripUnderlines needs.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        if (!underline)
            stripUnderlines(textView);
    }
}
