/*
 * Tests start, sign-in and sign-out through the Launcher in mApp and the inherited helpers, and
 * read the saved sign-in through LoginEditor on the top activity. Some tests change the saved
 * sign-in and then start a second Launcher, to see what a fresh start makes of it.
 */
package tv.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.caldavex.helpers.activity.Base;

import org.junit.Test;

import tv.simple.ui.activity.Authorization;
import tv.simple.ui.activity.LiveTv;
import tv.simple.ui.activity.Settings;
import tv.simple.worker.sharedPreferences.LoginEditor;

/** Start, sign in, sign out. */
public class StartTest extends JobTestBase {

	private String savedSignIn() {
		// The cast needs the top activity to extend Base.
		return new LoginEditor((Base) mApp.top()).getUserAuthenticationString();
	}

	@Test
	public void startWithoutSavedSignInOpensSignIn() {
		assertTrue(mApp.start() instanceof Authorization);
	}

	@Test
	public void signInOpensLiveTvAndTheNextStartRestoresIt() {
		assertTrue(signIn() instanceof LiveTv);
		assertFalse(savedSignIn().isEmpty());
		// A second Launcher starts from an empty stack, while the saved sign-in from the first one
		// is still there.
		assertTrue(new Launcher().start() instanceof LiveTv);
	}

	@Test
	public void savedSignInThatTheServerRefusesIsCleared() {
		mApp.start();
		// Starting first gives a Base activity for LoginEditor; the saved password is then
		// overwritten.
		new LoginEditor((Base) mApp.top()).setUserAuthenticationString(EMAIL, "wrong");
		final Launcher next = new Launcher();
		assertTrue(next.start() instanceof Authorization);
		// Read through next.top(), since next holds the screens of the restart.
		assertEquals("", new LoginEditor((Base) next.top()).getUserAuthenticationString());
	}

	@Test
	public void accountWithoutMediaServersGetsTheAlert() {
		mApp.start();
		new LoginEditor((Base) mApp.top()).setUserAuthenticationString("nobox@example.com", PASSWORD);
		new Launcher().start();
		assertTrue(dialog() != null);
		assertEquals(mApp.top().getString(R.string.no_media_servers_attached), text(dialog().getWindow().getDecorView(), android.R.id.message));
	}

	@Test
	public void signInScreenMadeAgainAfterProcessDeathStillSignsIn() {
		assertTrue(mApp.start() instanceof Authorization);
		// The sign-in screen is destroyed after saving its state and made again from that Bundle;
		// typing and submitting must still work.
		assertTrue(mApp.restoreAfterProcessDeath() instanceof Authorization);
		type(R.id.login_login, EMAIL);
		type(R.id.login_password, PASSWORD);
		assertTrue(click(R.id.login_submit) instanceof LiveTv);
	}

	@Test
	public void wrongPasswordShowsTheInvalidSignInAndStays() {
		assertTrue(signIn(EMAIL, "wrong") instanceof Authorization);
		assertTrue(shown(mApp.top(), R.id.login_error));
		assertEquals(mApp.top().getString(R.string.err_sign_in_invalid), text(mApp.top().getWindow().getDecorView(), R.id.login_error));
	}

	@Test
	public void emptyFieldIsRefused() {
		assertTrue(signIn(EMAIL, "") instanceof Authorization);
		assertTrue(shown(mApp.top(), R.id.login_error));
	}

	private void signOut() {
		// Confirms the sign-out dialog; both sign-out paths end here and must leave an empty saved
		// sign-in.
		final Activity screen = answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen instanceof Authorization);
		assertEquals("", savedSignIn());
	}

	@Test
	public void signOutFromTheSideMenu() {
		signIn();
		click(R.id.title_bar_icon_1);
		click(R.id.menu_item_log_out);
		signOut();
	}

	@Test
	public void signOutFromSettings() {
		signIn();
		click(R.id.title_bar_icon_1);
		assertTrue(click(R.id.menu_item_settings) instanceof Settings);
		clickText(mApp.top().getString(R.string.settings_logout_link));
		signOut();
	}
}
