/*
 * Checks that Duration.fromSeconds splits a count of seconds into day, hour, minute and second
 * parts.
 */
package com.caldavex.helpers.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DurationTest {

	@Test
	public void splitsSecondsIntoDaysHoursMinutesAndSeconds() {
		// (26*60+3)*60+4 = 93784 s: one day of 86400 leaves 7384 s, which is 2 h, 3 min and 4 s.
		final Duration duration = Duration.fromSeconds(((24 + 2) * 60 + 3) * 60 + 4);
		assertEquals(1, duration.getDays());
		assertEquals(2, duration.getHours());
		assertEquals(3, duration.getMinutes());
		assertEquals(4, duration.getSeconds());
	}
}
