/*
 * Combines several senders into one, answering availability and receiver queries by fanning out to
 * every member and merging the resulting promises. Members are added through addSender and kept in
 * a FunctionalList; each query maps every member to its promise and waits on all of them with a
 * jdeferred DeferredManager. Sending, connection state and play filtering are not delegated: send
 * does nothing, isConnected is false, the button is a blank View and playback always runs locally.
 */
package tv.simple.bigscreen;

import android.content.Context;
import android.view.View;

import com.caldavex.helpers.utility.FunctionalList;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.jdeferred.multiple.OneResult;

import tv.simple.model.PlayerViewModel;
import tv.simple.model.StreamInfo;

public class SenderGroup extends Sender {
    /**
     * Insertion order decides the order in which receivers appear in getReceivers.
     */
    private FunctionalList<Sender> mSenders = new FunctionalList<>();

    public SenderGroup(Context context) {
        super(context);
    }

    public void addSender(Sender sender) {
        mSenders.add(sender);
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
        return Receiver.TYPE.ALL;
    }

    @Override
    public Promise<Boolean, Exception, Notification> receiversAvailable() {
        // A separate deferred is returned so callers see a single Boolean instead of the combined
        // MultipleResults.
        final DeferredObject<Boolean, Exception, Notification> outDeferred = new DeferredObject<>();
        List<Promise<Boolean, Exception, Notification>> promises = mSenders.map(new FunctionalList.Map<Sender, Promise<Boolean, Exception, Notification>>() {
            @Override
            public Promise<Boolean, Exception, Notification> run(Sender sender) {
                return sender.receiversAvailable();
            }
        });

        // The combined wait fails as soon as one member rejects, so one failing sender fails the
        // whole query even if another reports receivers.
        new DefaultDeferredManager()
                .when(promises.toArray(new Promise[promises.size()]))
                .<Boolean, Exception, Notification>then(new DonePipe<MultipleResults, Boolean, Exception, Notification>() {
                    @Override
                    public org.jdeferred.Deferred<Boolean, Exception, Notification> pipeDone(MultipleResults oneResults) {
                        Deferred deferred;

                        // Resolves true at the first member reporting true: results [false, true]
                        // give true, and [false, false] give false.
                        for (OneResult result : oneResults) {
                            if ((Boolean) result.getResult()) {
                                deferred = outDeferred.resolve(true);
                                return deferred;
                            }
                        }

                        deferred = outDeferred.resolve(false);
                        return deferred;
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onFail(Object reject) {
                        // The failure arrives as a OneReject wrapping the failing member's reject
                        // value; it is unwrapped and cast to this class's Exception type.
                        outDeferred.reject((Exception) ((OneReject) reject).getReject());
                    }
                });

        return outDeferred;
    }

    @Override
    public Promise<List<Receiver>, Exception, Notification> getReceivers() {
        final DeferredObject<List<Receiver>, Exception, Notification> outDeferred = new DeferredObject<>();
        List<Promise<List<Receiver>, Exception, Notification>> promises = mSenders.map(new FunctionalList.Map<Sender, Promise<List<Receiver>, Exception, Notification>>() {
            @Override
            public Promise<List<Receiver>, Exception, Notification> run(Sender sender) {
                return sender.getReceivers();
            }
        });

        new DefaultDeferredManager()
                .when(promises.toArray(new Promise[promises.size()]))
                .done(new DoneCallback<MultipleResults>() {
                    @Override
                    public void onDone(MultipleResults oneResults) {
                        // Concatenates each member's list in member order; for example, [a] and
                        // [b, c] give [a, b, c].
                        ArrayList<Receiver> outReceivers = new ArrayList<>();
                        for (OneResult result : oneResults) {
                            outReceivers.addAll((List<Receiver>) result.getResult());
                        }

                        outDeferred.resolve(outReceivers);
                    }
                })
                .fail(new FailCallback<OneReject>() {
                    @Override
                    public void onFail(OneReject oneReject) {
                        outDeferred.reject((Exception) oneReject.getReject());
                    }
                });

        return outDeferred;
    }

    @Override
    public View getButton() {
        // A fresh empty View on each call, so the group shows no real cast button.
        View button = new View(getContext());
        return button;
    }

    @Override
    public void filterPlayCommand(Runnable playLocal, PlayerViewModel playerViewModel) {
        // The group never routes playback to a receiver.
        playLocal.run();
    }
}
