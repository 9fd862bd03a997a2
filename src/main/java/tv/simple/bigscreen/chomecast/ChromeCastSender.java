/*
 * Drives casting through the cast companion library's VideoCastManager and keeps one media-route
 * button in step with the connection state. The constructor gets the manager from
 * setupCastManager, which creates a ChromeCastVideoCastReceiver whose state callbacks reach
 * onChangeConnectionState through OnStateChangeListener. That method updates the static
 * sReceiverState shared by every instance, broadcasts availability locally, shows or hides the
 * button, sets its icon and may ask the manager to reconnect. Playback runs from
 * filterPlayCommand, which asks the user where to play when connected, through getVideoUriAndPlay,
 * which resolves a stream URL, to send, which loads the media on the device and opens the cast
 * target activity.
 */
package tv.simple.bigscreen.chomecast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.MediaRouteChooserDialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.cast.MediaInfo;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.dialog.video.VideoMediaRouteControllerDialog;
import com.google.sample.castcompanionlibrary.cast.dialog.video.VideoMediaRouteDialogFactory;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.R;
import tv.simple.SimpleTv;
import tv.simple.account.beginPlayback.BeginPlayback;
import tv.simple.bigscreen.Receiver;
import tv.simple.bigscreen.Sender;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;
import tv.simple.mixins.activities.SimpleTvLoadingSpinner;
import tv.simple.mixins.activities.starters.PlayerActivityStarter;
import tv.simple.model.PlayerViewModel;
import tv.simple.model.ScheduleConflict;
import tv.simple.model.StreamInfo;
import tv.simple.ui.activity.Player;

/**
 * ChromeCastSender is a sender for sending to the preexisting Video Cast Manager.
 *
 */
public class ChromeCastSender extends Sender {
    /**
     * Receives the library's cast callbacks; it is created in setupCastManager, which runs from
     * the constructor before mCastManager is assigned.
     */
    private ChromeCastVideoCastReceiver mVideoCastReceiver;
    private static final String TAG = "CHROME-CAST-SENDER";
    /**
     * Action of the local broadcast sent on each onChangeConnectionState, carrying a boolean extra
     * under the AVAILABLE key.
     */
    public final static String CAST_DEVICE_AVAILABILITY = "CAST_DEVICE_AVAILABILITY";
    public final static String AVAILABLE = "AVAILABLE";

    /**
     * Last known connection state, static so every sender instance and its button see the same
     * value; it starts UNAVAILABLE until a callback or an already connected manager changes it.
     */
    private static Receiver.STATE sReceiverState = Receiver.STATE.UNAVAILABLE;
    /**
     * States for which receiversAvailable resolves true and onChangeConnectionState shows and
     * enables the button; UNAVAILABLE, DISCONNECTED and IN_USE fall outside it, so the button is
     * hidden for them.
     */
    private static EnumSet<Receiver.STATE> sAvailableStates = EnumSet.of(Receiver.STATE.AVAILABLE,
            Receiver.STATE.DISCONNECTED_AND_AVAILABLE,
            Receiver.STATE.CONNECTED,
            Receiver.STATE.SUSPENDED,
            Receiver.STATE.CONNECTING);

    private final VideoCastManager mCastManager;
    /**
     * Created lazily by getButton and reused afterwards; updateButtonIcon does nothing while it is
     * null.
     */
    private ImageView mButton;
    /**
     * Position in the connecting animation, written by the timer thread and reset whenever a
     * CONNECTING state starts a new timer.
     */
    private int mAnimationIndex;
    /**
     * Non-null only while the connecting animation runs; onChangeConnectionState cancels it before
     * choosing a new icon, so two animations never run at once.
     */
    private Timer mConnectingTimer;

    /**
     * UUIDs of activities that already have resume and pause listeners, shared across instances so
     * that building several senders for one activity changes the UI counter only once per resume
     * or pause.
     */
    private static HashSet<String> sBoundActivityUUIDs = new HashSet<>();

    public ChromeCastSender(Context originatingContext) {
        super(originatingContext);
        mCastManager = setupCastManager(originatingContext);

        // Only Base activities report resume and pause, so other contexts never touch the UI
        // counter.
        if(originatingContext instanceof Base) {
            Base originatingActivity = (Base)originatingContext;

            if(!sBoundActivityUUIDs.contains(originatingActivity.getUUID())) {
                sBoundActivityUUIDs.add(originatingActivity.getUUID());

                originatingActivity.registerOnPauseListener(new Base.ActivityOnPauseListener(){

                    @Override
                    public void onPause() {
                        Log.d(TAG, "uiCounter--");
                        mCastManager.decrementUiCounter();
                    }

                });

                // Counts the activity at once when it is already active, so the counter reflects
                // it before its next resume; later resumes are counted by the listener below.
                if(originatingActivity.isActive()) {
                    Log.d(TAG, "uiCounter++");
                    mCastManager.incrementUiCounter();
                }

                originatingActivity.registerOnResumeListener(new Base.ActivityOnResumeListener() {

                    @Override
                    public void onResume() {
                        Log.d(TAG, "uiCounter++");
                        mCastManager.incrementUiCounter();
                    }

                });
            }
        }
    }

