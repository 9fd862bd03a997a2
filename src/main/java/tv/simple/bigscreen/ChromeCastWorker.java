/*
 * Decides whether casting is supported by asking the system worker for the current media server
 * and turning its hardware generation into a promise outcome. Callers branch on done versus fail,
 * because the promise carries no value either way.
 */
package tv.simple.bigscreen;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.model.system.MediaServer;
import tv.simple.worker.SystemWorker;

public class ChromeCastWorker {
    public Promise<Void, Void, Void> isSupported() {
        final DeferredObject<Void, Void, Void> deferred = new DeferredObject<>();
        new SystemWorker(null).getCurrentMediaServer()
                .done(new DoneCallback<MediaServer>() {
                    @Override
                    public void onDone(MediaServer mediaServer) {
                        // Generation 1 is the only value that rejects; any other number resolves.
                        if(1 == mediaServer.getHardwareGeneration()){
                            deferred.reject(null);
                        }else{
                            deferred.resolve(null);
                        }
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onFail(Object result) {
                        // A failed server lookup is treated the same as an unsupported server.
                        deferred.reject(null);
                    }
                });
        return deferred.promise();
    }
}
