// Stand-in for the support v7 MediaRouteChooserDialogFragment: lists the MediaRouter's routes; a tap selects one.
package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import java.util.List;

public class MediaRouteChooserDialogFragment extends DialogFragment {
	// every route of the stand-in MediaRouter matches the selector
	public void setRouteSelector(MediaRouteSelector selector) {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final MediaRouter router = MediaRouter.getInstance(getActivity());
		// Routes are read once here; the support library's chooser updates its list as routes are
		// added or removed.
		final List<MediaRouter.RouteInfo> routes = router.getRoutes();
		String[] names = new String[routes.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = routes.get(i).getName();
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle("Connect to device")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						router.selectRoute(routes.get(which));
					}
				})
				.create();
	}
}
