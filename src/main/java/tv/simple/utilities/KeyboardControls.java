/*
 * Classifies key codes: enter, D-pad center and, from Honeycomb on, numpad enter all count as
 * enter. Only the back key counts as back.
 */
package tv.simple.utilities;

import android.os.Build;
import android.view.KeyEvent;

public class KeyboardControls implements IKeyboardControls {
   @Override
   public boolean isEnterKey(int keyCode) {
      // the numpad enter key code only exists from Honeycomb on

      boolean isNewEnterKeyCode = false;
      //noinspection SimplifiableIfStatement
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         isNewEnterKeyCode = keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
      }
      // Any one of the three codes is enough; on older devices isNewEnterKeyCode stays false.
      return keyCode == KeyEvent.KEYCODE_ENTER
              || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
              || isNewEnterKeyCode;
   }

   @Override
   public boolean isBackKey(int keyCode) {
      return keyCode == KeyEvent.KEYCODE_BACK;
   }
}
