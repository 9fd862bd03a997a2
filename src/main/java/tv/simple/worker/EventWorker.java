/*
 * Binds to LongPollService, subscribes to the event channels and routes each posted message to
 * registered listeners, then drops the binding after a quiet period. connect binds and resolves
 * its promise once the channel listeners are added to the service. It fetches the channel list
 * from the API unless a static cache matches the current media server. Messages starting with '{'
 * are parsed as JSON for EventSequenceListeners; all others are parsed as XML for
 * EventApiListeners with a matching action. Listener timeouts share one timer, and registration,
 * clearing and message handling restart or cancel a 30 second idle disconnect.
 */
package tv.simple.worker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.stanfy.gsonxml.GsonXml;
import com.stanfy.gsonxml.GsonXmlBuilder;
import com.stanfy.gsonxml.XmlParserCreator;
import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.FunctionalList;
import com.caldavex.helpers.utility.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.simple.LongPollService;
import tv.simple.api.Request;
import tv.simple.config.EVENTS.ACTIONS;
import tv.simple.config.EVENTS.STATES;
import tv.simple.mixins.activities.ApiCall;
import tv.simple.model.event.Action;
import tv.simple.model.event.Event;
import tv.simple.model.event.EventInstanceState;
import tv.simple.model.event.JSONEvent;
import tv.simple.worker.event.EventActionStatePair;
import tv.simple.worker.event.EventSequenceListener;

/**
 * Works with Event API. Binds to the Event service receiving events.
 * Will broadcast a message with the event to all subscribed listeners
 */
public class EventWorker implements IGenericContextEventWorker {
    private final static String TAG = "EVENT-WORKER";
    /**
     * 1000 × 30 = 30000 ms with no listeners before the idle disconnect runs.
     */
    private static final long IDLE_CONNECTION_TIMEOUT = 1000 * 30;
    /**
     * Shared by every instance. It is reused on the next bind only while sChannelsMediaServerId
     * equals the current media server id, and it is set to null when the channel response cannot
     * be parsed.
     */
    private static List<String> sChannels;
    /**
     * Media server id that replaced the '*' in the pattern channels now held in sChannels.
     */
    private static String sChannelsMediaServerId;

    private final Context mContext;
    /**
     * Listeners for XML events, matched by action. They leave the list on timeout, when
     * stopListeningOn returns true, on removal, or through clearListeners.
     */
    private final ArrayList<EventApiListener> mListeners = new ArrayList<>();

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; subscribeToEventChannels
     * needs it to be set.
     */
    private LongPollService mLongPollService;
    private ServiceConnection mServiceConnection;
    /**
     * Promise of the current or pending bind. While it is non-null, connect returns it instead of
     * binding again, so it is nulled on disconnect, on service loss and on a failed channel fetch.
     */
    private DeferredObject<Void, Void, Void> mConnectingDeferred;
    private IdleTimeoutHandler mIdleTimeoutHandler;

    /**
     * One timer for all listener timeouts, also handed to sequence listeners; the facade can still
     * schedule after cancel.
     */
    private TimerFacade mTimer = new TimerFacade(new Timer());
    /**
     * Holds the result of bindService, so disconnect unbinds only when the bind was accepted.
     */
    private boolean mServiceIsBound = false;
    private List<EventSequenceListener> mEventSequenceListeners = new ArrayList<>();
    /**
     * When set, listener callbacks run on its UI thread; when null, they run on the thread that
     * delivered the message.
     */
    private Base mActivity;

    public EventWorker(Context context) {
        Log.d(TAG, "New Event Worker instance created");
        mContext = context;
    }

    /**
     * Empties only the action listeners, not the sequence listeners. Cancelling the facade drops
     * every pending timeout by swapping in a new Timer, and setupDelayedDisconnect then checks
     * whether the idle countdown should start.
     */
    public EventWorker clearListeners() {
        Log.d(TAG, "Clearing Listeners");
        mListeners.clear();
        mTimer.cancel();
        setupDelayedDisconnect();
        return this;
    }

