/*
 * Checks that setData calls each registered observer once, even when the same observer registered
 * twice.
 */
package tv.simple.ui.fragment.detail;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.simple.model.GroupDetail;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DetailDataControllerFragmentTest {

	@Test
	public void newDataReachesEachObserverOnceHoweverOftenItRegistered() {
		final int[] changes = new int[1];
		DetailDataControllerFragment.IDataStateChangeObserver observer = new DetailDataControllerFragment.IDataStateChangeObserver() {
			@Override
			public void onDataSetChanged() {
				changes[0]++;
			}
		};
		DetailDataControllerFragment controller = new DetailDataControllerFragment();
		controller.registerDataChangeObserver(observer);
		// The second registration of the same observer must not add a second call.
		controller.registerDataChangeObserver(observer);

		controller.setData(new GroupDetail());
		assertEquals(1, changes[0]);
	}
}
