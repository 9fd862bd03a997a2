/*
 * Playback starter for premium accounts: the stream base URL is accepted whether the media server
 * is reached locally or remotely. Only a missing connection, or a failed lookup, rejects, with a
 * server-not-found dialog built on the same Base.
 */
package tv.simple.account.beginPlayback;

import com.caldavex.helpers.activity.Base;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.account.UserAction;
import tv.simple.dialogs.MediaServerNotFound;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;
import tv.simple.model.system.StreamServer;

public class PremiumBeginPlayback extends BeginPlayback {

    protected PremiumBeginPlayback(Base base, StreamServer streamServer) {
        super(base, streamServer);
    }

    @Override
    public Promise<String, SimpleTvConfirmationDialog, Void> getBaseStreamURL() {
        final DeferredObject<String, SimpleTvConfirmationDialog, Void> deferredObject =
                new DeferredObject<>();

        checkConnection(new UserAction<Base>(mBase, mStreamServer) {
            @Override
            public void onRemote(String url) {
                // Unlike the basic tier, a remote URL is allowed and resolved as is.
                deferredObject.resolve(url);
            }

            @Override
            public void onLocal(String url) {
                deferredObject.resolve(url);
            }

            @Override
            public void onDisconnected() {
                deferredObject.reject(new MediaServerNotFound(mBase));
            }
        });
        return deferredObject.promise();
    }
}
