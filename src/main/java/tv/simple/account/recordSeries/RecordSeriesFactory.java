/*
 * Chooses the record-series behaviour for a fragment by account type. The user type is looked up
 * through the fragment's base activity, and the returned promise resolves with a premium setup
 * variant or a basic upsell variant, or is rejected with null for any other type.
 */
package tv.simple.account.recordSeries;

import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.account.UserActionFactory;
import tv.simple.ui.fragment.recordSeries.RecordSeriesFragment;

public class RecordSeriesFactory
{
	public static Promise<RecordSeries, Void, Void> getInstance(final RecordSeriesFragment fragment)
	{
		final DeferredObject<RecordSeries, Void, Void> deferredObject = new DeferredObject<>();

		UserActionFactory.UserActionFactoryHelper.getUserType(fragment.getBaseActivity())
			.done(new DoneCallback<UserActionFactory.UserType>()
			{
				@Override
				public void onDone(UserActionFactory.UserType userType)
				{
					switch (userType)
					{
						case PREMIUM:
							deferredObject.resolve(new PremiumRecordSeries(fragment));
							break;
						case BASIC:
							deferredObject.resolve(new BasicRecordSeries(fragment));
							break;
						default:
							deferredObject.reject(null);
							break;
					}
				}
			});

		return deferredObject.promise();
	}
}
