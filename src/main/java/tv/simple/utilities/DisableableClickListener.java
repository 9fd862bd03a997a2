/*
 * Forwards a click to onComplete with the clicked view only while the listener is not disabled;
 * clicks made while disabled are dropped.
 */
package tv.simple.utilities;

import android.view.View;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Disableable;

public abstract class DisableableClickListener extends Disableable implements IListener<View>, View.OnClickListener {

   @Override
   public void onClick(View view) {
      if (!isDisabled()) {
         onComplete(view);
      }
   }

}
