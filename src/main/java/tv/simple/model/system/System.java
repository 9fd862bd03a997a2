/*
 * Top-level holder for media servers. Within this package, the class name System hides
 * java.lang.System.
 */
package tv.simple.model.system;

import java.io.Serializable;

public class System implements Serializable {
    private MediaServers MediaServers;

    public MediaServers getMediaServers() {
        return MediaServers;
    }
}
