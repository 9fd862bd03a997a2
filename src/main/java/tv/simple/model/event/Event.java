/*
 * Wraps one event as Gson reads it: its "@type", the media server id it came from, and its Action.
 */
package tv.simple.model.event;

import com.google.gson.annotations.SerializedName;

public class Event {
    @SerializedName("@type")
    private String type;
    private String mediaServerId;
    private Action action;

    public String getMediaServerId() {
        return mediaServerId;
    }

    public Action getAction() {
        return action;
    }
}
