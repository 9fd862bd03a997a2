/*
 * Works out the account tier as BASIC, PREMIUM or NONE from the cached premium flag that
 * SystemWorker returns, for factories that build tier-specific user actions from a Base and a
 * StreamServer.
 */
package tv.simple.account;

import com.caldavex.helpers.activity.Base;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.model.system.StreamServer;
import tv.simple.worker.SystemWorker;

public interface UserActionFactory<BaseType extends Base, ActionType extends UserAction> {
    Promise<ActionType, Void, Void> getInstance(BaseType base, StreamServer streamServer);

    public static enum UserType {
        BASIC,
        PREMIUM,
        NONE
    }

    public static class UserActionFactoryHelper {
        public static Promise<UserType, Void, Void> getUserType(Base base) {
            // The returned promise is only ever resolved, never rejected: a worker failure maps to
            // NONE, so callers need just a done callback.
            final DeferredObject<UserType, Void, Void> deferredObject = new DeferredObject<>();
            new SystemWorker(base)
                    .getCachedisPremiumUser()
                    .done(new DoneCallback<Boolean>() {
                        @Override
                        public void onDone(Boolean result) {
                            deferredObject.resolve(convertResultToUserType(result));
                        }
                    })
                    .fail(new FailCallback<Void>() {
                        @Override
                        public void onFail(Void result) {
                            deferredObject.resolve(UserType.NONE);
                        }
                    });
            return deferredObject.promise();
        }

        private static UserType convertResultToUserType(Boolean isPremium) {
            // A null flag gives NONE; true gives PREMIUM and false gives BASIC.
            return (null == isPremium) ?
                    UserType.NONE :
                    (isPremium) ?
                            UserType.PREMIUM :
                            UserType.BASIC;
        }

    }
}
