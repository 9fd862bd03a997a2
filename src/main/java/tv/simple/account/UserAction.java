/*
 * Runs a stream server connection check and routes its outcome to one of three callbacks. A
 * subclass supplies the callbacks, and the Base and StreamServer it was built with drive the
 * lookup; MediaServerWorker resolves the stream base info, and its location picks local, remote or
 * disconnected.
 */
package tv.simple.account;

import com.caldavex.helpers.activity.Base;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

import tv.simple.model.system.StreamServer;
import tv.simple.worker.MediaServerWorker;

public abstract class UserAction<BaseType extends Base> implements IUserAction {

    protected final BaseType mBase;
    protected final StreamServer mStreamServer;

    public UserAction(BaseType base, StreamServer streamServer) {
        mBase = base;
        mStreamServer = streamServer;
    }

    public void checkConnection() {
       // Reports to this object's own callbacks.
       checkConnection(this);
    }

    /**
     * This overload lets another IUserAction receive the outcome while this object's Base and
     * StreamServer drive the lookup.
     */
    public void checkConnection(final IUserAction userAction) {
        new MediaServerWorker(mBase)
                .getStreamBaseURL(mStreamServer)
                .done(new DoneCallback<MediaServerWorker.StreamBaseInfo>() {
                    @Override
                    public void onDone(MediaServerWorker.StreamBaseInfo streamBaseInfo) {
                        switch (streamBaseInfo.location) {
                            case LOCAL:
                                userAction.onLocal(streamBaseInfo.url);
                                break;
                            case REMOTE:
                                userAction.onRemote(streamBaseInfo.url);
                                break;
                            case DISCONNECTED:
                                userAction.onDisconnected();
                                break;
                        }
                    }
                }).fail(new FailCallback<Void>(){
                    @Override
                    public void onFail(Void v) {
                        // A failed lookup is reported the same way as a DISCONNECTED location.
                        userAction.onDisconnected();
                    }
                });
    }


    public abstract void onLocal(String url);
    public abstract void onRemote(String url);
    public abstract void onDisconnected();
}
