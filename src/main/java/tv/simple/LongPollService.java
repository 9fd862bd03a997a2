/*
 * Keeps a pubsub client connected while the service is bound and passes each received message to
 * the listeners registered for its channel. Listeners sit in a map keyed by channel name. Each add
 * or remove compares the map's keys with the channel set last sent to the client. When the two
 * differ, a background task waits for the connection promise and sends the full key set. Binding
 * has to start that promise first, because it is created only inside the connect task; updates
 * before then are only logged.
 */
package tv.simple;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.listener.Listener;
import com.caldavex.helpers.pubsubclient.IPubsubClient;
import com.caldavex.helpers.pubsubclient.IPubsubReceiver;
import com.caldavex.helpers.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.api.event.PubsubClientFactory;

public class LongPollService extends Service implements IPubsubReceiver {

    private static final String TAG = "LONG-POLLING-SERVICE";

    /**
     * Assigned on the background thread just before connect is called and resolved in
     * onPostExecute once connect returns, so it stays null until the first bind's task starts
     * running.
     */
    private Promise<Void,Void,Void> mWhenConnecting;

    /**
     * Channel names last sent to the client, recorded only after a successful update.
     */
    private ArrayList<String> mChannelSubscriptions = new ArrayList<>();
    private IPubsubClient mPubsubClient;

    // Binder given to clients
    private final IBinder mBinder = new LongPollBinder();

    /**
     * A channel key stays in the map when its list empties through removeListener, so that channel
     * stays subscribed.
     */
    private final HashMap<String,List<IListener<String>>> mListeners = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "Service created!");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disconnect off the main thread
        new AsyncTask<IPubsubReceiver,Void,Void>() {
            @Override
            protected Void doInBackground(IPubsubReceiver... params) {
                try {
                    mPubsubClient.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute(this);

        Log.d(TAG, "Service Destroyed!");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service onStartCommanded!!");
        return super.onStartCommand(intent, flags, startId);
    }

    public class LongPollBinder extends Binder {
        public LongPollService getService() {
            // Return this service instance so clients can call public methods
            return LongPollService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Service bound!");

        // Each bind takes the client from the factory again and starts a new connect task.
        mPubsubClient = PubsubClientFactory.getInstance();

        final DeferredObject<Void,Void,Void> deferred = new DeferredObject<>();

        //Connect the pubsub client in the background
        new AsyncTask<IPubsubReceiver,Void,Void>() {
            @Override
            protected Void doInBackground(IPubsubReceiver... input) {
                mWhenConnecting = deferred.promise();

                mPubsubClient.connect(input[0]);

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);

                deferred.resolve(null);
            }
        }.execute(LongPollService.this);

        return mBinder;
    }

    @Override
    public void receivedMessage(String channel, String message) {
        Log.d(TAG, "Message received");
        Log.d(TAG, "channel = " + channel);
        Log.d(TAG, "message = " + message);

        // Messages on a channel with no entry are dropped.
        if(mListeners.get(channel) != null) {
            for(IListener<String> listener : mListeners.get(channel)) {
                listener.onComplete(message);
            }
        }
    }

    /**
     * Registers the listener and starts an update, discarding its promise.
     */
    public void addListener(String name, Listener<?,String> listener) {
        addSubscription(name, listener);

        Log.d(TAG, "Added a listener");

        updateSubscriptions();
    }

    /**
     * Registers every entry before a single update; the promise resolves when the update task
     * finishes, or at once if the channel set is unchanged.
     */
    public <ListenerType> Promise<Void,Void,Void> addListeners(HashMap<String,IListener<String>> listenerMap) {

        for(Map.Entry<String, IListener<String>> entry : listenerMap.entrySet()) {
            addSubscription(entry.getKey(), entry.getValue());
        }

        return updateSubscriptions();
    }

    /**
     * A listener equal to one already in the channel's list is not added twice, though the same
     * listener may sit under several channels.
     */
    private void addSubscription(String name, IListener<String> listener) {
        if(mListeners.get(name) == null) {
            mListeners.put(name, new ArrayList<IListener<String>>());
        }

        if(!mListeners.get(name).contains(listener)) {
            mListeners.get(name).add(listener);
        }
    }

    private Promise<Void,Void,Void> updateSubscriptions() {
        DeferredObject<Void,Void,Void> deferred = new DeferredObject<>();

        // Set equality regardless of order or duplicates: with subscriptions [a, b] and keys {b,
        // a} it resolves with no call to the client, while keys {a, b, c} start an update.
        if (mChannelSubscriptions.containsAll(mListeners.keySet()) && mListeners.keySet().containsAll(mChannelSubscriptions)) {
            deferred.resolve(null);
        } else {

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if (mWhenConnecting != null) {
                        try {
                            // Wait here for the connection, so that the update below runs on this thread and not on the main one
                            mWhenConnecting.waitSafely();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // After waitSafely the promise is normally resolved, so jdeferred runs
                        // this callback right away on this thread; if the wait was interrupted, it
                        // runs later on whichever thread resolves the promise.
                        mWhenConnecting.done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void aVoid) {
                                try {
                                    Log.d(TAG, "Updating subscriptions");

                                    // Sends the whole current channel set, not only the added or
                                    // removed names.
                                    mPubsubClient.updateSubscription(mListeners.keySet().toArray(new String[mListeners.keySet().size()]));

                                    // Left unchanged when the call throws, so the next comparison
                                    // still differs and the update is tried again.
                                    mChannelSubscriptions = new ArrayList<> (mListeners.keySet());

                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        Log.d(TAG, "Failed to update subscriptions, because the service has not started connecting yet");
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Resolves also when the update was skipped for lack of a connection, so
                    // resolution alone does not mean the client got the new channels.
                    deferred.resolve(null);
                }

            }.execute();
        }

        return deferred.promise();
    }

    /**
     * With both arguments, removes one listener from that channel; with only a name, drops the
     * channel and all its listeners; with only a listener, removes it from the first channel list
     * holding it and stops there.
     */
    public void removeListener(String name, Listener<?,String> listener) {

        if(name != null && listener != null) {
            if(mListeners.get(name) != null) {
                mListeners.get(name).remove(listener);
            }
        } else if(name != null) {
            mListeners.remove(name);
        } else if(listener != null) {
            for(List<IListener<String>> list : mListeners.values()) {
                if(list.remove(listener)) {
                    break;
                }
            }
        }

        updateSubscriptions();
    }
}
