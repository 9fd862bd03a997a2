/*
 * Checks the string conversions of the Constants types. Each INSTANCE_STATE reads back from its
 * own toString, the lower-case "inrecord" still maps to IN_RECORD, and unknown or null text falls
 * back to NONE. ERROR_STATE is SUCCESS for null or "Success" but not for "Failed", and a
 * RECORD_ACTIONS constant equals its wire string.
 */
package tv.simple.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.simple.config.Constants.ERROR_STATE;
import tv.simple.config.Constants.INSTANCE_STATE;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConstantsTest {

	@Test
	public void instanceStatesReadBackTheirWireValueAndFallBackToNone() {
		for (INSTANCE_STATE state : INSTANCE_STATE.values()) {
			assertEquals(state, INSTANCE_STATE.fromString(state.toString()));
		}
		assertEquals(INSTANCE_STATE.IN_RECORD, INSTANCE_STATE.fromString("inrecord"));
		assertEquals(INSTANCE_STATE.NONE, INSTANCE_STATE.fromString("Deleted"));
		assertEquals(INSTANCE_STATE.NONE, INSTANCE_STATE.fromString(null));
	}

	@Test
	public void errorStateIsSuccessOnlyWithoutErrorAndRecordActionsEqualTheirStrings() {
		assertEquals(ERROR_STATE.SUCCESS, ERROR_STATE.fromString(null));
		assertEquals(ERROR_STATE.SUCCESS, ERROR_STATE.fromString("Success"));
		assertNotEquals(ERROR_STATE.SUCCESS, ERROR_STATE.fromString("Failed"));
		// The constant is compared with String.equals, so the field holds the wire text itself.
		assertTrue(Constants.RECORD_ACTIONS.SERIES_FIRST_RUN_ONLY.equals("SeriesFirstRunOnly"));
	}
}
