/*
 * Processing section of a media server, holding its stream profiles and its processing policy.
 */
package tv.simple.api.models.system;

public class ProcessingConfig
{
    private StreamProfiles StreamProfiles;
    private ProcessingPolicy ProcessingPolicy;

    public StreamProfiles getStreamProfiles() {
        return StreamProfiles;
    }

    public ProcessingPolicy getProcessingPolicy() {
        return ProcessingPolicy;
    }
}
