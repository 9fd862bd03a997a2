/*
 * Contract for classifying Android key codes as confirm presses or back presses.
 */
package tv.simple.utilities;

public interface IKeyboardControls {
   boolean isEnterKey(int keyCode);
   boolean isBackKey(int keyCode);
}
