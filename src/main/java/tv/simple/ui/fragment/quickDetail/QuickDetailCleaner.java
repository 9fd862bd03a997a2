/*
 * Removes the quick-detail fragment, found by its shared tag, from both the back stack and the
 * fragment manager.
 */
package tv.simple.ui.fragment.quickDetail;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class QuickDetailCleaner {
    public static boolean cleanUpQuickDetailFragment(FragmentManager fm) {
        boolean removedStack = true;
        // The pop happens only when the top entry has the quick-detail name, so entries stacked
        // above one are left alone.
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
            if ("QUICK-DETAIL-FRAGMENT".equals(entry.getName())) {
                fm.popBackStack("QUICK-DETAIL-FRAGMENT",FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

        Fragment fragmentCheck = fm.findFragmentByTag("QUICK-DETAIL-FRAGMENT");

        // popBackStack only queues the pop, so the fragment can still be found here. The method
        // returns true exactly when a fragment with the tag was found.
        if (fragmentCheck != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragmentCheck);
            transaction.commit();
        } else {
            removedStack = false;
        }

        return removedStack;
    }
}
