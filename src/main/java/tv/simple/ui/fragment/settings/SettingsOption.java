/*
 * Holds one settings menu entry: its text, an optional fragment to show, an optional listener to
 * run, and the view rendered for it. The two-argument constructors leave the fragment or the
 * listener null. The text, fragment and listener are final after construction. The rendered view
 * starts null and is set later through setRenderedOption.
 */
package tv.simple.ui.fragment.settings;

import android.view.View;

import com.caldavex.helpers.listener.Listener;

import tv.simple.ui.fragment.BaseFragment;

public class SettingsOption<FragmentType extends BaseFragment> {

    public final String mOptionText;
    public final FragmentType mFragment;
    public final Listener<?, Void> mListener;

    private View mRenderedOption;

    /**
     * Creates a listener-only entry; mFragment stays null.
     */
    public SettingsOption( String optionText, Listener<?, Void> listener ) {
        this( optionText, null, listener );
    }

    public SettingsOption( String optionText, FragmentType view ) {
        this( optionText, view, null );
    }

    public SettingsOption( String optionText, FragmentType view, Listener<?, Void> listener ) {
        this.mOptionText = optionText;
        this.mFragment = view;
        this.mListener = listener;
    }

    public View getRenderedOption() {
        return mRenderedOption;
    }

    /**
     * The only way mRenderedOption is set; it stays null until this is called.
     */
    public void setRenderedOption( View mRenderedOption ) {
        this.mRenderedOption = mRenderedOption;
    }
}
