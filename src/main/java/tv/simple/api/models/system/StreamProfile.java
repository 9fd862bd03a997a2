/*
 * One stream profile: its name, local and remote playback ranks, whether it is processed on
 * demand, and whether it is the default. IsDefault is declared below its getter, which makes no
 * difference to Gson.
 */
package tv.simple.api.models.system;

public class StreamProfile
{
    private String Name;
    private Integer LocalPlaybackRank;
    private Integer RemotePlaybackRank;
    private Boolean ProcessOnDemand;

    public String getName() {
        return Name;
    }

    public Integer getLocalPlaybackRank() {
        return LocalPlaybackRank;
    }

    public Integer getRemotePlaybackRank() {
        return RemotePlaybackRank;
    }

    public Boolean getProcessOnDemand() {
        return ProcessOnDemand;
    }

    public Boolean getIsDefault() {
        return IsDefault;
    }

    private Boolean IsDefault;
}
