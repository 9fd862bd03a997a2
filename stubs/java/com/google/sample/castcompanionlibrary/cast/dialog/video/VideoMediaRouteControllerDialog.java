// Stand-in for the Cast Companion Library's VideoMediaRouteControllerDialog: names the connected device and offers to disconnect.
package com.google.sample.castcompanionlibrary.cast.dialog.video;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;

public class VideoMediaRouteControllerDialog extends AlertDialog {
	public VideoMediaRouteControllerDialog(Context context) {
		super(context);
		try {
			final VideoCastManager castManager = VideoCastManager.getInstance();
			// Title and Disconnect only; the library's dialog also shows the media with playback
			// controls.
			setTitle(castManager.getDeviceName());
			setButton(BUTTON_NEGATIVE, "Disconnect", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					castManager.disconnect();
				}
			});
		} catch (CastException e) {
			e.printStackTrace();
		}
	}
}
