/*
 * Abstract base for a cast target, which keeps the sender that created it and borrows that
 * sender's Context. Subclasses supply identity, display text, availability and a button view.
 */
package tv.simple.bigscreen;

import android.content.Context;
import android.view.View;

public abstract class Receiver {
    public enum STATE {
        UNAVAILABLE,
        AVAILABLE,
        DISCONNECTED_AND_AVAILABLE,
        CONNECTED,
        SUSPENDED,
        DISCONNECTED,
        CONNECTING,
        IN_USE
    }

    /**
     * ALL is the type a SenderGroup reports for itself.
     */
    public enum TYPE {
        NONE,
        ALL,
        CHROMECAST
    }

    protected final Sender mSender;

    public Receiver(Sender sender) {
        mSender = sender;
    }

    /**
     * Throws NullPointerException if the receiver was built with a null sender.
     */
    protected Context getContext() {
        return mSender.getContext();
    }

    public abstract String getId();

    public abstract String getName();

    public abstract String getDescription();

    public abstract boolean isAvailable();

    public abstract View getButton();
}
