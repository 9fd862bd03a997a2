/*
 * Shows one media server as a card with its name, an active badge and a connection label, and
 * polls whether the server can be reached while polling is on. Construction stores the server,
 * subscribes to the server-changed channel on the bus and inflates the layout. startPolling runs a
 * chain of checks: a local ping probe first, then a remote probe if the local one is rejected. The
 * label becomes local, remote or offline, and getStatus reposts the handler runnable to repeat the
 * chain until polling stops or the view loses its parent.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldavex.helpers.events.EventBus;
import com.caldavex.helpers.tasks.DeferredAsyncTask;
import com.caldavex.helpers.utility.FileExists;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.view.TextViewHelpers;
import com.caldavex.helpers.view.ViewHelpers;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import tv.simple.R;
import tv.simple.config.BUS;
import tv.simple.model.system.MediaServer;
import tv.simple.model.system.StreamServer;
import tv.simple.worker.SystemWorker;

public class MediaServerView extends LinearLayout {
	private static final String TAG = "MEDIA_SERVER_VIEW";
	/**
	 * Delay between the end of one check and the start of the next, so each round takes this long
	 * plus the time the probes need.
	 */
	private static final long STATUS_FETCH_INTERVAL_MS = 5000;

	private MediaServer mServer;
	private EventBus.ChannelSubscriber<String> mServerChangedSubscriber;
	
	
	private final Handler mHandler = new Handler();
	/**
	 * This runnable is posted only through getStatus, so returning without a new check is what
	 * ends the loop once the view has been removed.
	 */
	private final Runnable mGetStatusRunnable = new Runnable() {
	
		@Override
		public void run() {
			Log.d(TAG, "getting status");

			if (getParent() == null) {
				Log.d(TAG, "no longer attached to a parent view. Stop polling.");
				return;
			} else {
				checkForLocalPingFileThenRemotePingFile();
			}
		}
	};
	
	/**
	 * Only getStatus reads this flag, so clearing it lets a check that is already running finish
	 * and update the label without scheduling another round.
	 */
	private boolean mPolling = false;
	private String mLocalPingUrl;
	private String mRemotePingUrl;
	private TextView mConnectionTextView;
	
	public MediaServerView(Context context, MediaServer server, EventBus bus) {
		super(context);
		setMediaServer(server, bus);
	}

	public void startPolling() {
		mPolling = true;
		checkForLocalPingFileThenRemotePingFile();
	}
	
	public void stopPolling() {
		mPolling = false;
		// A null token removes every pending callback and message on this handler, including the
		// queued status runnable.
		mHandler.removeCallbacksAndMessages(null); // stop polling
	} 
	
	private void setupView() { 
		removeAllViews(); 
		View rootView = ViewHelpers.getLayoutInflater().inflate(R.layout.view_media_server, this, true);
		updateView(SystemWorker.getCurrentMediaServerId(), rootView);

        StreamServer ss = mServer.getStreamServer();
        setupPingUrls(ss);
        
        ImageView applianceImage = (ImageView) ViewHelpers.getView(R.id.appliance_image, this.getRootView());
        // Any hardware generation other than 1 gets the second image; generation 1 maps to stv_1
        // and generation 2 to stv_2.
        applianceImage.setImageDrawable(ViewHelpers.getDrawable((1 != mServer.getHardwareGeneration()) ? R.drawable.stv_2 : R.drawable.stv_1));

        setupViewPagerLayoutParams();
	}

	private void setupViewPagerLayoutParams() {
		ViewPager.LayoutParams params = new ViewPager.LayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		
		setLayoutParams(params);
	}

	private void setupPingUrls(StreamServer ss) {
        if (ss != null) {
            mLocalPingUrl = ss.getLocalPingURL();
            mRemotePingUrl = ss.getRemotePingURL();
        }
	}

	/**
	 * The caller passes in the root to search, so the bus subscriber can pass this view itself,
	 * and a null root skips the update. This also refreshes mConnectionTextView, which the ping
	 * callbacks write to.
	 */
	private void updateView(String newCurrentMediaServer, View rootView) {
		if (rootView != null) {
			TextView title = (TextView) rootView.findViewById(tv.simple.R.id.appliance_title);
			title.setText(mServer.getSysConfig().getName());

			TextView statusView = (TextView) rootView.findViewById(tv.simple.R.id.appliance_status);
            mConnectionTextView = (TextView) rootView.findViewById(R.id.appliance_connection_state);
			// The badge shows only when the given id equals this server's id. A null id hides it
			// with INVISIBLE, which keeps its space in the layout.
			if (newCurrentMediaServer != null && mServer != null && newCurrentMediaServer.equals(mServer.getId())) {
				statusView.setVisibility(View.VISIBLE);
				statusView.startAnimation(getFadeInAnimation());
				statusView.setText(Helpers.getStringValue(R.string.active_dvr));
			} else {
                statusView.setVisibility(View.INVISIBLE);
            }
		}
	}

	private Animation getFadeInAnimation() {
		if (getContext() != null) {
		    return AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
		} else {
		    return null;
		}
	}

	public MediaServer getMediaServer() {
		return mServer;
	}
	
	public void setMediaServer(MediaServer server, EventBus bus) {
		setEventBus(bus);
		mServer = server;
		setupView();
	}

	/**
	 * Both probes run as deferred tasks whose callbacks write to mConnectionTextView, so setupView
	 * must have run first. If the local probe resolves, the label is set to local and the next
	 * round is scheduled directly, and the remote probe is skipped.
	 */
	private void checkForLocalPingFileThenRemotePingFile() {
		Log.d(TAG, "checking for local ping file --------------------");
		DeferredAsyncTask.<String, Integer, Boolean>createDeferredAsyncTask(new FileExists())
		.execute(mLocalPingUrl)
		.done(new DoneCallback<Boolean>() {

			@Override
			public void onDone(Boolean result) {
				Log.d(TAG, "local ping file exists - green");
                mConnectionTextView.setText(addSpannable(R.string.local, Color.GREEN));
				getStatus();
			}
		}).fail(new FailCallback<Boolean>() {

			@Override
			public void onFail(Boolean result) {
				checkForRemotePingFile();
				
			}
		});
	}

    private Spanned addSpannable(int stringResourceToColorify, int color) {
        return TextViewHelpers.colorify("&nbsp;-&nbsp;", Helpers.getStringValue(stringResourceToColorify), null, color);
    }

    /**
     * A resolved probe sets the label to remote in green and a rejected one sets it to offline in
     * red. In both cases the always callback schedules the next round, so a failed probe does not
     * end polling.
     */
    private void checkForRemotePingFile() {
		DeferredAsyncTask.<String, Integer, Boolean>createDeferredAsyncTask(new FileExists())
		.execute(mRemotePingUrl)
		.done(new DoneCallback<Boolean>() {

			@Override
			public void onDone(Boolean result) {
				Log.d(TAG, "remote ping file exists - green - remote location");
                mConnectionTextView.setText(addSpannable(R.string.remote, Color.GREEN));
			}
		})
		.fail(new FailCallback<Boolean>() {

			@Override
			public void onFail(Boolean result) {
				Log.d(TAG, "remote ping file does not exist - red");
                mConnectionTextView.setText(addSpannable(R.string.offline, Color.RED));
				
			}
		})
		.always(new AlwaysCallback<Boolean, Boolean>() {

			@Override
			public void onAlways(Promise.State state, Boolean resolved,
					Boolean rejected) {
				getStatus();
				
			}
		});
	}

    /**
     * This method only schedules; the check runs when the runnable fires 5000 ms later. With
     * polling off it does nothing, which is how stopPolling ends the chain between rounds.
     */
    public void getStatus(){
        if(mPolling) {
        	mHandler.postDelayed(mGetStatusRunnable, STATUS_FETCH_INTERVAL_MS);
        }
    }
    
    
	/**
	 * Unsubscribes the previous subscriber from the bus passed in, then registers a new one that
	 * reruns updateView against this view with the received server id.
	 */
	private void setEventBus(EventBus bus) {
    	if (mServerChangedSubscriber != null) {
    		bus.removeStringSubscriber(BUS.MEDIA_SERVER_CHANGED.code(), mServerChangedSubscriber);
    	}
		mServerChangedSubscriber = new EventBus.ChannelSubscriber<String>() { 
			
			@Override
			public void receive(String data) { 
				updateView(data, MediaServerView.this);
			}
			
		};
		bus.addStringSubscriber(BUS.MEDIA_SERVER_CHANGED.code(), mServerChangedSubscriber);
	}

}
