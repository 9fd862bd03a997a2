/*
 * EventBus routes integer-coded events to subscribers through four independent Channels, one per
 * payload type: Boolean, Integer, String and none. The same event code used on two channels never
 * reaches the other channel's subscribers. Add and trigger methods both return the subscriber
 * count for that code, and triggering delivers synchronously. Only the String channel offers
 * removal.
 */
package com.caldavex.helpers.events;

public class EventBus {
    Channel<Boolean> mBooleanChannel = new Channel<>();
    Channel<Integer> mIntegerChannel = new Channel<>();
    Channel<String> mStringChannel = new Channel<>();
    Channel<Void> mVoidChannel = new Channel<>();

    public void removeStringSubscriber(int eventName, ChannelSubscriber<String> subscriber){
        mStringChannel.stopListening(eventName, subscriber);
    }
    public int addBooleanSubscriber(int eventName, ChannelSubscriber<Boolean> subscriber){
        return mBooleanChannel.addSubscriber(eventName, subscriber);
    }
    public int addIntegerSubscriber(int eventName, ChannelSubscriber<Integer> subscriber){
        return mIntegerChannel.addSubscriber(eventName, subscriber);
    }
    public int addStringSubscriber(int eventName, ChannelSubscriber<String> subscriber){
        return mStringChannel.addSubscriber(eventName, subscriber);
    }
    public int addVoidSubscriber(int eventName, ChannelSubscriber<Void> subscriber){
        return mVoidChannel.addSubscriber(eventName, subscriber);
    }
    public int triggerBooleanEvent(int eventName, Boolean data){
        return mBooleanChannel.trigger(eventName, data);
    }
    public int triggerIntegerEvent(int eventName, Integer data){
        return mIntegerChannel.trigger(eventName, data);
    }
    public int triggerStringEvent(int eventName, String data){
        return mStringChannel.trigger(eventName, data);
    }
    public int triggerVoidEvent(int eventName){
        // Subscribers on the void channel always receive null.
        return mVoidChannel.trigger(eventName, null);
    }

    /**
     * receive runs inside the trigger call, on the triggering thread.
     */
    public interface ChannelSubscriber<SubscriberDataType>{
        void receive(SubscriberDataType data);
    }
}
