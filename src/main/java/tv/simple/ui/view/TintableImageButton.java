/*
 * Declares a class with no fields, methods or superclass beyond Object.
 */
package tv.simple.ui.view;

public class TintableImageButton {
}
