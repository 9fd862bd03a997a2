/*
 * Serializable holder for the list of media servers under a "MediaServer" JSON key.
 */
package tv.simple.model.system;

import java.io.Serializable;
import java.util.List;

public class MediaServers implements Serializable {

    private List<MediaServer> MediaServer;

    public List<MediaServer> getMediaServer() {
        return MediaServer;
    }
}
