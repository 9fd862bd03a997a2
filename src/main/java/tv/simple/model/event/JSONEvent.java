/*
 * Top-level JSON body that groups a list of instance-state changes under one MediaServerId.
 */
package tv.simple.model.event;

import java.util.List;

public class JSONEvent {
    public List<EventInstanceState> InstanceState;
    public String MediaServerId;
}
