/*
 * Target of the XML parse in the event Channels call: lists of channel strings and media-server
 * channel patterns.
 */
package tv.simple.api.models.system;

import java.util.List;

public class EventChannels
{
    private List<String> Channel;
    private List<String> MediaServerChannelPattern;

    public List<String> getChannel() {
        return Channel;
    }

    public List<String> getMediaServerChannelPattern() {
        return MediaServerChannelPattern;
    }
}
