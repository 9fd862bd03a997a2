/*
 * An ImageView created only through the three-argument constructor, adding no behavior of its own.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
