package tv.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import tv.simple.model.GroupState;
import tv.simple.model.ItemInstance;
import tv.simple.ui.activity.Detail;
import tv.simple.ui.activity.LiveTv;
import tv.simple.ui.activity.ResolveConflict;

/** A show's detail, recording and stopping an episode, conflicts, series recording, recorded episodes. */
public class RecordTest extends JobTestBase {

	/**
	 * The detail path of the show Harbor Street, G-101, on MS-0001.
	 */
	private static final String GROUP = "/content/ond/contentmap/MS-0001/group/G-101";

	/** Signs in, searches the show from the side menu and opens its detail from the results. */
	private Detail openDetail() {
		signIn();
		click(R.id.title_bar_icon_1);
		type(R.id.query_input, "Harbor");
		((TextView) view(R.id.query_input)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		mApp.settle();
		// The search is limited to the overlay so that the same title elsewhere on screen is not
		// tapped.
		return (Detail) tap(view(R.id.search_overlay_fragment), "Harbor Street");
	}

	/** Taps the view showing the text: its own click listener, or the item of the list or grid holding it. */
	private Activity tap(final String text) {
		return tap(mApp.top().getWindow().getDecorView(), text);
	}

	private Activity tap(final View root, final String text) {
		View view = findShown(root, text);
		assertTrue("no view shows " + text, view != null);
		// Unlike PlaybackTest.tapItem, each view's own click listener is tried before the climb
		// reaches a list row.
		while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		if (view.hasOnClickListeners()) {
			return click(view);
		}
		final AdapterView<?> list = (AdapterView<?>) view.getParent();
		final int position = list.getPositionForView(view);
		assertTrue(list.performItemClick(view, position, list.getItemIdAtPosition(position)));
		return mApp.settle();
	}

	/** As JobTestBase.find, but only among the views shown: the hidden tabs hold the same texts. */
	private static View findShown(final View view, final String text) {
		// isShown requires the view and every ancestor to be visible, which skips the views of
		// hidden tabs.
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final View found = findShown(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A finger's tap on the view (the series toggles answer touches, not clicks). */
	private void touch(final View view) {
		final long time = SystemClock.uptimeMillis();
		// A DOWN and an UP at the same point, 50 ms apart, make a single tap for views that handle
		// touches.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		mApp.settle();
	}

	/** Lets the app's clock run past its delayed work (confirmations, timeouts). */
	private void wait(final int seconds) {
		// idleFor moves the main looper's clock forward and runs everything that falls due by
		// then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		mApp.settle();
	}

	/** Robolectric's TabHost keeps its indicators out of reach: the tab is chosen as their click would. */
	private void tab(final String tag) {
		((TabHost) view(R.id.tab_host)).setCurrentTabByTag(tag);
		mApp.settle();
	}

	/** What the stand-in serves at the path. */
	private static String server(final String path) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://directory.example" + path).openConnection();
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Collects capture group 1 of every match, in text order, so the regex must have one group. No
	 * match gives an empty list.
	 */
	private static List<String> all(final String regex, final String text) {
		final List<String> found = new ArrayList<String>();
		final Matcher matcher = Pattern.compile(regex).matcher(text);
		while (matcher.find()) {
			found.add(matcher.group(1));
		}
		return found;
	}

	/** The ids of the show's instances the media server holds in the state. */
	private static List<String> instances(final String state) throws IOException {
		// The pattern expects compact JSON with the state's ID first; the part after "IS-" is
		// compared with instance ids.
		return all("\"InstanceState\":\\{\"ID\":\"IS-([^\"]+)", server(GROUP + "/iteminstances?state=" + state));
	}

	private ListView list(final int tabId) {
		return (ListView) view(tabId).findViewById(R.id.instance_list_view);
	}

	/** The record button of the first upcoming episode, and the state its icon shows. */
	/** The record button of the second upcoming airing: the first may air now, and a recording of it stays. */
	private View recordButton() {
		// The second row must already be laid out, or getChildAt returns null.
		return list(R.id.upcoming_tab).getChildAt(1).findViewById(R.id.record_button);
	}

	private String recordState() {
		// String.valueOf turns a missing tag into "null", which a test asserts while the event is
		// pending.
		return String.valueOf(recordButton().getTag(R.id.RECORD_ICON_STATE));
	}

	private String secondUpcoming() throws IOException {
		// The second of the first two upcoming instances, the same airing recordButton() picks.
		return all("\"Instances\":\\[\\{\"ID\":\"([^\"]+)", server(GROUP + "/iteminstances?page=1-2")).get(1);
	}

	@Test
	public void detailShowsTheShowAndHandsItsStateBack() {
		final Detail detail = openDetail();
		assertEquals("Harbor Street", text(detail.getWindow().getDecorView(), R.id.genre_title));
		assertEquals("2 recordings in My Shows", text(detail.getWindow().getDecorView(), R.id.subtitle));
		assertEquals("60 Minutes", text(detail.getWindow().getDecorView(), R.id.group_duration));
		assertEquals("WXYZ-HD 2.1", text(detail.getWindow().getDecorView(), R.id.group_sources));
		assertEquals(Detail.UPCOMING_TAB, ((TabHost) view(R.id.tab_host)).getCurrentTabTag());
		assertTrue(list(R.id.upcoming_tab).getCount() > 0);
		assertEquals(2, list(R.id.my_shows_tab).getCount());

		// Leaving the detail hands the group's id and its new state back as the result.
		assertTrue(click(R.id.title_bar_icon_1) instanceof LiveTv);
		final Intent result = shadowOf(detail).getResultIntent();
		assertEquals("G-101", result.getStringExtra(Detail.CLOSED_GROUP_ID));
		assertEquals(2, ((GroupState) result.getSerializableExtra("NEW_GROUP_STATE")).LibraryCount);
	}

	@Test
	public void recordAnEpisodeThenStopIt() throws IOException {
		openDetail();
		final String episode = secondUpcoming();
		assertEquals("None", recordState());

		click(recordButton());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Record", recordState());
		assertEquals(List.of(episode), instances("record"));

		click(recordButton());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("None", recordState());
		assertEquals(List.of(), instances("record"));
	}

	@Test
	public void recordWithoutBoundStorageWarns() throws IOException {
		standIn("/test/unbound/MS-0001");
		openDetail();
		click(recordButton());
		assertEquals(mApp.top().getString(R.string.no_storage_attached_warning), text(dialog().getWindow().getDecorView(), android.R.id.message));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of(), instances("record"));
	}

	@Test
	public void recordWhoseEventNeverComesTimesOut() throws Exception {
		standIn("/test/silent/MS-0001");
		openDetail();
		// Read before the request, so the 30 s timer is measured from about when it starts.
		final long asked = System.currentTimeMillis();
		click(recordButton());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("null", recordState()); // waits for the event
		// after 15 s the worker gives up and the upcoming list is loaded again: the server did schedule it
		wait(16);
		assertEquals("Record", recordState());
		assertEquals(List.of(secondUpcoming()), instances("record"));
		// the wait for the event itself runs on a timer of its own, 30 s of real time: then the app says the record failed
		Thread.sleep(Math.max(0, asked + 31000 - System.currentTimeMillis()));
		mApp.settle();
		assertEquals(mApp.top().getString(R.string.second_tune_error), text(dialog().getWindow().getDecorView(), android.R.id.message));
	}

	@Test
	public void conflictIsResolvedByStoppingARecording() throws IOException {
		openDetail();
		final String episode = secondUpcoming();
		// both tuners record other channels when the episode starts
		final String start = episode.substring(episode.lastIndexOf('-') + 1) + "00";
		final List<String> others = all("\"ID\":\"(I-S[479]-\\d+)\"", server("/content/ond/contentmap/MS-0001/groups/segment?trange=0:1:" + start));
		// subList needs at least two ids on those channels, or it throws.
		for (String other : others.subList(0, 2)) {
			standIn("/schedule/mediaserver/MS-0001/instance/" + other + "/schedule");
		}

		click(recordButton());
		final Activity resolve = answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(resolve instanceof ResolveConflict);
		final ViewGroup solutions = (ViewGroup) view(R.id.conflict_resolution_options);
		// One solution per recording that takes a tuner.
		assertEquals(2, solutions.getChildCount());
		assertEquals(mApp.top().getString(R.string.tune_conflict_record_button), text(resolve.getWindow().getDecorView(), R.id.cancel_button));

		// the episode is scheduled again without a prompt (its row keeps spinning: no view listens to the app's
		// INSTANCE_RECORD_STATE_CHANGED broadcast)
		assertTrue(click(solutions.getChildAt(0).findViewById(R.id.icon_stop)) instanceof Detail);
		final String record = server("/content/ond/contentmap/MS-0001/groups/segment?trange=0:1:" + start);
		assertTrue(record.contains("\"InstanceId\":\"" + episode + "\",\"State\":\"Record\""));
		// The first solution stops others[0], and others[1] keeps recording; this relies on the
		// solutions listing the recordings in that order.
		assertFalse(record.contains("\"InstanceId\":\"" + others.get(0) + "\",\"State\":\"Record\""));
		assertTrue(record.contains("\"InstanceId\":\"" + others.get(1) + "\",\"State\":\"Record\""));
	}

	@Test
	public void basicMediaServerShowsTheSeriesUpsell() {
		openDetail();
		tab(Detail.RECORD_SERIES_TAB);
		assertTrue(findShown(view(R.id.record_series_tab), mApp.top().getString(R.string.record_series_upsell)) != null);
		assertNull(mApp.top().findViewById(R.id.btn_record));
	}

	@Test
	public void premiumMediaServerSetsUpModifiesAndCancelsASeries() throws IOException {
		standIn("/test/premium/MS-0001");
		openDetail();
		tab(Detail.RECORD_SERIES_TAB);
		// New episodes only plus HD only give SeriesFirstRunOnly with ScheduleOnlyHd, locked to
		// the chosen S2.
		touch(view(R.id.record_new_series_toggle));
		touch(view(R.id.manage_hd_toggle));
		click(view(R.id.record_series_tab).findViewById(R.id.spinner));
		tap(view(R.id.record_series_tab), "WXYZ-HD 2.1");
		assertEquals("WXYZ-HD 2.1", text(view(R.id.record_series_tab), R.id.spinner));
		click(R.id.btn_record);
		assertTrue(server(GROUP + "/detail").contains("\"RecordAction\":\"SeriesFirstRunOnly\",\"LockSourceId\":\"S2\",\"ScheduleOnlyHd\":true"));

		// Lets the app's delayed work after the request run; the button then offers to modify the
		// series.
		wait(6);
		assertEquals(mApp.top().getString(R.string.btn_record_series_modify), text(mApp.top().getWindow().getDecorView(), R.id.btn_record));
		// Turning new episodes only back off changes the action to SeriesAll and keeps the source
		// and HD settings.
		touch(view(R.id.record_new_series_toggle));
		click(R.id.btn_record);
		assertTrue(server(GROUP + "/detail").contains("\"RecordAction\":\"SeriesAll\",\"LockSourceId\":\"S2\",\"ScheduleOnlyHd\":true"));

		wait(6);
		click(R.id.btn_cancel);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Cancelling the series leaves no episode to record.
		assertTrue(server(GROUP + "/detail").contains("\"RecordAction\":\"None\""));
		assertEquals(List.of(), instances("record"));
	}

	@Test
	public void deleteRecordedEpisodesFromTheMyShowsTab() throws IOException {
		openDetail();
		tab(Detail.MYSHOWS_TAB);
		final List<String> recorded = instances("library");
		assertEquals(2, recorded.size());

		// the tab's first row, whichever of the two its order puts there
		final View first = list(R.id.my_shows_tab).getChildAt(0);
		final List<String> rest = new ArrayList<String>(recorded);
		// remove is false if the first row's id is not among the library ids; what remains is the
		// episode expected to survive.
		assertTrue(rest.remove(((ItemInstance) first.findViewById(R.id.play_button).getTag(R.id.PLAY_ICON_ITEM_INSTANCE)).ID));

		// In Select Mode, title bar icon 1 deletes the selected rows once confirmed.
		click(R.id.title_bar_icon_4);
		clickText("Select Mode");
		click(list(R.id.my_shows_tab).getChildAt(0).findViewById(R.id.select_box));
		click(R.id.title_bar_icon_1);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Only the unselected episode is left on the server, and one row on the tab.
		assertEquals(rest, instances("library"));
		assertEquals(1, list(R.id.my_shows_tab).getCount());
	}
}