    /**
     * Builds the callback receiver, hands it to SimpleTv as the video cast consumer and forwards
     * its errors to this sender's error listeners. If the manager is already connected when a
     * sender is built, the shared state becomes CONNECTED so the button and receiversAvailable
     * reflect the session at once.
     */
    protected VideoCastManager setupCastManager(Context context) {
        mVideoCastReceiver = new ChromeCastVideoCastReceiver(new OnStateChangeListener());

        VideoCastManager castManager = SimpleTv.getCastManager(context);

        SimpleTv.setVideoCastConsumer(mVideoCastReceiver);

        mVideoCastReceiver.setOnErrorListener(new IListener<tv.simple.bigscreen.Sender.Error>() {

            @Override
            public void onComplete(tv.simple.bigscreen.Sender.Error results) {
                triggerOnErrorListener(results);
            }
        });

        if(castManager.isConnected()) {
            Log.d(TAG, "now connected");
            sReceiverState = Receiver.STATE.CONNECTED;
        }

        return castManager;
    }

    @Override
    public Receiver.TYPE getType() {
        return Receiver.TYPE.CHROMECAST;
    }

    @Override
    public Promise<Boolean, Exception, Notification> receiversAvailable() {
        return new DeferredObject<Boolean, Exception, Notification>()
                .resolve(sAvailableStates.contains(sReceiverState)).promise();
    }

    @Override
    public Promise<List<Receiver>, Exception, Notification> getReceivers() {
        return new DeferredObject<List<Receiver>, Exception, Sender.Notification>()
                .resolve(new ArrayList<Receiver>()).promise();
    }

    @Override
    public View getButton() {
        return getButton(true);
    }

