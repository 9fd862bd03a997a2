/*
 * Stream server addresses of a media server: the access type, plus a stream base URL and a ping
 * URL for both local and remote access, all as strings. These are the five fields the content
 * StreamServer call re-serializes.
 */
package tv.simple.api.models.system;

public class StreamServer
{
    private String ServerAccessType;
    private String LocalStreamBaseURL;
    private String LocalPingURL;
    private String RemoteStreamBaseURL;
    private String RemotePingURL;

    public String getServerAccessType() {
        return ServerAccessType;
    }

    public String getLocalStreamBaseURL() {
        return LocalStreamBaseURL;
    }

    public String getLocalPingURL() {
        return LocalPingURL;
    }

    public String getRemoteStreamBaseURL() {
        return RemoteStreamBaseURL;
    }

    public String getRemotePingURL() {
        return RemotePingURL;
    }
}
