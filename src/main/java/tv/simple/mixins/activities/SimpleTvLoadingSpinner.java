/*
 * Supplies the spinner layout, the view ids for its title and message, and the loading string used
 * as the default title, which LoadingSpinner uses to build and show the spinner.
 */
package tv.simple.mixins.activities;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.activity.LoadingSpinner;

import tv.simple.R;

public class SimpleTvLoadingSpinner extends LoadingSpinner {
    public SimpleTvLoadingSpinner(Base base) {
        super(base);
    }

    @Override public int getDefaultTitleStringId() {
        return R.string.loading;
    }

    @Override public int getMessageViewId() {
        return R.id.spinner_message;
    }

    @Override public int getTitleViewId() {
        return R.id.spinner_title;
    }

    @Override public int getLayoutId() {
        return R.layout.layout_spinner;
    }
}
