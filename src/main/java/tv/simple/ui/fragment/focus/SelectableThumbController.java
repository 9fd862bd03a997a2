/*
 * Tracks which thumbnails are selected and decides what a tap on a thumbnail does. Outside
 * selection mode, a tap goes through a throttled listener and opens the thumbnail's detail screen.
 * In selection mode, a tap toggles the thumbnail's checkbox and adds or removes its ID in the
 * selected list. Leaving selection mode clears that list, and adapters read it through
 * getSelectedThumbnailIds to draw each row's selected state.
 */
package tv.simple.ui.fragment.focus;

import android.view.View;
import android.widget.CheckBox;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.listener.ThrottledClickListener;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.view.ViewHelpers;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.FailCallback;

import tv.simple.R;
import tv.simple.mixins.activities.ApiCall;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;
import tv.simple.mixins.activities.starters.DetailActivityStarter;
import tv.simple.model.Thumbnail;
import tv.simple.utilities.FocusUtility;

public class SelectableThumbController implements View.OnClickListener {
    private static final String TAG = "SELECTABLE-THUMB-CONTROLLER";
    private boolean mInSelectionMode = false;
    private final Base mBase;

    private ArrayList<String> mSelectedThumbnailIds = new ArrayList<String>();

    /**
     * The thumbnail is read from the tapped view's tag, so views given to this listener must carry
     * a Thumbnail tag.
     */
    private ThrottledClickListener mThrottledClickListener = new ThrottledClickListener(2000l) {
        @Override
        public void onClickRegistered(View view) {
            Thumbnail currentThumb = (Thumbnail)ViewHelpers.getTag(view);
            Log.d(TAG, "onItemClick");
            if (!mInSelectionMode) {
                DetailActivityStarter dams = new DetailActivityStarter(mBase, currentThumb);
                // Pass the launching activity's class name so the detail screen knows where it came from
                dams.putExtra("LAUNCHING_ACTIVITY", mBase.getClass().getName());
                // The start flag is the negation of FocusUtility.loadingTitles(). If starting
                // fails, the error message is shown in an alert with an okay button.
                dams.startActivity(!new FocusUtility(mBase).loadingTitles()).fail(new FailCallback<ApiCall.Error>() {
                @Override
                public void onFail(ApiCall.Error result) {
                    if (mBase != null) {
                        new SimpleTvConfirmationDialog(mBase).showAlert(result.getMessage(), Helpers.getStringValue(R.string.okay));
                    }
                    }
                });
            } else if (mInSelectionMode) {
            // Directly search for the select box
                CheckBox checkbox = (CheckBox)ViewHelpers.getView(R.id.select_box, view);

                // A missing or disabled checkbox is ignored, so the tap changes nothing.
                if (checkbox != null && checkbox.isEnabled()) {
                    onCheckboxClicked(checkbox);
                }
            }
        }
    };

    /////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////

    public SelectableThumbController(Base activity) {
        mBase = activity;
    }

    /////////////////////////////////////////
    // OnClick Handler
    /////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // Selection-mode taps call onClickRegistered directly, skipping the throttle, so every
        // toggle takes effect. Other taps pass through the throttled onClick.
        if (getIsInSelectionMode()) {
            mThrottledClickListener.onClickRegistered(v);
        } else {
            mThrottledClickListener.onClick(v);
        }
    }

    /////////////////////////////////////////
    // Public Methods
    /////////////////////////////////////////

    private void setSelectBoxChecked(CheckBox checkbox, boolean checked) {
        checkbox.setChecked(checked);
    }

    public void onCheckboxClicked(CheckBox checkBox) {
        // Toggles by the thumbnail in the checkbox's tag. A selected ID is removed and the box
        // unchecked; otherwise the ID is added and the box checked. A checkbox without a Thumbnail
        // tag does nothing.
        Thumbnail currentThumb = (Thumbnail)ViewHelpers.getTag(checkBox);
        if (currentThumb != null) {
            if (contains(currentThumb)) {
                remove(currentThumb);
                setSelectBoxChecked(checkBox, false);
            } else {
                add(currentThumb);
                setSelectBoxChecked(checkBox, true);
            }
        }
    }

    public void setIsInSelectionMode(boolean inSelectionMode) {
        mInSelectionMode = inSelectionMode;
        // Turning the mode off drops every selection, so the next selection session starts empty.
        if (!inSelectionMode && getSelectedThumbnailIds() != null) {
            mSelectedThumbnailIds.clear();
        }
    }

    public boolean getIsInSelectionMode() {
        return mInSelectionMode;
    }

    /**
     * Returns the live list, not a copy, so any change a caller makes alters the controller's
     * selection.
     */
    public ArrayList<String> getSelectedThumbnailIds() {
        return mSelectedThumbnailIds;
    }

    public void setSelectedThumbnailIds(List<String> selectedThumbnailIds) {
        // Replaces the selection in place, so the list object handed out earlier stays current.
        // The argument must not be null, and any duplicates in it are kept.
        mSelectedThumbnailIds.clear();
        mSelectedThumbnailIds.addAll(selectedThumbnailIds);
    }

    public boolean contains(Thumbnail thumb) {
        // IDs are matched with equals through ArrayList.contains, which scans the whole selection.
        return mSelectedThumbnailIds.contains(thumb.ID);
    }

    public void remove(Thumbnail thumb) {
        mSelectedThumbnailIds.remove(thumb.ID);
    }

    public void add(Thumbnail thumb) {
        // This check keeps each ID at most once, so remove, which drops only the first match,
        // fully deselects the thumbnail.
        if (!mSelectedThumbnailIds.contains(thumb.ID)) {
            mSelectedThumbnailIds.add(thumb.ID);
        }
    }

    public void clear() {
        mSelectedThumbnailIds.clear();
    }
}
