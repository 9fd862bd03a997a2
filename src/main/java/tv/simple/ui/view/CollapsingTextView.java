/*
 * A TextView that switches between a collapsed and an expanded maximum line count, and tapping it
 * toggles between the two. Both counts and the starting state can come from XML attributes, and
 * the fields hold the current state. Every state change ends in syncState, which applies the
 * matching setMaxLines limit.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import tv.simple.R;

public class CollapsingTextView extends TextView {

	public static final int DEFAULT_COLLAPSED_LINE_COUNT = 1;
	public static final int DEFAULT_EXPANDED_LINE_COUNT = 99;
	public static final boolean DEFAULT_COLLAPSED = true;

	private int mCollapsedLineCount = DEFAULT_COLLAPSED_LINE_COUNT;
	private int mExpandedLineCount = DEFAULT_EXPANDED_LINE_COUNT;

	private boolean mIsCollapsed = DEFAULT_COLLAPSED;

	public CollapsingTextView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public CollapsingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public CollapsingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		if (attrs != null) {
			TypedArray typedArray =
					context.obtainStyledAttributes(attrs, R.styleable.CollapsingTextView, defStyle, 0);
			if (typedArray != null) {
				// Attributes are read by index in styleable order: collapsed count, expanded
				// count, then the collapsed flag. The fallbacks repeat the DEFAULT_ constants.
				mCollapsedLineCount = typedArray.getInteger(0, 1);
				mExpandedLineCount = typedArray.getInteger(1, 99);
				mIsCollapsed = typedArray.getBoolean(2, true);
			}
		}

		// Setting a click listener makes the view clickable, so any tap swaps the line limit.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleState();
			}
		});

		syncState();
	}

	public void syncState() {
		if (mIsCollapsed) {
			setMaxLines(mCollapsedLineCount);
		} else {
			setMaxLines(mExpandedLineCount);
		}
	}

	public void toggleState() {
		if (mIsCollapsed) {
			expand();
		} else {
			collapse();
		}

		// expand and collapse already call syncState, so this call reapplies the same limit.
		syncState();
	}

	public void collapse() {
		mIsCollapsed = true;

		syncState();
	}

	public void expand() {
		mIsCollapsed = false;

		syncState();
	}
}
