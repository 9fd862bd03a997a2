/*
 * Shows one quick-detail fragment at a time in a given container and reports when it closes. Each
 * create call first removes any existing one, then adds the new fragment under a fixed tag and
 * back-stack name. It then waits for the next back-stack change to clean up and notify the caller.
 */
package tv.simple.ui.fragment.quickDetail;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Log;

import tv.simple.ui.fragment.QuickDetailFragment;
import tv.simple.ui.fragment.epg.Channel;
import tv.simple.ui.fragment.epg.TitleBlockInfo;

public class Creator {
	private final FragmentManager mFragmentManager;
	private final int mContainingView;
	private static final String TAG = "QUICK-DETAIL-FRAGMENT-CREATOR";

	public Creator (FragmentManager fm, int containingView) {
		mFragmentManager = fm;
		mContainingView = containingView;
	}

	public void create(TitleBlockInfo titleBlockInfo, Channel channel, final int top, final int height, final IListener<Void> onClosedListener, final QuickDetailFragment.OnSwipeListener onScrollListener) {
		// Same as the full create, with a left margin of 0.
		create(titleBlockInfo, channel, top, height, 0, onClosedListener, onScrollListener);
	}
	public void create(TitleBlockInfo titleBlockInfo, Channel channel, final int top, final int height, final int leftMargin, final IListener<Void> onClosedListener, final QuickDetailFragment.OnSwipeListener onScrollListener) {
		final FragmentManager fm = mFragmentManager;
        QuickDetailCleaner.cleanUpQuickDetailFragment(mFragmentManager);

		// Runs the cleaner's queued pop and removal now, so the old fragment is gone before a new
		// one is added under the same tag.
		mFragmentManager.executePendingTransactions();

		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		QuickDetailFragment qdFragment = new QuickDetailFragment();
		qdFragment.setInfo(channel, titleBlockInfo);
		qdFragment.setTop(top);
		qdFragment.setHeight(height);
        qdFragment.setLeftMargin(leftMargin);
		if (onScrollListener != null) {
			qdFragment.setOnSwipeListener(onScrollListener);
		}

		fragmentTransaction.add(mContainingView, qdFragment, "QUICK-DETAIL-FRAGMENT")
			.addToBackStack("QUICK-DETAIL-FRAGMENT")
			.commit();
		// Executes the add immediately, so its back-stack change has already happened when the
		// listener below is registered. The listener therefore fires only on a later change, such
		// as the entry being popped.
		fm.executePendingTransactions();

        FragmentManager.OnBackStackChangedListener backStackChangeListener = new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				Log.d(TAG, "Back stack changed");
                // On that change the fragment is cleaned up and the caller's listener receives
                // null. The listener then unregisters itself, so it runs only once.
                QuickDetailCleaner.cleanUpQuickDetailFragment(mFragmentManager);

				if (onClosedListener != null) {
					onClosedListener.onComplete(null);
				}
				fm.removeOnBackStackChangedListener(this);
			}
		};

		fm.addOnBackStackChangedListener(backStackChangeListener);
	}
}
