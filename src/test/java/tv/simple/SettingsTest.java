/*
 * Drives the signed-in app through the dashboard's media server slider, the Settings screens,
 * remote keys and sign-out. Each test signs in first. It then acts through small helpers that tap
 * views, press keys or follow links, and each helper returns whatever screen mApp.settle() leaves
 * on top. Screens are checked by reading their shown texts as one '|'-joined string. systemData
 * reads the system dataset back over HTTP, so a test can check what the app wrote there.
 */
package tv.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.caldavex.helpers.activity.Base;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;

import org.junit.Test;

import tv.simple.model.Group;
import tv.simple.ui.activity.Authorization;
import tv.simple.ui.activity.LiveTv;
import tv.simple.ui.activity.Settings;
import tv.simple.ui.view.MediaServerSliderView;
import tv.simple.worker.SystemWorker;
import tv.simple.worker.sharedPreferences.LoginEditor;

/** Switching the media server, Settings, keys; and signing out from the DVR dashboard. */
public class SettingsTest extends JobTestBase {

	/** Opens the DVR dashboard with "Select DVR" of the side menu. */
	private Activity selectDvr() {
		// The first click opens the side menu from title bar icon 1. The second returns whatever
		// screen settles after Select DVR is chosen.
		click(R.id.title_bar_icon_1);
		return click(R.id.menu_item_select_dvr);
	}

	/**
	 * Reads the height from the layout parameters, not the measured height. A collapsed dashboard
	 * at 0 counts as closed, and so do the negative MATCH_PARENT and WRAP_CONTENT constants.
	 */
	private boolean dashboardOpen() {
		return view(R.id.dashboard).getLayoutParams().height > 0;
	}

	/** The page of the dashboard's slider that shows the media server's name. */
	private static View page(final MediaServerSliderView slider, final String name) {
		// Pages are matched by their appliance_title text, because their order in the slider
		// depends on sorting. When no page matches, the test fails with the name instead of
		// getting null.
		for (int i = 0; i < slider.getChildCount(); i++) {
			if (name.equals(text(slider.getChildAt(i), R.id.appliance_title))) {
				return slider.getChildAt(i);
			}
		}
		throw new AssertionError("no page for " + name);
	}

	/** A key pressed on the remote, as Android hands it to the screen on top. */
	private Activity press(final int keyCode) {
		// dispatchKeyEvent returns true only when something consumed the key, so an ignored key
		// fails the test. Only ACTION_DOWN is sent, with no matching ACTION_UP.
		assertTrue(mApp.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
		return mApp.settle();
	}

	/** All the texts the screen shows, one after the other. */
	private static String shownTexts(final View view) {
		// Walks the view tree depth first and appends each shown TextView's text followed by '|'.
		// Buttons are TextViews, so a screen with Back and About reads "Back|About|". Children of
		// hidden views are still visited, but isShown is false for them too, so they add nothing.
		final StringBuilder texts = new StringBuilder();
		if (view.isShown() && view instanceof TextView) {
			texts.append(((TextView) view).getText()).append('|');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.append(shownTexts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}

	private String shownTexts() {
		// Starts at the top activity's decor view, so everything in its window is read, not only
		// the content view.
		return shownTexts(mApp.top().getWindow().getDecorView());
	}

	/** Taps an item of the list the screen shows. */
	private Activity clickItem(final int listId, final int position) {
		final ListView list = (ListView) view(listId);
		// performItemClick returns true only when the list has an item click listener. getChildAt
		// takes a visible child index, so the position must be on screen, with the first visible
		// row at index 0.
		assertTrue(list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position)));
		return mApp.settle();
	}

	/** Follows the link of the text view that shows the words, as a tap on them would. */
	private Activity followLink(final int id, final String words) {
		// The cast needs the view's text to be Spanned, for example text carrying links.
		final Spanned text = (Spanned) ((TextView) view(id)).getText();
		for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
			// Compares the exact text each ClickableSpan covers. The first matching span is
			// clicked with the text view as its view, as a tap would pass it.
			if (words.equals(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())) {
				link.onClick(view(id));
				return mApp.settle();
			}
		}
		throw new AssertionError("no link " + words);
	}

