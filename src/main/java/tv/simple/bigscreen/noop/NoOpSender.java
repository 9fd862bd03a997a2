/*
 * Every Sender operation gives an empty answer. Sending does nothing, the sender reports no
 * connection, type NONE and no button, and both promises come back already resolved, with false
 * and with an empty list. Callers waiting on them can go on at once.
 */
package tv.simple.bigscreen.noop;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.bigscreen.Receiver;
import tv.simple.bigscreen.Sender;
import tv.simple.model.PlayerViewModel;
import tv.simple.model.StreamInfo;

/**
 * The sender used when no cast receiver can be had: it has no receivers and never sends.
 */
public class NoOpSender extends Sender {

    public NoOpSender(Context context) {
        super(context);
    }

    @Override
    public void send(StreamInfo streamInfo) {
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public Receiver.TYPE getType() {
        return Receiver.TYPE.NONE;
    }

    @Override
    public View getButton() {
        return null;
    }

    @Override
    public Promise<Boolean, Exception, Notification> receiversAvailable() {
        return new DeferredObject<Boolean, Exception, Notification>()
                .resolve(false).promise();
    }

    @Override
    public Promise<List<Receiver>, Exception, Notification> getReceivers() {
        return new DeferredObject<List<Receiver>, Exception, Notification>()
                .resolve(new ArrayList<Receiver>()).promise();
    }

    @Override
    public void filterPlayCommand(Runnable playLocal, PlayerViewModel playerViewModel) {
        // With no receiver to forward to, the local play runnable runs at once, on the caller's
        // thread.
        playLocal.run();
    }
}
