/*
 * Starts recording downloads through a bound DownloadService. The first download binds the service
 * and waits on a deferred that the service connection resolves when the binder arrives. Later
 * downloads use the stored binder directly. If the service's download promise fails, a
 * media-server-not-found confirmation is shown.
 */
package tv.simple.worker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.caldavex.helpers.activity.Base;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.impl.DeferredObject;

import tv.simple.DownloadService;
import tv.simple.dialogs.MediaServerNotFound;
import tv.simple.model.ItemInstance;
import tv.simple.model.system.StreamServer;

public class DownloadWorker {

   private final Base mContext;
   private final StreamServer mStreamServer;
   private DownloadService.DownloadServiceBinder mDownloadService;
   /**
    * Pending bind, resolved and cleared by onServiceConnected. A second download issued before
    * binding completes replaces it, so only the latest request's callback runs.
    */
   private DeferredObject<Void, Void, Void> mBindServiceDeferred;

   private final ServiceConnection mServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder downloadService) {
         mDownloadService = (DownloadService.DownloadServiceBinder) downloadService;
         if (mBindServiceDeferred != null) {
            mBindServiceDeferred.resolve(null);
            mBindServiceDeferred = null;
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         // With the binder cleared, the next download binds again.
         mDownloadService = null;
      }
   };

   public DownloadWorker(Base context, StreamServer streamServer) {
      mContext = context;
      mStreamServer = streamServer;
   }

   public void download(final ItemInstance instance, final String recordingName) {
      if (mDownloadService != null) {
         initiateDownload(instance, recordingName);
         return;
      }
      mBindServiceDeferred = new DeferredObject<Void, Void, Void>();
      // BIND_AUTO_CREATE creates the service if needed. initiateDownload runs from the connection
      // callback, so mDownloadService is already set by then.
      mContext.bindService(new Intent(mContext, DownloadService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
      mBindServiceDeferred.done(new DoneCallback<Void>() {
         @Override
         public void onDone(Void aVoid) {
            initiateDownload(instance, recordingName);
         }
      });
   }

   private void initiateDownload(final ItemInstance instance, final String recordingName) {
      mDownloadService
              .download(mContext, mStreamServer, instance, recordingName)
              .fail(new FailCallback<Void>() {
                 @Override
                 public void onFail(Void aVoid) {
                    // Any failure of the service's download is reported as a missing media server.
                    showNoMediaServerFoundMessage();
                 }
              });
   }

   private void showNoMediaServerFoundMessage() {
      MediaServerNotFound mediaServerNotFoundMessage = new MediaServerNotFound(mContext);
      mediaServerNotFoundMessage.showConfirmation();
   }
}
