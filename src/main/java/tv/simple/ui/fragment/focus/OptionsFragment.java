/*
 * An options overlay placed under the title bar, holding view-mode buttons (grid, list, EPG) and a
 * menu of sort options. Calls that arrive before the view exists are queued, buttons in
 * mButtonQueue and hide runnables in mRunnableQueue, and onViewCreated drains both. On creation
 * and on each show the root stays invisible until a layout pass lets it be positioned. Picking a
 * mode tints the chosen button, calls its listener and then runs the overlay click handler.
 */
package tv.simple.ui.fragment.focus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.view.ViewHelpers;

import java.util.ArrayList;

import tv.simple.R;
import tv.simple.ui.view.CustomButton;
import tv.simple.worker.FocusWorker;

public class OptionsFragment extends FocusActivityOverlayFragment {

    /**
     * Null until setSelectedListType is called; while null, none of the three comparisons match
     * and every mode button gets the not-selected colour.
     */
    private LIST_TYPE mSelectedListType;

    public static enum LIST_TYPE {
        LIST, EPG, GRID
    }

    /**
     * Sort buttons added before the view, or the activity, was available; attached in
     * onViewCreated.
     */
    private ArrayList<SortOptionButton> mButtonQueue = new ArrayList<>();

    /**
     * Once set it is never reset, so the EPG button and divider are made visible again on every
     * creation and show.
     */
    private boolean mShowEPGButton = false;

    private ArrayList<Runnable> mRunnableQueue = new ArrayList<>();

    private IListener<Void> mOnGridOptionSelectedListener;

    private IListener<Void> mOnListOptionSelectedListener;

    private IListener<Void> mOnEPGOptionsSelectedListener;

    private IListener<Void> mOnActionModeOptionSelectedListener;

    public OptionsFragment() {
        super(null);
    }

    public void removeViewTypeOptions() {
        // Runs at once if the view exists; otherwise it is deferred until onViewCreated.
        if (mRootView != null) {
            new HideViewOptionsRunnable().run();
        } else {
            mRunnableQueue.add(new HideViewOptionsRunnable());
        }
    }

    private class HideViewOptionsRunnable implements Runnable {
        @Override
        public void run() {
            ViewGroup group = (ViewGroup)mRootView.findViewById(R.id.view_buttons);
            if (group != null) {
                // Each child is hidden and the container height set to the dips_0 dimension, so
                // the button row leaves no blank space.
                for (int i = group.getChildCount() -1; i>= 0; i--) {
                    group.getChildAt(i).setVisibility(View.GONE);
                }

                ViewGroup.LayoutParams params = group.getLayoutParams();
                if (params != null) {
                    params.height = Helpers.getPixelsfromDimenstionValue(R.dimen.dips_0);
                    group.setLayoutParams(params);
                }
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_options, container, false);
        mRootView = rootView;
        // The overlay is created and the root hidden until the layout pass below has positioned
        // it.
        createScreenOverlayView();
        mRootView.setVisibility(View.INVISIBLE);

        setOverlayWidth();
        updateEPGButtonVisibility();

        // positionFragment needs the title bar laid out, so it runs after a layout change, and the
        // root becomes visible only once it is placed.
        ViewHelpers.runRunnableOnLayoutChange(mRootView, new Runnable() {
            @Override
            public void run() {
                OptionsFragment.this.positionFragment(R.id.title_bar);
                mRootView.setVisibility(View.VISIBLE);
            }
        });

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void showEPGButton() {
        mShowEPGButton = true;
        updateEPGButtonVisibility();
    }

    private void updateEPGButtonVisibility() {
        // Only ever makes the EPG button visible and never hides it; it needs both the view and an
        // earlier showEPGButton call.
        if (mRootView != null && mShowEPGButton) {
            View epgButton = mRootView.findViewById(R.id.mode_epg_list);
            if (epgButton != null) {
                epgButton.setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.mode_epg_divider).setVisibility(View.VISIBLE);
            }
        }
    }

