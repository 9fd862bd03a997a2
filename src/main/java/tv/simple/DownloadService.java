/*
 * Bound service that downloads a stream through the system DownloadManager. A client binds, calls
 * download on the binder and gets a promise back. The service asks MediaServerWorker for the
 * stream server's base URL. If the server is reachable locally or remotely, it enqueues a download
 * of that URL joined with the item's stream location and resolves the promise. A disconnected
 * server rejects the promise instead.
 */
package tv.simple;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.caldavex.helpers.activity.Base;

import java.util.ArrayList;

import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.model.ItemInstance;
import tv.simple.model.system.StreamServer;
import tv.simple.worker.MediaServerWorker;

public class DownloadService extends Service {

    private final ArrayList<String> mActiveDownloads = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {

        return new DownloadServiceBinder();
    }

    public class DownloadServiceBinder extends Binder {

        public Promise<Void,Void,Void> download(Base activityContext, StreamServer streamServerContext, ItemInstance instance, String title) {
            // Created here so the caller gets the promise at once while the URL lookup runs.
            DeferredObject<Void,Void,Void> deferred = new DeferredObject<>();

            DownloadService.this.download(activityContext, streamServerContext, instance, title, deferred);

            return deferred.promise();
        }
    }

    public void download(
            Base activityContext, StreamServer streamServerContext,
            final ItemInstance instance,
            final String title, final DeferredObject<Void,Void,Void> deferred) {

        MediaServerWorker worker = new MediaServerWorker(activityContext);

        worker.getStreamBaseURL(streamServerContext).done(new DoneCallback<MediaServerWorker.StreamBaseInfo>() {
            @Override
            public void onDone(MediaServerWorker.StreamBaseInfo info) {
                switch(info.location) {
                    case LOCAL:
                    case REMOTE:
                        onStreamServerRetrieved(
                                info.url,
                                instance,
                                title);
                        // Resolution means the request was handed to DownloadManager, not that the
                        // file has finished; below API 9 nothing is enqueued but the promise still
                        // resolves.
                        deferred.resolve(null);
                        break;
                    case DISCONNECTED:
                        deferred.reject(null);
                        break;
                }
            }
        });
    }

    @TargetApi(11)
    public void onStreamServerRetrieved(String baseURL, final ItemInstance instance, String title) {
        // The request is built only on API 9 and up; setNotificationVisibility needs API 11, hence
        // the inner check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            //Start downloading with the DownloadManager
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(baseURL + instance.getStreamLocation(null)));
            request.setTitle(title);
            request.setVisibleInDownloadsUi(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            downloadManager.enqueue(request);

            // Titles are recorded in the order they are enqueued, and duplicates are kept.
            mActiveDownloads.add(title);
        }
    }

    @TargetApi(9)
    private Cursor getActiveDownloads() {
        Cursor cursor = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            DownloadManager.Query q = new DownloadManager.Query();

            // The status constants are bit flags, so OR-ing them matches downloads that are
            // paused, pending or running.
            q.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);

            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            cursor = downloadManager.query(q);
        }

        // Null below API 9.
        return cursor;
    }
}
