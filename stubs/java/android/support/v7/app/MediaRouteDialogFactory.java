// Stand-in for the support v7 MediaRouteDialogFactory.
package android.support.v7.app;

public class MediaRouteDialogFactory {
	private static final MediaRouteDialogFactory sDefault = new MediaRouteDialogFactory();

	public static MediaRouteDialogFactory getDefault() {
		return sDefault;
	}

	public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
		return new MediaRouteChooserDialogFragment();
	}
}
