// Stand-in for the Cast Companion Library's VideoMediaRouteDialogFactory; the app uses only what it inherits.
package com.google.sample.castcompanionlibrary.cast.dialog.video;

import android.support.v7.app.MediaRouteDialogFactory;

public class VideoMediaRouteDialogFactory extends MediaRouteDialogFactory {
}
