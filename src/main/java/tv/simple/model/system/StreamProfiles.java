/*
 * Holder for the list of stream profiles under a "StreamProfile" key.
 */
package tv.simple.model.system;

import java.io.Serializable;
import java.util.List;

public class StreamProfiles implements Serializable {

    private List<StreamProfile> StreamProfile;

    public List<StreamProfile> getStreamProfile() {
        return StreamProfile;
    }
}
