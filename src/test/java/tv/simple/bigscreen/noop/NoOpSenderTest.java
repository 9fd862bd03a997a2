/*
 * Checks that NoOpSender offers no receivers and no button, and that it plays locally by running
 * the given Runnable. The done callbacks must fire before the assertions. The promises therefore
 * have to be resolved already when they are returned; otherwise results stays null and the test
 * fails.
 */
package tv.simple.bigscreen.noop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.jdeferred.DoneCallback;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import tv.simple.bigscreen.Receiver;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NoOpSenderTest {

	@Test
	public void hasNoReceiversAndPlaysLocally() {
		NoOpSender sender = new NoOpSender(RuntimeEnvironment.getApplication());
		final Object[] results = new Object[2];
		sender.receiversAvailable().done(new DoneCallback<Boolean>() {
			@Override
			public void onDone(Boolean available) {
				results[0] = available;
			}
		});
		sender.getReceivers().done(new DoneCallback<List<Receiver>>() {
			@Override
			public void onDone(List<Receiver> receivers) {
				results[1] = receivers;
			}
		});
		assertEquals(Boolean.FALSE, results[0]);
		assertTrue(((List<?>) results[1]).isEmpty());
		assertNull(sender.getButton());

		final boolean[] playedLocally = new boolean[1];
		// The Runnable is the local play action. It must run even though the second argument is
		// null.
		sender.filterPlayCommand(new Runnable() {
			@Override
			public void run() {
				playedLocally[0] = true;
			}
		}, null);
		assertTrue(playedLocally[0]);
	}
}
