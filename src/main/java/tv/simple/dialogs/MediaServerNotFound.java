/*
 * A confirmation dialog that shows the no-stream-found message, labels the positive button close,
 * and returns null for the negative label instead of the base class's no.
 */
package tv.simple.dialogs;

import android.content.Context;

import com.caldavex.helpers.utility.Helpers;

import tv.simple.R;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;

public class MediaServerNotFound extends SimpleTvConfirmationDialog {
    public MediaServerNotFound(Context context) {
        super(context);
    }

    @Override protected String defaultNo() {
        return null;
    }

    @Override protected String defaultYes() {
        return Helpers.getStringValue(R.string.close);
    }

    @Override protected String defaultMessage() {
        return Helpers.getStringValue(R.string.no_stream_found_message);
    }
}
