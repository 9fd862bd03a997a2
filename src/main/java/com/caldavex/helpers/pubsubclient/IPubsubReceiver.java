/*
 * Callback passed to IPubsubClient.connect that receives each incoming message together with its
 * topic.
 */
package com.caldavex.helpers.pubsubclient;

public interface IPubsubReceiver {
    void receivedMessage(String topic, String message);
}