    @Override
    public EventWorker registerEventSequenceListener(final EventSequenceListener listener) {
        Log.d(TAG, "Adding a new sequence listener.");
        // Hands over the current activity and the shared timer so the listener can schedule its
        // own work.
        listener.setActivity(mActivity);
        listener.setTimeoutHandler(mTimer);
        mEventSequenceListeners.add(listener);

        // The task acts only if remove returns true. A listener already taken out by processEvent,
        // by its own timeout check or by removeEventSequenceListener therefore gets no onTimeout.
        setupTimeout(listener, new TimerTask() {
            @Override
            public void run() {
                // Only run if it exists
                if (mEventSequenceListeners.remove(listener)) {
                    Log.d(TAG, "Listener timed out");
                    listener.onTimeout();
                    setupDelayedDisconnect();
                }
            }
        });
        return this;
    }

    @Override
    public EventWorker registerEventApiListener(final EventApiListener listener) {
        Log.d(TAG, "Adding a new listener.");
        Log.d(TAG, "* Waiting for action: " + listener.mAction);
        mListeners.add(listener);
        Log.d(TAG, "New number of listeners: " + mListeners.size());

        // Same pattern as for sequence listeners: a listener already removed through
        // stopListeningOn or removeEventApiListener is skipped; otherwise it is dropped, told of
        // the timeout, and the idle check runs.
        setupTimeout(listener, new TimerTask() {
            @Override
            public void run() {
                // Only run if it exists
                if (mListeners.remove(listener)) {
                    Log.d(TAG, "Listener timed out");
                    listener.onTimeout();
                    setupDelayedDisconnect();
                }
            }
        });
        return this;
    }

    /**
     * A duration of zero or less schedules nothing. Timer.schedule throws IllegalStateException on
     * a cancelled timer. The facade's cancel swaps in a fresh Timer so the retry can succeed, but
     * that also discards every other pending timeout.
     */
    private void setupTimeout(Timeout listener, TimerTask task) {
        if (0 < listener.timeoutDurationMS()) {
            try {
                mTimer.schedule(task, listener.timeoutDurationMS());
            }
            catch (IllegalStateException ex) {
                mTimer.cancel();
                mTimer.schedule(task, listener.timeoutDurationMS());
            }
        }
        // Runs even without a timeout: the new listener makes a list non-empty, so this cancels
        // any pending idle disconnect.
        setupDelayedDisconnect();
    }

    public EventWorker removeEventApiListener(EventActionStatePair listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
        return this;
    }

    public Promise<Void, Void, Void> connect() {
        // mActivity is cleared first. If a promise already exists, connect(Base) returns before
        // reassigning it, so mActivity stays null and callbacks run on the delivering thread. The
        // context must be a Base or the cast throws ClassCastException.
        mActivity = null;
        return connect((Base) mContext);
    }