    public void setSelectedListType(LIST_TYPE listType) {
        mSelectedListType = listType;
        setSelectedGridTypeButton();
    }

    private void setSelectedGridTypeButton()  {
        // Before the view exists the selected type is only stored; onViewCreated applies the tint
        // later.
        if (mViewCache == null) {
            return;
        }
        CustomButton gridButton = (CustomButton)mViewCache.getView(R.id.mode_button_grid);
        CustomButton listButton = (CustomButton) mViewCache.getView(R.id.mode_button_list);
        CustomButton epgButton = (CustomButton) mViewCache.getView(R.id.mode_epg_list);
        if (gridButton == null || listButton == null || epgButton == null) {
            return;
        }
            int gridColor = Helpers.getColor(mSelectedListType == LIST_TYPE.GRID ? R.color.options_overlay_selected : R.color.options_overlay_not_selected);
            gridButton.setDrawableTint(gridColor);
            gridButton.setTextColor(gridColor);

            int listColor = Helpers.getColor(mSelectedListType == LIST_TYPE.LIST ? R.color.options_overlay_selected : R.color.options_overlay_not_selected);
            listButton.setDrawableTint(listColor);
            listButton.setTextColor(listColor);

            int epgColor = Helpers.getColor(mSelectedListType == LIST_TYPE.EPG ? R.color.options_overlay_selected : R.color.options_overlay_not_selected);
            epgButton.setDrawableTint(epgColor);
            epgButton.setTextColor(epgColor);
    }

