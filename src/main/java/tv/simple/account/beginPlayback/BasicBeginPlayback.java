/*
 * Playback starter for basic accounts: the stream base URL is given only when the media server is
 * reached locally. A remote connection rejects with a dialog saying remote playback is not
 * allowed, and no connection rejects with a server-not-found dialog.
 */
package tv.simple.account.beginPlayback;

import com.caldavex.helpers.activity.Base;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.account.UserAction;
import tv.simple.dialogs.MediaServerNotFound;
import tv.simple.dialogs.RemotePlaybackNotAllowed;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;
import tv.simple.model.system.StreamServer;

public class BasicBeginPlayback extends BeginPlayback {

    protected BasicBeginPlayback(Base player, StreamServer streamServer) {
        super(player, streamServer);
    }

    @Override
    public Promise<String, SimpleTvConfirmationDialog, Void> getBaseStreamURL() {
        final DeferredObject<String, SimpleTvConfirmationDialog, Void> deferredObject =
                new DeferredObject<>();

        // Each call makes a fresh UserAction whose callbacks settle this call's deferred;
        // checkConnection then runs the lookup on it.
        checkConnection(new UserAction<Base>(mBase, mStreamServer) {

            @Override
            public void onRemote(String url) {
                deferredObject.reject(new RemotePlaybackNotAllowed(mBase));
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