	/** What the stand-in's system data says now, as the app's next GET_SYSTEM_DATA reads it. */
	private static String systemData() throws IOException {
		// Opens a plain HTTP GET. The EMAIL and PASSWORD constants are joined with a colon and
		// Base64-encoded, as HTTP Basic authorization requires.
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://directory.example/system/dataset/system").openConnection();
		connection.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((EMAIL + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
		try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
			// The "\\A" delimiter makes next() return the whole body as one token. An empty body
			// would make next() throw NoSuchElementException.
			return in.useDelimiter("\\A").next();
		}
	}

	@Test
	public void switchMediaServerFromTheDashboard() {
		assertTrue(signIn() instanceof LiveTv);
		pullTitleBarDown();
		final MediaServerSliderView slider = (MediaServerSliderView) view(R.id.media_server_slider);
		// Two pages means both of the account's media servers are offered.
		assertEquals(2, slider.getAdapter().getCount());
		// endsWith checks only the tail of the connection state text, so any prefix before Local
		// or Remote passes.
		assertTrue(text(page(slider, "Living Room"), R.id.appliance_connection_state).endsWith("Local"));
		assertTrue(text(page(slider, "Bedroom"), R.id.appliance_connection_state).endsWith("Remote"));
		// Only the current media server's page shows appliance_status, so this marks Living Room
		// as selected before the swipe.
		assertTrue(page(slider, "Living Room").findViewById(R.id.appliance_status).isShown());

		// swipe from Living Room back to Bedroom, the first page (sorted by name)
		slider.beginFakeDrag();
		// A positive drag of 80% of the slider's width pulls the previous page in. endFakeDrag
		// then lets the pager settle on it.
		slider.fakeDragBy(slider.getWidth() * 0.8f);
		slider.endFakeDrag();
		final Activity screen = mApp.settle();
		// MS-0002 is Bedroom's device ID, as the About screen in settingsFromTheDashboard lists
		// it.
		assertEquals("MS-0002", SystemWorker.getCurrentMediaServerId());
		assertTrue(page(slider, "Bedroom").findViewById(R.id.appliance_status).isShown());
		assertFalse(page(slider, "Living Room").findViewById(R.id.appliance_status).isShown());
		// the shows on screen came again, from Bedroom
		assertFalse(((LiveTv) screen).getStoredData().Groups.isEmpty());
		for (Group group : ((LiveTv) screen).getStoredData().Groups) {
			// Every group's States must hold only the Bedroom key, and a leftover MS-0001 entry
			// fails the check. group.ID serves as the failure message.
			assertEquals(group.ID, "[MS-0002]", group.States.keySet().toString());
		}
	}

	@Test
	public void settingsFromTheDashboard() throws IOException {
		signIn();
		selectDvr();
		// The Settings menu shows these options in this order, each once.
		assertTrue(click(R.id.settings_button) instanceof Settings);
		assertEquals("Back|About|Recording|Legal|Log Out|", shownTexts());

		clickText("About");
		// contains is used instead of equals because the About screen shows other text before the
		// media servers. The media servers are listed with Living Room before Bedroom.
		assertTrue(shownTexts().contains("|Living Room|Device ID|MS-0001|Software Version|210|Hardware Version|STV_2000|"
				+ "Bedroom|Device ID|MS-0002|Software Version|210|Hardware Version|STV_1000|App Info|Version|1.0|Username|" + EMAIL + "|"));
		click(R.id.back_button);

		clickText("Recording");
		// These are the guards before any change: one minute early and two minutes late.
		assertEquals("Back|Start recording 1 minute early|Stop recording 2 minutes late|", shownTexts());
		click(R.id.record_guard_start_option);
		// Position 2 is the third option. Counting from 1 minute, that is 3 minutes, which the
		// system data check below expects.
		clickItem(R.id.time_options, 2);
		click(R.id.record_guard_stop_option);
		assertTrue(shownTexts().contains("|Keep recording late by|1 minute after|2 minutes after|3 minutes after|4 minutes after|"));
		// Position 3 of the stop list is "4 minutes after".
		clickItem(R.id.time_options, 3);
		assertEquals("Back|Start recording 3 minutes early|Stop recording 4 minutes late|", shownTexts());
		final String system = systemData();
		// With limit -1, split keeps trailing empty parts, so the part count minus one is the
		// number of occurrences. Both media servers must carry guards of 180 and 240 seconds, that
		// is 3 and 4 minutes.
		assertEquals(2, system.split("<RecordGuardStart>180</RecordGuardStart><RecordGuardEnd>240</RecordGuardEnd>", -1).length - 1);
		click(R.id.back_button);

		clickText("Legal");
		assertTrue(text(mApp.top().getWindow().getDecorView(), R.id.content).startsWith("Legal"));
		// Following the link swaps the content to the Terms of Service. The next back press
		// returns to Legal, the one after to the settings menu, and the third leaves Settings.
		followLink(R.id.content, "Terms of Service");
		assertTrue(text(mApp.top().getWindow().getDecorView(), R.id.content).startsWith("Terms of Service"));
		mApp.top().onBackPressed();
		assertTrue(text(mApp.top().getWindow().getDecorView(), R.id.content).startsWith("Legal"));
		mApp.top().onBackPressed();
		assertTrue(shown(mApp.top(), R.id.settings_menu));
		mApp.top().onBackPressed();
		// settle runs the pending finish of Settings, which lands on Live TV.
		assertTrue(mApp.settle() instanceof LiveTv);
	}

	@Test
	public void settingsMenuHoldsEachOptionOnceAfterAPause() {
		signIn();
		click(R.id.title_bar_icon_1);
		assertTrue(click(R.id.menu_item_settings) instanceof Settings);
		// A pause and resume must not add the menu options again. Comparing the whole text catches
		// a repeated entry.
		assertTrue(mApp.pauseAndResume() instanceof Settings);
		assertEquals("Back|About|Recording|Legal|Log Out|", shownTexts());
	}

	@Test
	public void signOutFromTheDashboard() {
		signIn();
		selectDvr();
		click(R.id.logout_button);
		// The confirm dialog's positive button signs out and leads to the sign-in screen. The
		// saved authentication string must then be empty.
		assertTrue(answer(DialogInterface.BUTTON_POSITIVE) instanceof Authorization);
		assertEquals("", new LoginEditor((Base) mApp.top()).getUserAuthenticationString());
	}

	@Test
	public void keysClickTheFocusedViewAndGoBack() {
		signIn();
		selectDvr();
		assertTrue(dashboardOpen());
		// Back closes the open dashboard and stays on Live TV instead of leaving the activity.
		assertTrue(press(KeyEvent.KEYCODE_BACK) instanceof LiveTv);
		assertFalse(dashboardOpen());

		pullTitleBarDown();
		final View settings = view(R.id.settings_button);
		// the remote has moved the focus to the dashboard's Settings button (Robolectric keeps the window's focus here)
		shadowOf(mApp.top()).setCurrentFocus(settings);
		final KeyEvent centre = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		// Android hands the activity the keys its views leave
		assertTrue(mApp.top().onKeyDown(centre.getKeyCode(), centre));
		assertTrue(mApp.settle() instanceof Settings);
		// Back from Settings returns to Live TV.
		assertTrue(press(KeyEvent.KEYCODE_BACK) instanceof LiveTv);
	}
}
