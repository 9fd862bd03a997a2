/*
 * Edits the recording guard times, which are the minutes a recording starts early and runs late.
 * The root view shows both current values, read from the first media server's SysConfig. Tapping
 * either one swaps in a list of 1 to 4 minute choices. Picking a choice updates the root text,
 * returns to the root and passes the value to a Throttled saver. The saver writes the pair of
 * values to each media server. mCurrentState records which list is open and drives both
 * onItemClick and Back. Server data comes from the constructor or, when absent or empty, from
 * SystemWorker.
 */
package tv.simple.ui.fragment.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldavex.helpers.activity.ActivityHelpers;
import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.utility.Throttled;
import com.caldavex.helpers.view.ViewHelpers;

import java.util.List;

import org.jdeferred.DoneCallback;

import tv.simple.R;
import tv.simple.model.system.MediaServer;
import tv.simple.model.system.MediaServers;
import tv.simple.model.system.SysConfig;
import tv.simple.ui.activity.Settings;
import tv.simple.ui.fragment.BaseFragment;
import tv.simple.worker.MediaServerWorker;
import tv.simple.worker.SystemWorker;

public class RecordingFragment extends BaseFragment<MediaServers> implements AdapterView.OnItemClickListener, Settings.OnBackPressedListener {

    private static final String TAG = "FRAGMENT-SETTINGS-RECORDING";

    /**
     * ROOT means the top options are visible; START or STOP means the choice list for that
     * boundary is visible.
     */
    private CURRENT_STATE mCurrentState = CURRENT_STATE.ROOT;
    /**
     * Rebuilt each time a list opens, so a clicked position always refers to the boundary
     * currently being edited.
     */
    private ArrayAdapter<GuardOption> mAdapter;

    private enum CURRENT_STATE {
        ROOT, START, STOP
    }

    public enum BOUNDARY_TYPE {
        BEFORE, AFTER
    }

    /**
     * onItemClick passes the chosen minutes in through set(); exec forwards them to saveProgress
     * as the BEFORE boundary. The start and end boundaries use separate instances, so each keeps
     * its own value.
     */
    private final Throttled<Integer> saveBeforeProgress = new Throttled<Integer>( 3000 ) {
        @Override
        protected void exec( Integer value ){
            saveProgress( value, BOUNDARY_TYPE.BEFORE );
        }
    };

    private final Throttled<Integer> saveAfterProgress = new Throttled<Integer>( 3000 ) {
        @Override
        protected void exec( Integer value ){
            saveProgress( value, BOUNDARY_TYPE.AFTER );
        }
    };

    /**
     * Set from the constructor or, failing that, from getActivity() in onCreateView; onDestroyView
     * relies on it to unregister the Back listener.
     */
    private Settings mActivity = null;

    public RecordingFragment() {
        super();
    }

