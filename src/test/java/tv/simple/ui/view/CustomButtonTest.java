/*
 * Checks that a CustomButton whose init fixes the icon size applies that size to icons set later.
 * It also checks that setDrawableTint tints those icons with a SRC_IN filter.
 */
package tv.simple.ui.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CustomButtonTest {

	/** sets its icon size in init, as OptionsFragment.SortOptionButton does */
	private static class IconButton extends CustomButton {
		IconButton(Context context) {
			// Null attributes and style 0 are passed, so only the override of init sets anything.
			super(context, null, 0);
		}

		@Override
		protected void init(Context context, AttributeSet attrs, int defStyle) {
			mIconWidth = 40;
			mIconHeight = 30;
			// The size fields are set before updateIconSize is called.
			updateIconSize();
		}
	}

	@Test
	public void iconsSetLaterGetTheIconSizeAndTakeTheTint() {
		CustomButton button = new IconButton(RuntimeEnvironment.getApplication());
		Drawable icon = new ColorDrawable(Color.WHITE);
		// The icon is set after construction, so its 40 by 30 bounds come from the stored size.
		button.setCompoundDrawables(icon, null, null, null);
		assertEquals(40, icon.getBounds().width());
		assertEquals(30, icon.getBounds().height());

		button.setDrawableTint(Color.RED);
		// PorterDuffColorFilter is compared by colour and mode, so this checks for a red SRC_IN
		// filter on the left icon.
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), button.getCompoundDrawables()[0].getColorFilter());
	}
}