    /**
     *
     * Creates a Video Cast Button
     * @return Video Cast Button
     */
    public View getButton(boolean checkoutButtonStateRightAway) {
        if(mButton == null) {
            Log.d(TAG, "Creating the new button");
            mButton = new ImageView(getContext().getApplicationContext());

            mButton.setLayoutParams(new ViewGroup.LayoutParams(
                    Helpers.getPixelsfromDimenstionValue(R.dimen.dips_100),
                    Helpers.getPixelsfromDimenstionValue(R.dimen.dips_100)));

            // Listener for the button clicks
            mButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Without a connection the chooser lists routes matching the manager's
                    // selector; when connected or suspended the controller dialog manages the
                    // current session instead. The chooser path casts getContext() to
                    // FragmentActivity, so the sender must be built with one.
                    if(!isConnected() && sReceiverState != Receiver.STATE.SUSPENDED) {
                        MediaRouteChooserDialogFragment mediaRouterFragment = VideoMediaRouteDialogFactory.getDefault().onCreateChooserDialogFragment();
                        mediaRouterFragment.setRouteSelector(mCastManager.getMediaRouteSelector());
                        mediaRouterFragment.show(((FragmentActivity)getContext()).getSupportFragmentManager(), "Test");

                    } else {
                        VideoMediaRouteControllerDialog controllerDialog = new VideoMediaRouteControllerDialog(getContext());
                        controllerDialog.show();
                    }
                }
            });
        } else {
            Log.d(TAG, "Returning existing button");
        }

        if(checkoutButtonStateRightAway) {
            // A null state keeps the stored value but reapplies visibility, icon and the connected
            // override to the button.
            onChangeConnectionState(null);
        }

        return mButton;
    }

    @Override
    public boolean isConnected() {
        return mCastManager.isConnected();
    }

    @Override
    public void send(final StreamInfo streamInfo) {
        Log.d(TAG, "Sending " + streamInfo.uri.toString());
        MediaInfo.Builder builder = new ChromeCastMediaInfoBuilder(streamInfo.uri.toString(), streamInfo);

        final MediaInfo info = builder.build();

        try {
            mCastManager.loadMedia(info, true, streamInfo.playPosition);

            HashMap<String, Serializable> intentExtras = new HashMap<>();
            intentExtras.put("launchingActivity", getContext().getClass().getName());
            intentExtras.put("mediaInfo", ChromeCastMediaInfoBuilder.getMediaInfo(info));

            if(getContext() instanceof Player) {
                Log.d(TAG, "Launching from the player");
                intentExtras.put("playerViewModel", ((Player)getContext()).getViewModel());
            }

            mCastManager.onTargetActivityInvoked(getContext(), intentExtras);
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void filterPlayCommand(final Runnable runnable, final PlayerViewModel model) {
        if(isConnected()) {
            SimpleTvConfirmationDialog dialog = new SimpleTvConfirmationDialog(getContext());

            dialog.showOptions(Helpers.getStringValue(R.string.chromecast_play_to_title),
                    Helpers.getStringValue(R.string.chromecast_play_to_question),
                    Helpers.getStringValue(R.string.chromecast_play_remote),
                    Helpers.getStringValue(R.string.chromecast_dont_play),
                    Helpers.getStringValue(R.string.chromecast_play_local))

                .done(new DoneCallback<String>() {

                    @Override
                    public void onDone(String result) {
                        if(Helpers.getStringValue(R.string.chromecast_play_remote).equals(result)) {
                            // getContext() must be a Base here; casting starts only once the model
                            // has been completed.
                            PlayerActivityStarter.ensureModelIsComplete((Base) getContext(), model, new IListener<Void>() {

                                @Override
                                public void onComplete(Void aVoid) {
                                    getVideoUriAndPlay(model);
                                }
                            });
                        } else if(Helpers.getStringValue(R.string.chromecast_play_local).equals(result)) {
                            runnable.run();
                        }
                    }
                });
        } else {
            // If it isn't connected, go ahead and just kick off the player
            runnable.run();
        }
    }

    /**
     * Gets the playback endpoint for the model's stream server, pipes its base stream URL into the
     * full URL for the instance and casts that with the model's resume position. The spinner is
     * hidden on every path: by the always callback once the URL chain settles, or by the outer
     * fail callback if the BeginPlayback instance cannot be obtained; both failure paths show the
     * generic error alert.
     */
    protected void getVideoUriAndPlay(final PlayerViewModel model) {
        final SimpleTvLoadingSpinner spinner = new SimpleTvLoadingSpinner((Base) getContext());

        spinner.showSpinner();

        BeginPlayback.getInstance((Base)getContext(), model.StreamServer)
                .done(new DoneCallback<BeginPlayback>() {

                    @Override
                    public void onDone(final BeginPlayback beginPlayback) {
                        beginPlayback.getBaseStreamURL()
                                .then(new DonePipe<String, Uri, ScheduleConflict, Void>() {

                                    @Override
                                    public Deferred<Uri, ScheduleConflict, Void> pipeDone(String baseUrl) {
                                        return beginPlayback.getFullStreamUrl(baseUrl, model.Instance.ID, model.getInstanceUrlPortion(), model.IsLiveTV);
                                    }
                                })
                                .done(new DoneCallback<Uri>() {

                                    @Override
                                    public void onDone(Uri uri) {
                                        send(new StreamInfo(uri, model, model.ResumePosition));
                                    }
                                })
                                .fail(new FailCallback<ScheduleConflict>() {

                                    @Override
                                    public void onFail(ScheduleConflict scheduleConflict) {
                                        SimpleTvConfirmationDialog dialog = new SimpleTvConfirmationDialog((Base) getContext());
                                        dialog.showAlert(Helpers.getStringValue(R.string.generic_error_message),
                                                Helpers.getStringValue(R.string.okay));
                                    }
                                })
                                .always(new AlwaysCallback<Uri, ScheduleConflict>() {

                                    @Override
                                    public void onAlways(Promise.State state, Uri uri, ScheduleConflict scheduleConflict) {
                                        spinner.hideSpinner();
                                    }
                                });
                    }
                })
                .fail(new FailCallback() {

                    @Override
                    public void onFail(Object result) {
                        spinner.hideSpinner();
                        SimpleTvConfirmationDialog dialog = new SimpleTvConfirmationDialog((Base) getContext());
                        dialog.showAlert(Helpers.getStringValue(R.string.generic_error_message),
                                Helpers.getStringValue(R.string.okay));
                    }
                });

    }

    /**
     * Posts to the button's queue so the change runs on the UI thread, which lets the connecting
     * timer's background thread call this as well.
     */
    protected void updateButtonIcon(final int resourceId) {
        if(mButton != null) {
            mButton.post(new Runnable(){

                @Override
                public void run() {
                    mButton.setImageDrawable(Helpers.getDrawable(resourceId));
                }

            });
        }
    }

    /**
     * Changes the icon image for the Video Cast Button according to
     * the state of connectivity
     *
     * @param state - STATE for determining which image to choose
     */
    protected void onChangeConnectionState(Receiver.STATE state) {
        // Kept to detect a real change for the connected notification at the end.
        Receiver.STATE originalState = sReceiverState;
        boolean shouldTryToReconnect = true;

        Log.d(TAG, "onChangeConnectionState unmodified incoming: " + state);
        Log.d(TAG, "Connection status: " + mCastManager.isConnected());

        // A disconnect reported by the receiver is shown as AVAILABLE with no reconnect attempt,
        // so setIconState does not rejoin the session that just ended.
        if(Receiver.STATE.DISCONNECTED_AND_AVAILABLE.equals(state)) {
            Log.d(TAG, "We are sure we want to disconnect and just show available.");

            state = Receiver.STATE.AVAILABLE;
            shouldTryToReconnect = false;
        } else if(mCastManager.isConnected() && Receiver.STATE.CONNECTED != state) {
            Log.d(TAG, "OVERRIDE - we are connected and we should show it");

            Log.d(TAG, "current state: " + sReceiverState);
            state = Receiver.STATE.CONNECTED;
            sReceiverState = Receiver.STATE.CONNECTED;
        }

        if(state != null) {
            sReceiverState = state;
        }

        Log.d(TAG, "State is: " + sReceiverState);

        if(sAvailableStates.contains(sReceiverState)) {
            Log.d(TAG, "Receivers available. Enabling button");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(CAST_DEVICE_AVAILABILITY).putExtra(AVAILABLE, true));
            getButton(false).setEnabled(true);
            getButton(false).setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "Receivers not available. Disabling button");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(CAST_DEVICE_AVAILABILITY).putExtra(AVAILABLE, false));
            getButton(false).setEnabled(false);
            getButton(false).setVisibility(View.GONE);
        }

        // Stops any connecting animation before setIconState may start a new one.
        if(mConnectingTimer != null) {
            mConnectingTimer.cancel();
            mConnectingTimer = null;
        }

        setIconState(shouldTryToReconnect);

        // Notifies only on a change into a connected session: AVAILABLE to CONNECTED notifies, but
        // SUSPENDED to CONNECTED after connectivity recovers does not.
        if(state != null && sReceiverState != originalState && isConnected() && originalState != Receiver.STATE.SUSPENDED) {
            notifyConnectedListener();
        }
    }

    /**
     * Maps the shared state to an icon; only AVAILABLE may start a reconnect attempt, and only
     * CONNECTING starts a timer.
     */
    private void setIconState(boolean shouldTryToReconnect) {
        switch (sReceiverState) {
            case UNAVAILABLE:
                updateButtonIcon(R.drawable.mr_ic_media_route_disabled_holo_light);
                break;
            case AVAILABLE:
                Log.d(TAG, "We will " + (shouldTryToReconnect ? "try " : "not try ") + "try to reconnect.");
                updateButtonIcon(R.drawable.mr_ic_media_route_holo_dark);

                if(shouldTryToReconnect) {
                    mCastManager.reconnectSessionIfPossible(getContext(), false);
                }
                break;
            case CONNECTING:
                mAnimationIndex = 0;

                mConnectingTimer = new Timer();
                // Ticks every 300 ms on the timer's own thread, starting at once. Tracing
                // mAnimationIndex: 0 shows the connecting icon, then 1, 2 and 3 show on_0, on_1
                // and on_2; case 3 resets to 0 and the increment makes it 1, so after the first
                // tick the cycle is on_0, on_1, on_2.
                mConnectingTimer.scheduleAtFixedRate(new TimerTask() {

                    @Override
                    public void run() {
                        switch (mAnimationIndex) {
                            case 0:
                                updateButtonIcon(R.drawable.mr_ic_media_route_connecting_holo_dark);
                                break;
                            case 1:
                                updateButtonIcon(R.drawable.mr_ic_media_route_on_0_holo_dark);
                                break;
                            case 2:
                                updateButtonIcon(R.drawable.mr_ic_media_route_on_1_holo_dark);
                                break;
                            case 3:
                                updateButtonIcon(R.drawable.mr_ic_media_route_on_2_holo_dark);
                                mAnimationIndex = 0;
                                break;
                            default:
                                break;
                        }

                        mAnimationIndex++;
                    }
                }, 0, 300);
                break;
            case CONNECTED:
                updateButtonIcon(R.drawable.mr_ic_media_route_on_holo_dark);
                break;
            case SUSPENDED:
                updateButtonIcon(R.drawable.mr_ic_media_route_connecting_holo_dark);
                break;
            case DISCONNECTED:
                updateButtonIcon(R.drawable.mr_ic_media_route_holo_dark);
                break;
            case IN_USE:
                updateButtonIcon(R.drawable.mr_ic_media_route_disabled_holo_light);
                break;
            default:
                break;
        }
    }

    /**
     * Routes the receiver's state callbacks into this instance's onChangeConnectionState.
     */
    private class OnStateChangeListener implements IListener<Receiver.STATE> {

        @Override
        public void onComplete(Receiver.STATE state) {
            onChangeConnectionState(state);
        }
    }
}
