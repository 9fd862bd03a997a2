package tv.simple;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a start, as Android does it, here on Robolectric: the manifest's application is created
 * for the run, the launcher activity is launched, the main looper and the background tasks run, each activity
 * the app asks for is created with the Intent it gave, and results go back to the activity that asked.
 * Run alone (README) it prints each screen it reaches until the app waits for the user; the job tests start
 * the app through it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	private static final long STEP_MS = 50;
	private static final long QUIET_MS = 1500;

	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
	private Object mShown;

	@Test
	public void run() {
		start();
	}

	/** Launches the app as its launcher icon would, and runs it until it waits for the user. */
	public Activity start() {
		// Services the app binds are created and bound as Android would
		System.setProperty("robolectric.bindRealServices", "true");
		final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		open(launch);
		return settle();
	}

	/** Runs the app until nothing has happened for a while, and returns the activity on top. */
	public Activity settle() {
		return settle(Long.MAX_VALUE);
	}

	/** The same for at most maxMs, for screens that are never quiet (a playing video polls its position). */
	public Activity settle(final long maxMs) {
		long quiet = 0;
		for (long spent = 0; quiet < QUIET_MS && spent < maxMs; spent += STEP_MS) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			busy |= startRequested() | closeFinished();
			print();
			try {
				Thread.sleep(STEP_MS);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			quiet = busy ? 0 : quiet + STEP_MS;
		}
		return top();
	}

	/** The screen turned off and on again: the activity on top is paused and resumed, as Android does. */
	public Activity pauseAndResume() {
		mStack.get(mStack.size() - 1).pause().resume();
		return settle();
	}

	/** Android ended the app's process while it was away and now makes the screen on top again from its saved state. */
	public Activity restoreAfterProcessDeath() {
		final ActivityController<? extends Activity> ended = mStack.remove(mStack.size() - 1);
		final Bundle saved = new Bundle();
		ended.pause().saveInstanceState(saved).stop().destroy();
		mStack.add(Robolectric.buildActivity(ended.get().getClass(), ended.get().getIntent()).setup(saved));
		return settle();
	}

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
	}

	private void open(final Intent intent) {
		if (!mStack.isEmpty()) {
			mStack.get(mStack.size() - 1).pause();
		}
		final Class<? extends Activity> type = activityClass(intent);
		for (ActivityController<? extends Activity> controller : mStack) {
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 && type == controller.get().getClass()) {
				mStack.remove(controller);
				mStack.add(controller);
				controller.newIntent(intent).resume();
				return;
			}
		}
		mStack.add(Robolectric.buildActivity(type, intent).setup());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(final Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean startRequested() {
		final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return intent != null;
		}
		open(intent);
		return true;
	}

	private boolean closeFinished() {
		boolean closed = false;
		for (int i = mStack.size() - 1; i >= 0; i--) {
			final ActivityController<? extends Activity> controller = mStack.get(i);
			if (!controller.get().isFinishing()) {
				continue;
			}
			final boolean onTop = i == mStack.size() - 1;
			mStack.remove(i);
			controller.pause().stop().destroy();
			if (i > 0) {
				final ShadowActivity finished = shadowOf(controller.get());
				shadowOf(mStack.get(i - 1).get()).receiveResult(controller.get().getIntent(),
						finished.getResultCode(), finished.getResultIntent());
				if (onTop) {
					mStack.get(i - 1).resume();
				}
			}
			closed = true;
		}
		return closed;
	}

	/** Prints the screen on top (its activity, an open dialog and their visible texts) each time it changes. */
	private void print() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		final Object shown = dialog != null && dialog.isShowing() ? dialog : top();
		if (shown == mShown || shown == null) {
			return;
		}
		mShown = shown;
		final StringBuilder texts = new StringBuilder();
		texts(shown instanceof Dialog ? ((Dialog) shown).getWindow().getDecorView()
				: top().getWindow().getDecorView(), texts);
		System.out.println("== " + shown.getClass().getSimpleName() + texts);
	}

	private static void texts(final View view, final StringBuilder texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			// an empty field shows its hint
			final TextView text = (TextView) view;
			final CharSequence words = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (words != null && words.length() > 0) {
				texts.append("\n   ").append(words);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
