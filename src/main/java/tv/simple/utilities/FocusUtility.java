/*
 * Reports whether the activity's focus controller fragment is loading titles, looking the fragment
 * up by the tag FOCUS_CONTROLLER on every call.
 */
package tv.simple.utilities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import tv.simple.ui.fragment.focus.BaseFocusControllerFragment;

public class FocusUtility {
   private final FragmentActivity mActivity;


   public FocusUtility(FragmentActivity activity) {
      mActivity = activity;
   }

   public boolean loadingTitles() {
      BaseFocusControllerFragment controller = getControllerFragment();

      // A missing activity, fragment manager or tagged fragment counts as not loading.
      return controller != null && controller.isLoadingTitles();
   }

   private BaseFocusControllerFragment getControllerFragment() {
      BaseFocusControllerFragment controller = null;
      if (mActivity != null && mActivity.getSupportFragmentManager() != null) {
         Fragment fragment = mActivity.getSupportFragmentManager().findFragmentByTag("FOCUS_CONTROLLER");
         if (fragment != null) {
            // Whatever fragment holds that tag must be a BaseFocusControllerFragment, or this cast
            // throws ClassCastException.
            controller = (BaseFocusControllerFragment) fragment;
         }
      }
      return controller;
   }
}