    /**
     * Each button acts only if its listener is set; without one a click changes neither the tint
     * nor the overlay.
     */
    private void setupClickListeners() {
        mViewCache.getView(R.id.mode_button_grid).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mOnGridOptionSelectedListener != null) {
                    setSelectedListType(LIST_TYPE.GRID);
                    mOnGridOptionSelectedListener.onComplete(null);
                    onOverlayClicked(null);
                }
            }
        });

        mViewCache.getView(R.id.mode_button_list).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mOnListOptionSelectedListener != null) {
                    setSelectedListType(LIST_TYPE.LIST);
                    mOnListOptionSelectedListener.onComplete(null);
                    onOverlayClicked(null);
                }
            }
        });

        mViewCache.getView(R.id.mode_epg_list).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mOnEPGOptionsSelectedListener != null) {
                    setSelectedListType(LIST_TYPE.EPG);
                    mOnEPGOptionsSelectedListener.onComplete(null);
                    onOverlayClicked(null);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Queued buttons are re-added with a null listener, so any click listener set earlier is
        // kept; each queue is cleared after its loop has finished rather than during it.
        for(SortOptionButton button : mButtonQueue) {
            addMenuOption(button, null);
        }
        mButtonQueue.clear();

        for (Runnable runnable : mRunnableQueue) {
            runnable.run();
        }
        mRunnableQueue.clear();


        // Width, EPG visibility, position, click handlers and tint are all reapplied once the
        // queued work has run.
        setOverlayWidth();
        updateEPGButtonVisibility();
        positionFragment(R.id.title_bar);
        setupClickListeners();
        setSelectedGridTypeButton();

        super.onViewCreated(view, savedInstanceState);
    }

    private void setOverlayWidth() {
        ViewGroup.LayoutParams initialParams = mRootView.getLayoutParams();
        if (initialParams != null) {
            // The overlay width is twice the thumbnail size; nothing changes if the root has no
            // layout params yet.
            initialParams.width = FocusWorker.getThumbnailSize() * 2;
            mRootView.setLayoutParams(initialParams);
        }
    }

    @Override
    public FocusActivityOverlayFragment show() {
        // When the view exists, the root is hidden again, resized and repositioned after the next
        // layout, as in onCreateView.
        super.show();
        if (mRootView != null) {
            mRootView.setVisibility(View.INVISIBLE);
            setOverlayWidth();
            updateEPGButtonVisibility();

            ViewHelpers.runRunnableOnLayoutChange(mRootView, new Runnable() {
                @Override
                public void run() {
                    OptionsFragment.this.positionFragment(R.id.title_bar);
                    mRootView.setVisibility(View.VISIBLE);
                }
            });
        }
        return this;
    }

    @Override
    public FocusActivityOverlayFragment positionFragment(int relativeViewId) {
        // Anchors the overlay to the given view with all four offsets zero.
        return super.positionFragment(relativeViewId, R.id.options_fragment, 0, 0, 0, 0);
    }

    public void addMenuOption(final SortOptionButton optionButton, final IListener<Void> onOptionSelectedListener) {

        // A button whose tag, its title, matches a view already in the tree is replaced by that
        // view, so adding the same title twice gives one row and only its click listener changes.
        SortOptionButton finalButton = deDuplicateButton(optionButton);

        if (onOptionSelectedListener != null) {
            finalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The option callback runs first, then the activity's back press.
                    onOptionSelectedListener.onComplete(null);
                    OptionsFragment.this.getActivity().onBackPressed();
                }
            });
        }
        // Queued buttons are attached once the view exists, even without an activity
        if (mRootView != null && (getActivity() != null || mButtonQueue.contains(finalButton))) {
            // Checked because a view that already has a parent cannot be added again; addView
            // throws IllegalStateException.
            if (finalButton.getParent() == null) {
                ((LinearLayout)mRootView.findViewById(R.id.menu_options)).addView(finalButton);
            }
        } else {
            mButtonQueue.add(finalButton);
        }
    }

    private SortOptionButton deDuplicateButton(SortOptionButton button) {
        SortOptionButton finalButton = button;
        if (mRootView != null) {
            // findViewWithTag compares tags with equals and searches the root and all its
            // descendants.
            View duplicateTagView = mRootView.findViewWithTag(button.getTag());
            if (duplicateTagView != null) {
                finalButton = (SortOptionButton)duplicateTagView;
            }
        }
        return finalButton;
    }

    /**
     * A full-width sort option row, gray, with its icon on the left; the title doubles as the tag
     * that deDuplicateButton matches on.
     */
    public static class SortOptionButton extends CustomButton {

        public SortOptionButton(Context context, String title, Drawable mIcon) {
            super(context, null, R.style.OptionsOverlaySortButton);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            Resources res = getResources();

            if (res != null) {
                setBackgroundColor(getResources().getColor(R.color.gray_55));
                setTextColor(getResources().getColorStateList(R.color.gray_e1));
                setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.dips_30));
                int padding = res.getDimensionPixelSize(R.dimen.dips_40);
                setPadding(padding, padding, padding, padding);
            }

            setGravity(Gravity.LEFT | Gravity.CENTER);
            setText(title);

            // setCompoundDrawables draws the icon with whatever bounds it already has, not its
            // intrinsic size.
            setCompoundDrawables(mIcon, null, null, null);

            setTag(title);
        }

        @Override
        protected void init(Context context, AttributeSet attrs, int defStyle) {
            // Sets the light font and a 40 dip square icon size, then applies both.
            mFont = Helpers.getStringValue(R.string.antenna_light);
            mIconWidth = Helpers.getPixelsfromDimenstionValue(R.dimen.dips_40);
            mIconHeight = Helpers.getPixelsfromDimenstionValue(R.dimen.dips_40);

            updateFont();
            updateIconSize();
        }
    }

    public void setOnGridOptionSelectedListener(IListener<Void> listener) {
        // The grid button does nothing on click until this listener is set.
        mOnGridOptionSelectedListener = listener;
    }

    public void setOnListOptionSelectedListener(IListener<Void> listener) {
        mOnListOptionSelectedListener = listener;
    }

    public void setOnEPGOptionSelectedListener(IListener<Void> listener) {
        mOnEPGOptionsSelectedListener = listener;
    }
}
