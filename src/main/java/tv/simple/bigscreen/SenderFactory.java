/*
 * Creates senders, falling back to a NoOpSender whenever Google Play services are not available.
 * Each public get method wraps its construction in an ISenderCreator and hands it to guard, which
 * checks Play services first, so the creator runs only on SUCCESS. The no-argument form yields a
 * group holding one NoOpSender, the set form yields a group with one sender per requested type,
 * and the single-type form maps CHROMECAST to ChromeCastSender and every other type to NoOpSender.
 */
package tv.simple.bigscreen;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.caldavex.helpers.utility.Log;

import java.util.EnumSet;

import tv.simple.bigscreen.chomecast.ChromeCastSender;
import tv.simple.bigscreen.noop.NoOpSender;

public class SenderFactory {
    private final static String TAG = "SENDER_FACTORY";

    /**
     * Defers construction so that guard can skip it entirely when Play services are missing.
     */
    private interface ISenderCreator {
        public Sender create();
    }

    public static Sender get(final Context context) {
        return guard(context, new ISenderCreator() {
            @Override
            public Sender create() {
                SenderGroup sender = new SenderGroup(context);
                sender.addSender(new NoOpSender(context));
                return sender;
            }
        });
    }

    public static Sender get(final Context context, final EnumSet<Receiver.TYPE> types) {
        return guard(context, new ISenderCreator() {
            @Override
            public Sender create() {
                SenderGroup sender = new SenderGroup(context);

                for (Receiver.TYPE type : types) {
                    // Each nested call runs guard again, so the Play services check repeats per
                    // type. For example, {CHROMECAST, NONE} gives a group of one ChromeCastSender
                    // and one NoOpSender, and an empty set gives an empty group.
                    sender.addSender(get(context, type));
                }

                return sender;
            }
        });
    }

    public static Sender get(final Context context, final Receiver.TYPE type) {
        return guard(context, new ISenderCreator() {
            @Override
            public Sender create() {
                Sender sender;

                switch (type) {
                    case CHROMECAST:
                        sender = new ChromeCastSender(context);
                        break;
                    // NONE and ALL both land here, so asking for ALL as a single type does not
                    // build a group.
                    default:
                        sender = new NoOpSender(context);
                        break;
                }

                return sender;
            }
        });
    }

    private static Sender guard(Context context, ISenderCreator creator) {
        Sender result;
        // Any result other than SUCCESS counts as unavailable, including codes that only ask for
        // an update.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            Log.d(TAG, "Google play services is not available");
            result = new NoOpSender(context);
        } else {
            Log.d(TAG, "Google play services is available");
            result = creator.create();
        }

        return result;
    }
}
