/*
 * Wraps the list of StreamProfile entries, read from the key "StreamProfile".
 */
package tv.simple.api.models.system;

import java.util.List;

public class StreamProfiles
{
    private List<StreamProfile> StreamProfile;

    public List<StreamProfile> getStreamProfile() {
        return StreamProfile;
    }
}
