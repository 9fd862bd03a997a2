/*
 * Wraps the list of MediaServer entries, read from the key "MediaServer".
 */
package tv.simple.api.models.system;

import java.util.List;

public class MediaServers
{
    private List<MediaServer> MediaServer;

    public List<MediaServer> getMediaServer() {
        return MediaServer;
    }
}
