/*
 * Groups a server's stream profiles and its processing policy. Either one is null when its key is
 * absent from the JSON.
 */
package tv.simple.model.system;

import java.io.Serializable;

public class ProcessingConfig implements Serializable {

    private StreamProfiles StreamProfiles;
    private ProcessingPolicy ProcessingPolicy;

    public StreamProfiles getStreamProfiles() {
        return StreamProfiles;
    }
    
    public ProcessingPolicy getProcessingPolicy(){
    	return ProcessingPolicy;
    }
}
