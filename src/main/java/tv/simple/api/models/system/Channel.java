/*
 * Holds a single channel string, read from the key "Channel".
 */
package tv.simple.api.models.system;

public class Channel
{
    private String Channel;

    public String getChannel() {
        return Channel;
    }
}
