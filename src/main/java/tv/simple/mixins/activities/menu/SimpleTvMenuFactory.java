/*
 * Keeps one static category list shared by all menus and builds fully configured menus from it.
 * createMenu hands over the categories before setCategories builds rows, and calls setMenu last
 * with the populated view.
 */
package tv.simple.mixins.activities.menu;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.utility.Helpers;

import java.util.List;

import tv.simple.R;
import tv.simple.model.Category;

/**
 * The SimpleTvMenuFactory holds the loaded categories and provides a call to create Menu instances.
 */
public class SimpleTvMenuFactory {

    /**
     * Null until loadCategories runs; menus built before then hide the discover description.
     */
    private static List<Category> mCategories;

    public static void loadCategories(List<Category> categories) {
        mCategories = categories;
    }

    public static SimpleTvMenu createMenu(Base base, String CategoryID) {

        SimpleTvMenu menu = new SimpleTvMenu(base, CategoryID);
        menu.loadCategories(mCategories);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(base, SlidingMenu.SLIDING_CONTENT);
        menu.setBehindWidth(Helpers.getPixelsfromDimenstionValue(R.dimen.slidingmenu_width));
        menu.setLiveTv();
        menu.setMyShows();
        menu.setCategories();
        menu.setMenu(menu.getMenuView());
        return menu;
    }

    /**
     * Casts to SimpleTvMenu and only stores the id; highlights update on the next resume.
     */
    public static void setMenuCategory(SlidingMenu menu, String id) {
        ((SimpleTvMenu) menu).setCategoryID(id);
    }

}
