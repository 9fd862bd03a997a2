/*
 * List of channels as Gson reads it from a "Channels" key.
 */
package tv.simple.model.system;

import java.util.List;

public class EventChannels {

    private List<Channel> Channels;

    public List<Channel> getChannels() {
        return Channels;
    }
}
