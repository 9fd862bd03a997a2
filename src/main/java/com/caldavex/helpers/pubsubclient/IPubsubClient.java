/*
 * Contract for a publish/subscribe client. It connects with a receiver for incoming messages,
 * publishes messages to topics, changes its subscription to a given set of topics, and
 * disconnects.
 */
package com.caldavex.helpers.pubsubclient;

import java.io.IOException;
import java.net.MalformedURLException;

public interface IPubsubClient{
    public boolean connect(IPubsubReceiver receiver);
    public boolean publish(String topic, String message) throws MalformedURLException, IOException;
    public boolean disconnect() throws MalformedURLException, IOException;
    void updateSubscription(String[] topics) throws IOException, InterruptedException;
}
