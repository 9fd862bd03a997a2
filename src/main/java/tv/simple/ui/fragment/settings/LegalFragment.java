/*
 * Shows legal HTML text, starting from a file named by a string resource, and can swap in other
 * HTML files inside the same TextView. When HTMLWorker hands a file name to the callback, the
 * fragment registers itself as a back-press listener with the Settings activity and loads that
 * file. Back then returns to the default file. The host activity must be Settings, because it is
 * cast to that type in several places.
 */
package tv.simple.ui.fragment.settings;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.view.ViewHelpers;

import tv.simple.R;
import tv.simple.ui.activity.Settings;
import tv.simple.ui.fragment.BaseFragment;
import tv.simple.worker.HTMLWorker;

public class LegalFragment extends BaseFragment implements Settings.OnBackPressedListener {

    private static final String TAG = "LEGAL-FRAGMENT";
    /**
     * Resolved once per instance, when the fragment object is created.
     */
    private final String DEFAULT_LEGAL_TEXT_FILENAME = Helpers.getStringValue( R.string.legal_text_file_name );
    /**
     * Holds the file name most recently requested, which onBackPressed compares against the
     * default.
     */
    private String mVisibleLegalText;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        mRootView = inflater.inflate( R.layout.fragment_settings_legal, container, false );
        setLegalText();
        return mRootView;
    }

    private void setLegalText() {
        setLegalText( DEFAULT_LEGAL_TEXT_FILENAME );
    }

    private void setLegalText( String htmlFile ) {
        // Track the name of the file we've just attempted to load
        mVisibleLegalText = htmlFile;
        // An HTMLWorker reads an HTML file and displays it in a TextView
        HTMLWorker htmlWorker = new HTMLWorker( getActivity() );
        TextView textDisplay = ViewHelpers.getView( R.id.content, mRootView );
        // The callback may register this fragment again on each load. The movement method set on
        // the returned TextView makes its links respond to taps.
        htmlWorker.populateTextView( textDisplay, htmlWorker.readHTMLFile( htmlFile ), new IListener<String>() {
            @Override
            public void onComplete( String htmlFileName ) {
                // Add this fragment to the list of OnBackPressedListeners
                ((Settings) getActivity()).addOnBackPressedListener( LegalFragment.this );
                // Update the Legal text to the new text
                setLegalText( htmlFileName );
            }
        }).setMovementMethod( LinkMovementMethod.getInstance() );
    }

    @Override
    public void onDestroyView() {
        // Unregistering here stops the activity from routing back presses to a fragment whose view
        // is gone.
        super.onDestroyView();
        ((Settings) getActivity()).removeOnBackPressedListener( this );
    }

    @Override
    public boolean onBackPressed() {
        boolean eventHandled = true;
        // If a linked file is showing, back reloads the default and returns true, consuming the
        // event. If the default is already showing, it returns false so the activity handles back
        // itself.
        if ( !DEFAULT_LEGAL_TEXT_FILENAME.equals( mVisibleLegalText ) ) {
            setLegalText();
        } else {
            eventHandled = false;
        }
        return eventHandled;
    }

}