    public RecordingFragment( MediaServers mediaServers, Settings activity ) {
        super( mediaServers );
        mActivity = activity;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState ) {
        mRootView = inflater.inflate( R.layout.fragment_settings_record, container, false );
        if ( mActivity == null ) {
            mActivity = (Settings) getActivity();
        }
        setup();
        // Null means there is no new value to show; this call only makes the root options visible
        // and sets the state to ROOT.
        showRootOptions( null );
        // Paired with removeOnBackPressedListener in onDestroyView, so registration lasts only as
        // long as the view.
        mActivity.addOnBackPressedListener( this );
        return super.onCreateView( inflater, container, savedInstanceState );
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = true;
        if ( mCurrentState != CURRENT_STATE.ROOT ) {
            showRootOptions( null );
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mActivity.removeOnBackPressedListener( this );
    }

    private void setup() {
        // Needs a non-empty list with a non-null first entry, because the first server's SysConfig
        // supplies the values shown for every server.
        if ( mStoredData != null && mStoredData.getMediaServer() != null && mStoredData.getMediaServer().size() != 0 && mStoredData.getMediaServer().get(0) != null ) {
            List<MediaServer> mediaServers = mStoredData.getMediaServer();
            SysConfig masterSysConfig = mediaServers.get(0).getSysConfig();
            // Stored values are in seconds and are shown in whole minutes; for example, 90 s
            // becomes round(1.5) = 2.
            setStartText( secondsToSeekBarValue( masterSysConfig.getRecordGuardStart() ) );
            setStopText( secondsToSeekBarValue( masterSysConfig.getRecordGuardEnd() ) );
            ViewHelpers.getView( R.id.record_guard_start_option, mRootView ).setOnClickListener( new View.OnClickListener() {
                @Override public void onClick( View v ) {
                    showStartOptions();
                }
            } );
            ViewHelpers.getView( R.id.record_guard_stop_option, mRootView ).setOnClickListener( new View.OnClickListener() {
                @Override public void onClick( View v ) {
                    showStopOptions();
                }
            } );
        } else {
            // After a fetch with usable data, setup calls itself again; the same checks then pass,
            // so it takes the first branch.
            new SystemWorker( mActivity ).getSystemData(new IListener<tv.simple.model.system.System>() {
                @Override
                public void onComplete( tv.simple.model.system.System base ) {
                    if ( base.getMediaServers() != null && base.getMediaServers().getMediaServer() != null
                      && base.getMediaServers().getMediaServer().size() > 0 && base.getMediaServers().getMediaServer().get(0) != null ) {
                        mStoredData = base.getMediaServers();
                        setup();
                    } else {
                        // The method body is empty, so the guard texts and click handlers stay
                        // unset when no server data arrives.
                        displayErrorMessage();
                    }
                }
            });
        }
    }

    private void displayErrorMessage() {
    }

    /**
     * Rounds to the nearest minute: 150 s gives 2.5, which rounds to 3, and 29 s gives 0.
     */
    private int secondsToSeekBarValue( Integer seconds ) {
        return Math.round( seconds / 60f );
    }

    /**
     * Converts a chosen option back to seconds for saving; for example, 3 becomes 180.
     */
    private int seekBarValueToSeconds( Integer seekPosition ) {
        return seekPosition * 60;
    }

    private void setStartText( int minutes ) {
        String text = String.format( Helpers.getStringValue( R.string.guard_position_start ), getGuardPositionText( minutes ) );
        TextView guardOption = ViewHelpers.getView( R.id.record_guard_start_value, mRootView );
        guardOption.setText( text );
    }

    private void setStopText( int minutes ) {
        String text = String.format( Helpers.getStringValue( R.string.guard_position_stop ), getGuardPositionText( minutes ) );
        TextView guardOption = ViewHelpers.getView( R.id.record_guard_stop_value, mRootView );
        guardOption.setText( text );
    }

    private void showRootOptions( Integer newValue ) {
        // mCurrentState is read before it is reset to ROOT below, so the new value updates the
        // text of the boundary that was being edited.
        if ( newValue != null ) {
            switch ( mCurrentState ) {
                case START: setStartText( newValue ); break;
                case STOP: setStopText( newValue ); break;
            }
        }
        mCurrentState = CURRENT_STATE.ROOT;
        ViewHelpers.getView( R.id.top_options, mRootView ).setVisibility( View.VISIBLE );
        ViewHelpers.getView( R.id.sub_options, mRootView ).setVisibility( View.GONE );
    }

    /**
     * The choices are fixed at 1 to 4 minutes after the end; a new adapter replaces any earlier
     * list.
     */
    private void showStopOptions() {
        mCurrentState = CURRENT_STATE.STOP;
        ViewHelpers.getView( R.id.top_options, mRootView ).setVisibility( View.GONE );
        ((TextView) ViewHelpers.getView( R.id.sub_option_header, mRootView )).setText( Helpers.getStringValue( R.string.stop_guard_header ) );
        ListView mOptions = ViewHelpers.getView( R.id.time_options, mRootView );
        mAdapter = new ArrayAdapter<>( getActivity(), R.layout.record_guard_option );
        mOptions.setAdapter( mAdapter );

        mAdapter.add( new AfterOption( 1 ) );
        mAdapter.add( new AfterOption( 2 ) );
        mAdapter.add( new AfterOption( 3 ) );
        mAdapter.add( new AfterOption( 4 ) );

        mOptions.setOnItemClickListener( this );
        ViewHelpers.getView( R.id.sub_options, mRootView ).setVisibility( View.VISIBLE );
    }

    /**
     * Works like showStopOptions, but for the start boundary: it uses a different header and
     * BeforeOption entries.
     */
    private void showStartOptions() {
        mCurrentState = CURRENT_STATE.START;
        ViewHelpers.getView( R.id.top_options, mRootView ).setVisibility( View.GONE );
        ((TextView) ViewHelpers.getView( R.id.sub_option_header, mRootView )).setText( Helpers.getStringValue( R.string.start_guard_header ) );
        ListView mOptions = ViewHelpers.getView( R.id.time_options, mRootView );
        mAdapter = new ArrayAdapter<>( getActivity(), R.layout.record_guard_option );
        mOptions.setAdapter( mAdapter );

        mAdapter.add( new BeforeOption( 1 ) );
        mAdapter.add( new BeforeOption( 2 ) );
        mAdapter.add( new BeforeOption( 3 ) );
        mAdapter.add( new BeforeOption( 4 ) );

        mOptions.setOnItemClickListener( this );
        ViewHelpers.getView( R.id.sub_options, mRootView ).setVisibility( View.VISIBLE );
    }

    private String getGuardPositionText( Integer minutes ) {
        // The singular format is used for any value of 1 or less except 0. So 1 is singular, 0 and
        // 2 are plural, and negative values would also be singular.
        return ( minutes <= 1 && minutes != 0 ) ? String.format( Helpers.getStringValue( R.string.num_minutes_singular ), minutes ) : String.format( Helpers.getStringValue( R.string.num_minutes_plural ), minutes );
    }

    /**
     * Make the appropriate callout to update server data
     * @param position SeekBar value
     * @param type The type of boundary being updated
     */
    private void saveProgress( int position, BOUNDARY_TYPE type ) {
        // A single worker sends the save for every server in the list.
        final MediaServerWorker mediaServerWorker = new MediaServerWorker( (Base) ActivityHelpers.getActivity( this ) );
        List<MediaServer> mediaServers = mStoredData.getMediaServer();
        // Each server receives the new value together with the other boundary taken from the first
        // server's config. For example, choosing 2 for BEFORE sends start 120 s and the first
        // server's current end to every server id. Only the first server's local SysConfig is
        // updated.
        for ( MediaServer m : mediaServers ) {
            if ( type == BOUNDARY_TYPE.BEFORE ) {
                mediaServerWorker.saveRecordGuardValue( m.getId(), seekBarValueToSeconds( position ), mediaServers.get(0).getSysConfig().getRecordGuardEnd() );
                mediaServers.get(0).getSysConfig().setRecordGuardStart( seekBarValueToSeconds( position ) );
            } else {
                mediaServerWorker.saveRecordGuardValue( m.getId(), mediaServers.get(0).getSysConfig().getRecordGuardStart(), seekBarValueToSeconds( position ) );
                mediaServers.get(0).getSysConfig().setRecordGuardEnd( seekBarValueToSeconds( position ) );
            }
        }
    }

    private DoneCallback<Void> onDoneSavingValue( final BOUNDARY_TYPE mBoundaryType ) {
        return new DoneCallback<Void>() {
            @Override
            public void onDone( Void aVoid ) {
                Log.d( TAG, "Done saving boundary value" );
            }
        };
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
        // In the ROOT state a click does nothing, because no choice list is showing.
        switch ( mCurrentState ) {
            case START: {
                // mValue is in minutes. The save is queued before the view returns to root, and
                // the same value then updates the root text.
                saveBeforeProgress.set( mAdapter.getItem( position ).mValue );
                showRootOptions( mAdapter.getItem( position ).mValue );
            } break;
            case STOP: {
                saveAfterProgress.set( mAdapter.getItem( position ).mValue );
                showRootOptions( mAdapter.getItem( position ).mValue );
            } break;
        }
    }

    /**
     * ArrayAdapter shows each row by calling toString, which fills the before or after format with
     * the minutes phrase from getGuardPositionText.
     */
    private class GuardOption {
        private final int mValue;
        private final String mFormat;

        public GuardOption( int value, String format ) {
            mValue = value;
            mFormat = format;
        }

        @Override
        public String toString() {
            return String.format( mFormat, getGuardPositionText( mValue ) );
        }
    }

    /**
     * Uses the "after" format string so the row reads as time added after the recording.
     */
    private class AfterOption extends GuardOption {
        public AfterOption( int value ) {
            super( value, Helpers.getStringValue(R.string.guard_option_after) );
        }
    }

    /**
     * Uses the "before" format string so the row reads as time added before the recording.
     */
    private class BeforeOption extends GuardOption {
        public BeforeOption( int value ) {
            super( value, Helpers.getStringValue(R.string.guard_option_before) );
        }
    }
}
