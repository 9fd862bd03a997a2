/*
 * Builds an about screen with one card per media server (name, device ID, software version,
 * hardware model), then an app card with the app version and, when non-empty, the login. Server
 * data comes from the constructor or, when that is missing, from an asynchronous system-data fetch
 * whose callback builds the cards only if the fragment is still attached. Every card is appended
 * to the about_container layout inside mRootView, so mRootView must be inflated before setupViews
 * runs. InfoView inflates the shared card layout, and each subclass fills its title and rows in
 * setup() before the caller adds getView() to the list.
 */
package tv.simple.ui.fragment.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.view.TextViewHelpers;
import com.caldavex.helpers.view.ViewHelpers;

import tv.simple.R;
import tv.simple.model.system.MediaServer;
import tv.simple.model.system.MediaServers;
import tv.simple.ui.fragment.BaseFragment;
import tv.simple.worker.SystemWorker;
import tv.simple.worker.sharedPreferences.LoginEditor;

public class AboutFragment extends BaseFragment {

    private MediaServers mMediaServers;

    public AboutFragment( MediaServers mediaServers ) {
        mMediaServers = mediaServers;
    }

    public AboutFragment() {
        mMediaServers = null;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        mRootView = inflater.inflate( R.layout.fragment_settings_about, container, false );
        // A null servers object or a null server list triggers the fetch. An empty list counts as
        // present, so only the app card is shown.
        if ( mMediaServers != null && mMediaServers.getMediaServer() != null ) {
            setupViews( inflater );
        } else {
            new SystemWorker( (Base) getActivity() ).getSystemData( new IListener<tv.simple.model.system.System>() {
                @Override
                public void onComplete( tv.simple.model.system.System base ) {
                    // The fetched servers replace the field, so setupDeviceDisplay reads them
                    // through the same path as constructor-supplied data.
                    mMediaServers = base.getMediaServers();
                    // The screen may have been left before the data came
                    if ( isAdded() ) {
                        setupViews( ViewHelpers.getLayoutInflater() );
                    }
                }
            });
        }
        return super.onCreateView( inflater, container, savedInstanceState );
    }

    private void setupViews( LayoutInflater inflater ) {
        // Device cards are added before the app card, so the app card always appears last in the
        // list.
        setupDeviceDisplay( inflater );
        setupAppDisplay( inflater );
    }

    private void setupAppDisplay( LayoutInflater inflater ) {
        String login  = new LoginEditor( getBaseActivity() ).getUserLoginString();
        String version = Helpers.getVersion();
        AppInfoView appDetails = new AppInfoView( inflater, login, version );
        appDetails.setup();
        getDeviceListView().addView( appDetails.getView() );
    }

    private void setupDeviceDisplay( LayoutInflater inflater ) {
        // Checked again because the fetched System may carry a null servers object or a null list,
        // in which case no device cards are added.
        if ( mMediaServers != null && mMediaServers.getMediaServer() != null ) {
            for ( MediaServer mediaServer : mMediaServers.getMediaServer() ) {
                MediaServerView mediaDetails = new MediaServerView( inflater, mediaServer );
                mediaDetails.setup();
                getDeviceListView().addView( mediaDetails.getView() );
            }
        }
    }

    private LinearLayout getDeviceListView() {
        // The container is looked up on every call rather than cached.
        return (LinearLayout) mRootView.findViewById( R.id.about_container );
    }

    /**
     * Shared base for one titled card with a vertical list of label/value rows. Subclasses add
     * rows to getDetailsView() in setup().
     */
    private abstract class InfoView {
        protected final View mInfoView;
        protected final LayoutInflater mInflater;

        public InfoView( LayoutInflater inflater ) {
            // The card is inflated without a parent and is attached later by addView in the
            // fragment.
            mInfoView = inflater.inflate( R.layout.view_media_server_details, null );
            mInflater = inflater;
        }

        public View getView() {
            return mInfoView;
        }

        protected TextView getLabel() {
            return (TextView) mInfoView.findViewById(R.id.media_server_name);
        }

        /**
         * Each call inflates a fresh row, so a row view is never shared between cards.
         */
        protected View createFieldView( String label, String value ) {
            View outView = mInflater.inflate( R.layout.view_media_server_details_field, null );
            TextViewHelpers.getTextView( R.id.media_server_label, outView ).setText( label );
            TextViewHelpers.getTextView( R.id.media_server_field, outView ).setText( value );
            return outView;
        }

        protected LinearLayout getDetailsView() {
            return (LinearLayout) mInfoView.findViewById( R.id.media_server_details );
        }

        protected abstract void setup();
    }

    private class MediaServerView extends InfoView {
        private final MediaServer mServer;

        public MediaServerView( LayoutInflater inflater, MediaServer server ) {
            super( inflater );
            mServer = server;
        }

        @Override
        protected void setup() {
            // The card title is the server's configured name. The three rows below read the ID,
            // the latest software version converted with toString(), and the hardware model.
            getLabel().setText( mServer.getSysConfig().getName() );
            LinearLayout detailsView = getDetailsView();
            detailsView.addView( createFieldView( Helpers.getStringValue(R.string.device_id_label), mServer.getId() ) );
            detailsView.addView( createFieldView( Helpers.getStringValue(R.string.software_version_label), mServer.getSoftwareConfig().getLatestVersion().toString() ) );
            detailsView.addView( createFieldView( Helpers.getStringValue(R.string.hardware_version_label), mServer.getSysInfo().getModel() ) );
        }
    }

    private class AppInfoView extends InfoView {
        private final String mLogin;
        private final String mVersion;

        public AppInfoView( LayoutInflater inflater, String login, String version ) {
            super( inflater );
            mLogin = login;
            mVersion = version;
        }

        @Override
        protected void setup() {
            getLabel().setText( Helpers.getStringValue(R.string.app_info) );
            LinearLayout detailsView = getDetailsView();
            detailsView.addView( createFieldView( Helpers.getStringValue(R.string.app_version), mVersion ) );
            // A login of "" leaves only the version row. For example, the login "" gives one row
            // and the login "bob" gives two.
            if ( ! "".equals(mLogin) ) {
                detailsView.addView( createFieldView( Helpers.getStringValue(R.string.app_username), mLogin ) );
            }
        }
    }

}
