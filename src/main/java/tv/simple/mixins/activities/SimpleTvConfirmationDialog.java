/*
 * Base confirmation dialog for the app: yes/no labels come from resources, a dark Holo theme
 * applies on API 11 and above, and a static field records the most recently created dialog so
 * isShowing needs no instance.
 */
package tv.simple.mixins.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

import com.caldavex.helpers.activity.ConfirmationDialog;
import com.caldavex.helpers.utility.Helpers;

import tv.simple.R;

public class SimpleTvConfirmationDialog extends ConfirmationDialog {
    /**
     * Each createDialog call overwrites this, so isShowing reflects only the latest dialog.
     */
    private static AlertDialog sAlertDialog;

    public SimpleTvConfirmationDialog(Context context) {
        super(context);
    }

    /**
     * TargetApi(11) covers THEME_HOLO_DARK, which is only reached when the SDK check passes.
     */
    @TargetApi(11)
    @Override protected AlertDialog createDialog(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            sAlertDialog = new AlertDialog.Builder(context).create();

        } else {
            sAlertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK).create();

        }

        return sAlertDialog;
    }

    public static boolean isShowing() {
        return sAlertDialog != null && sAlertDialog.isShowing();
    }

    @Override protected String defaultNo() {
        return Helpers.getStringValue(R.string.no);
    }

    @Override protected String defaultYes() {
        return Helpers.getStringValue(R.string.yes);
    }
}
