/*
 * Declares the contract of an event worker that connects with a Base and disconnects, and holds
 * event API and event sequence listeners. Four of its six methods return EventWorker; connect
 * returns a promise with no values.
 */
package tv.simple.worker;

import com.caldavex.helpers.activity.Base;

import org.jdeferred.Promise;

import tv.simple.worker.event.EventSequenceListener;

public interface IGenericContextEventWorker {

    public EventWorker registerEventApiListener(EventWorker.EventApiListener listener);

    public EventWorker removeEventApiListener(EventWorker.EventApiListener listener);

    public Promise<Void, Void, Void> connect(Base base);

    public EventWorker registerEventSequenceListener(EventSequenceListener listener);

    public EventWorker disconnect();

    public void removeEventSequenceListener(EventSequenceListener eventSequenceListener);
}
