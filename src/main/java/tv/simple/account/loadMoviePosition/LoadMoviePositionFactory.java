/*
 * Picks the movie positioning strategy by account type, asynchronously. It asks for the user type,
 * and once that arrives it resolves the returned promise with a basic or premium positioner built
 * from the same playable, instance and item, or rejects it for any other type. Callers then call
 * resolvePosition on the resolved object.
 */
package tv.simple.account.loadMoviePosition;

import com.caldavex.helpers.activity.Base;

import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.account.UserActionFactory;
import tv.simple.model.Item;
import tv.simple.model.ItemInstance;
import tv.simple.ui.fragment.IPlayable;

public class LoadMoviePositionFactory
{
	public static Promise<LoadMoviePosition, Void, Void> getInstance(Base activity,
		final IPlayable playable,
		final ItemInstance instance,
		final Item item)
	{
		final DeferredObject<LoadMoviePosition, Void, Void> deferredObject = new DeferredObject<>();

		UserActionFactory.UserActionFactoryHelper.getUserType(activity)
			.done(new DoneCallback<UserActionFactory.UserType>()
			{
				@Override
				public void onDone(UserActionFactory.UserType userType)
				{
					switch (userType)
					{
						case BASIC:
							deferredObject.resolve(new BasicLoadMoviePosition(playable, instance, item));
							break;
						case PREMIUM:
							deferredObject.resolve(new PremiumLoadMoviePosition(playable, instance, item));
							break;
						default:
							// Rejection carries null, so fail callbacks get no reason.
							deferredObject.reject(null);
							break;
					}
				}
			});

		return deferredObject.promise();
	}
}
