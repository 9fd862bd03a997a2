/*
 * Single channel name, read from the "@Channel" key.
 */
package tv.simple.model.system;

import com.google.gson.annotations.SerializedName;

public class Channel {
    @SerializedName("@Channel")
    private String Channel;

    public String getChannel() {
        return Channel;
    }
}
