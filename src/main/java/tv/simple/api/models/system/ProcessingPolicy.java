/*
 * Processing policy stored as two raw strings, enabled stream profiles and scheduling, left
 * unparsed here.
 */
package tv.simple.api.models.system;

public class ProcessingPolicy
{
    private String EnabledStreamProfiles;
    private String Scheduling;

    public String getEnabledStreamProfiles() {
        return EnabledStreamProfiles;
    }

    public String getScheduling() {
        return Scheduling;
    }
}
