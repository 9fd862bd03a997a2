/*
 * Root of the system model, wrapping the MediaServers list read from the key "MediaServers".
 */
package tv.simple.api.models.system;

public class System
{
    private MediaServers MediaServers;

    public MediaServers getMediaServers() {
        return MediaServers;
    }
}
