// Stand-in for the support v7 MediaRouter: offers one cast receiver, named by the system property simpletv.cast.device, or none without it.
package android.support.v7.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {
	private static final String DEVICE_PROPERTY = "simpletv.cast.device";

	private static MediaRouter sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Callback> mCallbacks = new ArrayList<>();

	/**
	 * A null context and any thread are accepted here; the support library's throws for both.
	 */
	public static MediaRouter getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MediaRouter();
		}
		return sInstance;
	}

	public List<RouteInfo> getRoutes() {
		String name = System.getProperty(DEVICE_PROPERTY);
		if (name == null || name.isEmpty()) {
			return Collections.emptyList();
		}
		return Collections.singletonList(new RouteInfo(name));
	}

	// Starts a scan: the callback hears of each route found, a moment later on the main thread.
	public void addCallback(MediaRouteSelector selector, final Callback callback) {
		if (!mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
		for (final RouteInfo route : getRoutes()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onRouteAdded(MediaRouter.this, route);
				}
			});
		}
	}

	public void selectRoute(RouteInfo route) {
		for (Callback callback : mCallbacks) {
			callback.onRouteSelected(this, route);
		}
	}

	public static final class RouteInfo {
		private final String mName;

		RouteInfo(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}
	}

	public static abstract class Callback {
		public void onRouteAdded(MediaRouter router, RouteInfo route) {
		}

		public void onRouteSelected(MediaRouter router, RouteInfo route) {
		}
	}
}
