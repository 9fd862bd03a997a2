/*
 * Group list row for My Shows that only forwards its image loader, activity or layout ID to the
 * GroupListItemView constructors and overrides nothing.
 */
package tv.simple.ui.view.dynamic;

import com.caldavex.helpers.activity.Base;

import tv.simple.utilities.VolleyImageLoader;

public class MyShowsGroupItemView extends GroupListItemView {

    public MyShowsGroupItemView(VolleyImageLoader imageLoader, Base activity) {
        super(imageLoader, activity);
    }

    protected MyShowsGroupItemView(int layoutId, VolleyImageLoader imageLoader) {
        super(layoutId, imageLoader);
    }

}
