/*
 * Abstract base for something that can stream content to receivers, sharing a Context, an error
 * listener and a connected listener with its subclasses. Each instance gets a random UUID at
 * construction; it is used only in log lines to tell instances apart. Subclasses report errors and
 * connection through the protected trigger methods, which do nothing when no listener is set.
 * Receiver discovery and availability come back as asynchronous promises.
 */
package tv.simple.bigscreen;

import android.content.Context;
import android.view.View;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Log;

import java.util.List;
import java.util.UUID;

import org.jdeferred.Promise;

import tv.simple.model.PlayerViewModel;
import tv.simple.model.StreamInfo;

public abstract class Sender {
    /**
     * Payload handed to the error listener; the empty default is overwritten by the constructor
     * argument, even when that argument is null.
     */
    public static class Error {
        public String Message = "";

        public Error(String message) {
            Message = message;
        }
    }

    protected IListener<Error> mOnErrorListener;
    protected IListener<Void> mOnConnectedListener;
    protected final Context mContext;

    /**
     * Inner, non-static classes, so each instance needs an enclosing Sender; they serve as the
     * reject and progress types of the promises below.
     */
    public class Exception {
        public String Message;
    }

    public class Notification<Payload> {
        public String Name;
        public Payload Data;
    }

    private final static String TAG = "SENDER";
    private final UUID mUUID;

    public Sender(Context context) {
        mContext = context;
        mUUID = UUID.randomUUID();
        Log.d(TAG, "Sender instance created: " + mUUID.toString());
    }

    public void setOnErrorListener(IListener<Error> onErrorListener) {
        // Replaces any earlier listener rather than adding a second one.
        mOnErrorListener = onErrorListener;
    }

    protected void triggerOnErrorListener(Error error) {
        if (mOnErrorListener != null) {
            mOnErrorListener.onComplete(error);
        }
    }

    public void setOnConnectedListener(IListener<Void> listener) {
        mOnConnectedListener = listener;
        Log.d(TAG, "Listener added: " + mUUID.toString());
    }

    protected void notifyConnectedListener() {
        Log.d(TAG, "Notify connection: " + mUUID.toString());
        if (mOnConnectedListener != null) {
            // The listener receives null, since its type is Void.
            mOnConnectedListener.onComplete(null);
        }
    }

    public Context getContext() {
        return mContext;
    }

    public abstract void send(StreamInfo streamInfo);

    public abstract boolean isConnected();

    public abstract Receiver.TYPE getType();

    public abstract View getButton();

    public abstract Promise<Boolean, Exception, Notification> receiversAvailable();

    public abstract Promise<List<Receiver>, Exception, Notification> getReceivers();

    /**
     * Implementations decide whether playLocal runs; SenderGroup always runs it.
     */
    public abstract void filterPlayCommand(Runnable playLocal, PlayerViewModel playerViewModel);
}
