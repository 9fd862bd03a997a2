/*
 * Channel keeps a list of subscribers for each integer event code, and every subscriber in the
 * list takes the same data type. Adding, triggering and removing all look up that per-code list.
 * addSubscriber and trigger create the list the first time a code is seen. Triggering hands the
 * data to each subscriber synchronously, in registration order. It returns how many subscribers
 * the list holds once delivery is done.
 */
package com.caldavex.helpers.events;

import android.util.SparseArray;

import com.caldavex.helpers.utility.Log;

import java.util.ArrayList;
import java.util.List;

class Channel<DataType> {
    private static final String TAG = "CHANNELS";

    /**
     * A code gets an entry the first time addSubscriber or trigger looks it up, so triggering a
     * code with no listeners still stores an empty list for it.
     */
    private SparseArray<List<EventBus.ChannelSubscriber<DataType>>> mChannels = new SparseArray<>();

    public int addSubscriber(int eventName, EventBus.ChannelSubscriber<DataType> subscriber){
        List<EventBus.ChannelSubscriber<DataType>> subscribers = getSubscribers(eventName);
        // A null subscriber is ignored, but the current count is still returned: two registered
        // subscribers plus a null one returns 2.
        if(subscriber != null) subscribers.add(subscriber);
        return subscribers.size();
    }

    public int trigger(int eventName, DataType data){
        List<EventBus.ChannelSubscriber<DataType>> subscribers = getSubscribers(eventName);
        // Iterates over a copy so that a subscriber adding or removing subscribers for this code
        // inside receive cannot break the loop; such changes take effect on the next trigger.
        for(EventBus.ChannelSubscriber<DataType> aSubscriber: new ArrayList<>(subscribers)){
            if(aSubscriber != null) aSubscriber.receive(data);
            else Log.d(TAG, "NULL TRIGGER!");
        }
        // Counted after delivery, so it includes any changes subscribers made during receive.
        int listeners = subscribers.size();
        Log.d(TAG, "TRIGGERED event code:" + eventName + " for, " + listeners + " listeners.");
        return listeners;
    }

    private List<EventBus.ChannelSubscriber<DataType>> getSubscribers(int eventName){
        List<EventBus.ChannelSubscriber<DataType>> channel = mChannels.get(eventName);
        if(channel == null){
            channel = new ArrayList<>();
            mChannels.put(eventName, channel);
        }
        return channel;
    }

    public void stopListening(int eventName, EventBus.ChannelSubscriber<DataType> subscriber){
        if(subscriber != null){
            List<EventBus.ChannelSubscriber<DataType>> references = new ArrayList<>();
            List<EventBus.ChannelSubscriber<DataType>> channel = mChannels.get(eventName);
            // nothing was ever registered for this event
            if(channel == null) return;
            for(EventBus.ChannelSubscriber<DataType> subscriberReference : channel){
                // Matches by equals and collects every match, so a subscriber registered twice is
                // removed twice; removal runs in a second pass to avoid changing the list while
                // iterating it.
                if(subscriber.equals(subscriberReference)) references.add(subscriberReference);
            }
            for(EventBus.ChannelSubscriber<DataType> subscriberReference : references){
                channel.remove(subscriberReference);
            }
        }
    }
}