    @Override
    public Promise<Void, Void, Void> connect(Base activity) {
        // Reuse the pending connection promise instead of binding again
        if (mConnectingDeferred != null) {
            Log.d(TAG, "Connection already set. Returning existing promise");
            return mConnectingDeferred.promise();
        } else {
            Log.d(TAG, "Connecting");
        }

        // Releases any leftover connection before binding again. unbindService throws
        // IllegalArgumentException for a connection that is not registered; that exception is
        // logged and ignored.
        if (mServiceConnection != null) {
            try {
                mContext.unbindService(mServiceConnection);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }

        mActivity = activity;
        // Each bind gets its own deferred, held by its connection object. That object settles this
        // exact deferred even if mConnectingDeferred is replaced later.
        mConnectingDeferred = new DeferredObject<>();
        mServiceConnection = new LongPollServiceConnection(mConnectingDeferred, activity);
        mServiceIsBound = mContext.bindService(new Intent(mContext, LongPollService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        return mConnectingDeferred.promise();
    }

    @Override
    public EventWorker disconnect() {
        Log.d(TAG, "Disconnecting from the service");
        if (mServiceIsBound) {
            try {
                // The flag is cleared before unbinding, so a failed unbind still counts as
                // unbound.
                mServiceIsBound = false;
                mContext.unbindService(mServiceConnection);
                mServiceConnection = null;
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        // clearListeners can post a new idle countdown. The two handler lines below remove that
        // callback again, so disconnect does not schedule another disconnect.
        clearListeners();
        // Nulling the deferred makes the next connect bind afresh instead of returning the old
        // promise.
        mConnectingDeferred = null;
        mIdleTimeoutHandler.removeCallbacksAndMessages(null);
        mIdleTimeoutHandler.isRunning = false;

        return this;
    }

    @Override
    public void removeEventSequenceListener(EventSequenceListener listener) {
        // The listener drops its own pending timeouts first. The worker's timer task for it then
        // finds nothing to remove and does nothing.
        listener.cleanupPendingTimeouts();
        mEventSequenceListeners.remove(listener);
    }

    @Override
    public EventWorker removeEventApiListener(EventApiListener listener) {
        mListeners.remove(listener);
        return this;
    }

    /**
     * A JSONException leaves sChannels null. The connection callback treats that as a failed fetch
     * and rejects the connect promise.
     */
    public void onGetChannelsComplete(JSONObject result) {
        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        try {
            ArrayList<String> channels = getChannels(result, type);
            sChannels = channels;
        } catch (JSONException e) {
            e.printStackTrace();
            sChannels = null;
        }
    }

    /**
     * Reads result.Channel and result.MediaServerChannelPattern as string lists. Each pattern has
     * every '*' replaced by the current media server id and is appended, e.g. id abc turns x.*.y
     * into x.abc.y. getJSONObject and getJSONArray throw JSONException when a key is missing.
     */
    private ArrayList<String> getChannels(JSONObject result, Type type) throws JSONException {
        JSONObject resultHash = result.getJSONObject("result");
        ArrayList<String> channels = new Gson().fromJson(resultHash.getJSONArray("Channel").toString(), type);
        ArrayList<String> patternChannels = new Gson().fromJson(resultHash.getJSONArray("MediaServerChannelPattern").toString(), type);
        List<String> parsedPatternChannels = new FunctionalList<>(patternChannels)
                .map(new FunctionalList.Map<String, String>() {
                    @Override
                    public String run(String channel) {
                        return channel.replaceAll("\\*", SystemWorker.getCurrentMediaServerId());
                    }
                });
        channels.addAll(parsedPatternChannels);
        // Records which server the list was built for, so onServiceConnected reuses it only for
        // that server.
        sChannelsMediaServerId = SystemWorker.getCurrentMediaServerId();
        return channels;
    }

    protected Promise<Void, Void, Void> subscribeToEventChannels(List<String> channels) {
        // Every channel gets a listener that dispatches on the first character: '{' goes to
        // onJsonPosted, anything else to onSomethingPosted, and an empty message makes charAt
        // throw. mLongPollService must already be set, as it is inside onServiceConnected.
        HashMap<String, IListener<String>> channelListenerMap = new HashMap<>();
        for (String channel : channels) {
            Log.d(TAG, "Subscribing to " + channel);
            IListener<String> onEventComplete = new IListener<String>() {
                @Override
                public void onComplete(String message) {
                    if (message.charAt(0) == '{') {
                        onJsonPosted(message);
                    } else {
                        onSomethingPosted(message);
                    }
                }
            };
            channelListenerMap.put(channel, onEventComplete);
        }
        Promise<Void, Void, Void> promise = mLongPollService.addListeners(channelListenerMap);
        return promise;
    }

    public void onJsonPosted(String message) {
        Log.d(TAG, "JSON channel response");
        Log.d(TAG, message);
        JSONEvent newEvent;
        try {
            // Malformed JSON is logged and dropped without touching the idle countdown.
            newEvent = new Gson().fromJson(message, JSONEvent.class);
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
            return;
        }

        // Skip events that are not for the Media Server this device is attached to.
        if (SystemWorker.getCurrentMediaServerId() == null || !SystemWorker.getCurrentMediaServerId().equals(newEvent.MediaServerId)) {
            setupDelayedDisconnect();
            return;
        }
        // Iterate over a copy since listeners may be removed while processing
        for (final EventSequenceListener listener : new ArrayList<>(mEventSequenceListeners)) {
            // States are handled in order for each listener. Timeout is checked against the
            // current time per state. A timed-out listener gets onTimeout, leaves the list, and
            // break skips its remaining states.
            for (final EventInstanceState state : newEvent.InstanceState) {
                Log.d(TAG, "Action: " + state.Action);
                Log.d(TAG, "State: " + state.State);

                // The inner loop walks a copy of the list, so a listener that processEvent removes
                // still receives the later states of this same event.
                final long currentTime = new Date().getTime();
                if (listener.isTimedOut(currentTime)) {
                    listener.onTimeout();
                    mEventSequenceListeners.remove(listener);
                    break;
                }
                // Run on UI Thread in case they want to make UI Changes and register new listeners.
                if (mActivity != null) {
                    // Posted work runs later on the UI thread, so the broadcasts below can be sent
                    // before these processEvent calls run.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            processEvent(listener, state);
                        }
                    });
                } else {
                    processEvent(listener, state);
                }
            }
        }

        // Broadcast instance state change so it can update their UI if needed.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mActivity);
        Log.d(TAG, "Broadcasting instance state change");
        for (EventInstanceState state : newEvent.InstanceState) {
            broadcastInstanceStateChange(state, broadcastManager);
        }

        setupDelayedDisconnect();
    }

    /**
     * Sends one local broadcast per state with action UPDATE_INSTANCE_STATE and the state under
     * EVENT_INSTANCE_STATE_KEY; receivers registered for that action read it from that key.
     */
    protected void broadcastInstanceStateChange(EventInstanceState state, LocalBroadcastManager broadcastManager) {
        Intent intent = new Intent("UPDATE_INSTANCE_STATE");
        intent.putExtra("EVENT_INSTANCE_STATE_KEY", state);
        broadcastManager.sendBroadcast(intent);
    }

    protected void processEvent(EventSequenceListener listener, EventInstanceState state) {
        // true from onEvent means the listener is finished and leaves the list; false keeps it for
        // later events. The idle check is not rerun here; onJsonPosted does that after the loop.
        if (listener.onEvent(state)) {
            Log.d(TAG, "Event processed. Removing listener");
            mEventSequenceListeners.remove(listener);
        }
    }

    public void onSomethingPosted(String message) {
        Log.d(TAG, "Something posted: " + message);
        Log.d(TAG, "Number of listeners: " + mListeners.size());

        // Builds a new pull parser for each parse and rewraps any factory error as
        // RuntimeException.
        XmlParserCreator parserCreator = new XmlParserCreator() {
            @Override
            public XmlPullParser createParser() {
                try {
                    return XmlPullParserFactory.newInstance().newPullParser();
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };

        Event event;
        // Any parse failure is rethrown unchecked, so a bad XML message propagates to the caller
        // instead of being skipped.
        try {
            GsonXml gsonXml = new GsonXmlBuilder()
                    .setXmlParserCreator(parserCreator)
                    .setSameNameLists(true)
                    .setPrimitiveArrays(true)
                    .create();
            event = gsonXml.fromXml(message, Event.class);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        if (message == null) {
            return;
        }
        // Events with no action, an action name ACTIONS does not know, or a state STATES does not
        // know are ignored, and the idle check is not rerun.
        final Action action = event.getAction();
        if (action == null) {
            return;
        }
        final ACTIONS actionType = ACTIONS.fromString(action.getName());
        if (actionType == null) {
            return;
        }
        final STATES state = STATES.fromString(action.getState());
        if (state == null) {
            return;
        }

        // We run list backwards in case they want to remove a listener
        for (int i = (mListeners.size() - 1); i >= 0; i--) {
            // Removing index i only shifts later indices, which were already visited. With three
            // listeners, removing the one at index 2 leaves indices 0 and 1 untouched for the next
            // steps.
            final EventApiListener listener = mListeners.get(i);
            Log.d(TAG, "ActionType: " + actionType);
            // A listener needs both the same action and mediaServerIsCorrect to match.
            // stopListeningOn is checked right after onEvent is called or queued, so with an
            // activity the listener can leave the list before its onEvent runs on the UI thread.
            if (actionType.equals(listener.mAction) && listener.mediaServerIsCorrect(event)) {
                // Run on UI Thread in case they want to make UI Changes and register new listeners.
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Triggering listener onEvent method");
                            listener.onEvent(state, action);
                        }
                    });
                } else {
                    listener.onEvent(state, action);
                }

                if (listener.stopListeningOn(state)) {
                    Log.d(TAG, "Removing completed listener");
                    mListeners.remove(listener);
                }
            }
        }
        setupDelayedDisconnect();
    }

    private void setupDelayedDisconnect() {
        // Created lazily. The no-argument Handler binds to the Looper of the thread that first
        // calls this, and the idle runnable runs there.
        if (mIdleTimeoutHandler == null) {
            mIdleTimeoutHandler = new IdleTimeoutHandler();
        }
        // The countdown starts only when both lists are empty and none is pending. Any other case,
        // including empty lists with a countdown already pending, cancels the pending callback and
        // clears the flag, so the next empty-list call starts a fresh 30 second wait.
        if (mListeners.size() == 0 && mEventSequenceListeners.size() == 0 && !mIdleTimeoutHandler.isRunning) {
            // Wait 30 seconds of no new listeners before dropping the connection.
            Log.d(TAG, "No active listeners. Event worker will disconnect in " + IDLE_CONNECTION_TIMEOUT + "ms if no new listeners are added");
            mIdleTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Rechecks the action listener list when the callback fires, before
                    // disconnecting.
                    if (mListeners.size() == 0) {
                        Log.d(TAG, "Idle connection timeout exceeded. Disconnecting.");
                        disconnect();
                    }
                }
            }, IDLE_CONNECTION_TIMEOUT);
            mIdleTimeoutHandler.isRunning = true;
        } else {
            mIdleTimeoutHandler.removeCallbacksAndMessages(null);
            mIdleTimeoutHandler.isRunning = false;
        }
    }

    /**
     * Shared by both listener kinds so setupTimeout can schedule either one; a duration of zero or
     * less means no timeout task.
     */
    public interface Timeout {
        public void onTimeout();

        // Milliseconds
        public long timeoutDurationMS();
    }

    /**
     * Receives XML action events matching its action and server. It stays registered until
     * stopListeningOn returns true, it times out, or it is removed.
     */
    public static abstract class EventApiListener implements EventWorker.Timeout  {
        private final ACTIONS mAction;
        private final long mTimeout;
        private final String mMediaServerId;

        // Default no timeout
        public EventApiListener(ACTIONS action) {
            // The current media server id is captured at construction, so a listener created
            // before a server switch keeps matching the old id.
            this(action, 0, SystemWorker.getCurrentMediaServerId());
        }

        public EventApiListener(ACTIONS action, long timeoutSeconds) {
            this(action, timeoutSeconds, SystemWorker.getCurrentMediaServerId());
        }

        public EventApiListener(final ACTIONS action, final long timeOutSeconds, String mediaServerId) {
            mAction = action;
            mTimeout = timeOutSeconds;
            mMediaServerId = mediaServerId;
        }

        // Runs on the UI thread when an activity is attached
        public abstract void onEvent(STATES state, Action action);

        @Override
        public void onTimeout() {
            // Optional. Do nothing if they don't define this method
        }

        // Timeout in milliseconds. 0 means no timeout
        @Override
        public long timeoutDurationMS() {
            return mTimeout;
        }

        // Returns whether or not we're done listening on the event. By default the listener keeps listening.
        public boolean stopListeningOn(STATES state) {
            return false;
        }

        public String getMediaServerId() {
            return mMediaServerId;
        }

        /**
         * An event with no media server id matches every listener; otherwise its id must equal the
         * captured one. A listener holding abc matches events with abc or with no id, but not xyz;
         * one holding null matches only events without an id.
         */
        public boolean mediaServerIsCorrect(Event event) {
            return (event.getMediaServerId() == null || event.getMediaServerId().equals(getMediaServerId()));
        }
    }

    /**
     * Holds the deferred and activity of a single bind, so its callbacks settle the promise of the
     * connect call that created it.
     */
    private class LongPollServiceConnection implements ServiceConnection {
        private final DeferredObject<Void, Void, Void> mDeferredObject;
        private final Base mActivity;

        public LongPollServiceConnection(DeferredObject<Void, Void, Void> onConnectedDeferred, Base activity) {
            mDeferredObject = onConnectedDeferred;
            mActivity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "Service connected!");
            mLongPollService = ((LongPollService.LongPollBinder) service).getService();

            // Cached channels are reused only when they were built for the current media server.
            // Otherwise they are fetched again, because the pattern channels contain that server's
            // id.
            if (sChannels != null && SystemWorker.getCurrentMediaServerId() != null && SystemWorker.getCurrentMediaServerId().equals(sChannelsMediaServerId)) {
                subscribeToEventChannels(sChannels).done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void aVoid) {
                        mDeferredObject.resolve(null);
                    }
                });
            } else {
                // The channel request goes out with an empty parameter list and this bind's
                // activity; onGetChannelsComplete leaves sChannels null when the response cannot
                // be parsed.
                final ApiCall request = new ApiCall(Request.Methods.EVENT_CHANNELS, new ArrayList(), mActivity);
                request.make(false).done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject jsonObject) {
                        onGetChannelsComplete(jsonObject);
                        if (sChannels == null) {
                            // The shared deferred is cleared only if it still belongs to this
                            // bind, so a newer connect keeps its own. The reject then reports the
                            // failure, and a later connect binds again.
                            if (mConnectingDeferred == mDeferredObject) {
                                mConnectingDeferred = null;
                            }
                            mDeferredObject.reject(null);
                            return;
                        }
                        subscribeToEventChannels(sChannels).done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void aVoid) {
                                mDeferredObject.resolve(null);
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "Service disconnected!");
            // Drops the service and the shared deferred so the next connect binds again instead of
            // returning the old promise.
            mLongPollService = null;
            mConnectingDeferred = null;
        }
    }

    /**
     * Facade of Timer to allow us to 'cancel' scheduled tasks
     */
    private class TimerFacade extends Timer {
        /**
         * java.util.Timer cannot schedule after cancel. Here cancel stops the wrapped timer and
         * swaps in a new one, so the facade stays usable for later timeouts.
         */
        private Timer mWrappedTimer;

        public TimerFacade(Timer timer) {
            setTimer(timer);
        }

        public void setTimer(Timer timer) {
            mWrappedTimer = timer;
        }

        @Override
        public void cancel() {
            mWrappedTimer.cancel();
            setTimer(new Timer());
        }

        @Override
        public int purge() {
            // This and every schedule override forward to the current wrapped timer, so tasks land
            // on the live one after any cancel.
            return mWrappedTimer.purge();
        }

        @Override
        public void schedule(TimerTask task, Date time) {
            mWrappedTimer.schedule(task, time);
        }

        @Override
        public void schedule(TimerTask task, long delay) {
            mWrappedTimer.schedule(task, delay);
        }

        @Override
        public void schedule(TimerTask task, long delay, long period) {
            mWrappedTimer.schedule(task, delay, period);
        }

        @Override
        public void schedule(TimerTask task, Date firstTime, long period) {
            mWrappedTimer.schedule(task, firstTime, period);
        }

        @Override
        public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
            mWrappedTimer.scheduleAtFixedRate(task, delay, period);
        }

        @Override
        public void scheduleAtFixedRate(TimerTask task, Date firstTime, long period) {
            mWrappedTimer.scheduleAtFixedRate(task, firstTime, period);
        }
    }

    /**
     * isRunning marks whether an idle disconnect callback is posted; setupDelayedDisconnect and
     * disconnect keep it in step with postDelayed and removeCallbacksAndMessages.
     */
    private class IdleTimeoutHandler extends Handler {
        public boolean isRunning = false;
    }
}
