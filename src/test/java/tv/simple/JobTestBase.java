package tv.simple;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the job tests share: each starts from a fresh stand-in server (stubs/server) and the app's launcher,
 * and acts as a user would, through the views the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

	public static final String EMAIL = "viewer@example.com";
	public static final String PASSWORD = "simple123";

	protected final Launcher mApp = new Launcher();

	@Before
	public void resetStandIn() throws IOException, InterruptedException {
		// What airs follows the clock: a test starts clear of the next :00 or :30, so that none crosses it
		final long left = 1800 - System.currentTimeMillis() / 1000 % 1800;
		// At 1750 s into a half-hour only 50 s remain, so the test sleeps 51 s and starts just
		// past the boundary; with 120 s or more left it starts at once.
		if (left < 120) {
			Thread.sleep((left + 1) * 1000);
		}
		standIn("/test/reset");
	}

	/** A test-only call of the stand-in server, such as /test/reset or /test/premium/MS-0001. */
	protected static void standIn(final String path) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://directory.example" + path).openConnection();
		connection.setRequestMethod("POST");
		// Any status below 300 passes; a redirect or error stops the test before it acts on server
		// state it did not set.
		assertTrue(connection.getResponseCode() < 300);
		connection.disconnect();
	}

	/** Starts the app, signs in on its sign-in screen and returns the screen it opens. */
	protected Activity signIn(final String email, final String password) {
		mApp.start();
		type(R.id.login_login, email);
		type(R.id.login_password, password);
		// The result is whatever activity is on top once the app is quiet, not necessarily the one
		// the submit asked for.
		return click(R.id.login_submit);
	}

	protected Activity signIn() {
		return signIn(EMAIL, PASSWORD);
	}

	protected View view(final int id) {
		final View view = mApp.top().findViewById(id);
		assertTrue("no view " + id + " on " + mApp.top(), view != null);
		return view;
	}

	protected void type(final int id, final String text) {
		((TextView) view(id)).setText(text);
	}

	/** Clicks a view of the screen on top and runs the app until it waits again. */
	protected Activity click(final int id) {
		return click(view(id));
	}

	protected Activity click(final View view) {
		assertTrue(view.performClick());
		return mApp.settle();
	}

	/** Clicks the view that shows the text, as a user would tap it, and runs the app until it waits again. */
	protected Activity clickText(final String text) {
		View view = find(mApp.top().getWindow().getDecorView(), text);
		assertTrue("no view shows " + text + " on " + mApp.top(), view != null);
		// The text usually sits inside the clickable row, so the click goes to its nearest
		// ancestor that has a listener; the text needs one.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		return click(view);
	}

	/** The first view that shows the text, below the root. */
	protected static View find(final View view, final String text) {
		// Depth first, parent before children; the whole text must match exactly.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Pulls the title bar down from its middle, as a finger would, and runs the app until it waits again. */
	protected Activity pullTitleBarDown() {
		final View titleBar = view(R.id.title_bar);
		final long now = SystemClock.uptimeMillis();
		// Both events share one down time, so they form one gesture: a 100 px drag from y 5 to 105
		// in 100 ms.
		titleBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, titleBar.getWidth() / 2, 5, 0));
		titleBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, titleBar.getWidth() / 2, 105, 0));
		return mApp.settle();
	}

	/** The dialog the app shows, if any. */
	protected static AlertDialog dialog() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog stays recorded after it is dismissed, so one no longer showing counts
		// as none.
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	/** Answers the dialog the app shows with one of its buttons. */
	protected Activity answer(final int whichButton) {
		final AlertDialog dialog = dialog();
		assertTrue("no dialog", dialog != null);
		dialog.getButton(whichButton).performClick();
		return mApp.settle();
	}

	protected static String text(final View root, final int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static boolean shown(final Activity activity, final int id) {
		final View view = activity.findViewById(id);
		// isShown also requires every ancestor to be visible and the view attached.
		return view != null && view.isShown();
	}
}
