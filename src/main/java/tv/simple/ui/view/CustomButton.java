/*
 * Button that applies mFont when it is set and gives every compound drawable a size of mIconWidth
 * by mIconHeight once both are positive, by overriding setCompoundDrawables. init passes the
 * drawables the superclass already set back through that override, so the size rule reaches them
 * too. setDrawableTint recolors whichever icons are present.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.caldavex.helpers.view.TextViewHelpers;

/**
 * A Button with the app's font, a fixed icon size and a tintable icon
 */
public class CustomButton extends Button {

    protected String mFont;
    protected int mIconWidth;
    protected int mIconHeight;

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    protected void init(Context context, AttributeSet attrs, int defStyle) {
        updateFont();
        updateIconSize();
    }

    protected void updateFont() {
        if (mFont != null) {
            TextViewHelpers.setFont(mFont, this, getContext());
        }
    }

    protected void updateIconSize() {
        Drawable[] drawables = getCompoundDrawables();
        // Re-setting the current drawables is what resizes icons set before init ran; with either
        // size at 0 they keep their own bounds.
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    /*
    icons are drawn at mIconWidth x mIconHeight once those are set
     */
    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        if (mIconWidth > 0 && mIconHeight > 0) {
            for (Drawable drawable : new Drawable[] {left, top, right, bottom}) {
                if (drawable != null) {
                    drawable.setBounds(0, 0, mIconWidth, mIconHeight);
                }
            }
        }
        super.setCompoundDrawables(left, top, right, bottom);
    }

    /**
     * Colors the icons
     * @param argbColor the color itself, not a resource id
     */
    public void setDrawableTint(int argbColor) {
        for (Drawable drawable : getCompoundDrawables()) {
            if (drawable != null) {
                // mutate gives this drawable its own state, so the filter does not recolor other
                // views that share the same resource; SRC_IN keeps the icon's shape and fills it
                // with the color.
                drawable.mutate().setColorFilter(argbColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
