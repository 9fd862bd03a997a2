/*
 * Robolectric UI tests that sign in through JobTestBase, drive the app's screens by tapping views,
 * rows and dialog buttons, and check what they play, cast, download or store. Each action is
 * followed by mApp.settle, usually with PLAYING_MS, so that the next assertion sees the activity
 * on top after the app's queued work has run. Saved play positions and what is on now are read
 * back over HTTP from the directory.example server, so each check shows what the app sent and not
 * only what it displays. Tests that change process-wide state, such as a system property or a
 * static field, restore it in a finally block.
 */
package tv.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import org.jdeferred.DoneCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tv.simple.bigscreen.Receiver;
import tv.simple.bigscreen.chomecast.ChromeCastSender;
import tv.simple.model.ItemInstance;
import tv.simple.model.system.MediaServer;
import tv.simple.model.system.StreamServer;
import tv.simple.ui.activity.Detail;
import tv.simple.ui.activity.Player;
import tv.simple.ui.activity.ResolveConflict;
import tv.simple.ui.activity.ResumePlay;
import tv.simple.worker.DownloadWorker;
import tv.simple.worker.SystemWorker;

/** Playing a recording (resume, save the position), watching live TV, casting, and downloading a recording. */
public class PlaybackTest extends JobTestBase {

	/** A playing video polls its position and is never quiet: the app runs this long after a play. */
	private static final long PLAYING_MS = 5000;
	/**
	 * Base of every stream URI the tests expect: a recording adds "rec/<instance id>/index.m3u8"
	 * and the tuned channel S2 adds "live/S2/index.m3u8".
	 */
	private static final String LOCAL = "http://127.0.0.1:80/ms/MS-0001/local/";

	/** Side menu, My Shows, a show: its Detail on the My Shows tab. */
	private Detail openMyShows(final String show) {
		click(R.id.title_bar_icon_1);
		click(R.id.menu_item_my_shows);
		// The cast fails unless the tapped show opens a Detail screen.
		return (Detail) tapItem(show);
	}

	/** Taps the view, the row or the thumbnail of a list or grid that shows the text. */
	private Activity tapItem(final String text) {
		View view = find(mApp.top().getWindow().getDecorView(), text);
		assertTrue("no view shows " + text, view != null);
		// Climbing stops at the first ancestor that has its own click listener, or at the child of
		// an AdapterView, which is then clicked as a row; the text's view must lie under one of
		// these.
		while (!(view.getParent() instanceof AdapterView)) {
			if (view.hasOnClickListeners()) {
				return tap(view);
			}
			view = (View) view.getParent();
		}
		final AdapterView<?> list = (AdapterView<?>) view.getParent();
		final int position = list.getPositionForView(view);
		// performItemClick returns false when the list has no item click listener, so the
		// assertion also proves the row is clickable.
		assertTrue(list.performItemClick(view, position, list.getItemIdAtPosition(position)));
		return mApp.settle(PLAYING_MS);
	}

	/** The play button of the first recorded episode on the My Shows tab. */
	private View recordedPlayButton() {
		// Looking inside my_shows_tab picks that tab's first play button rather than one on
		// another tab; isShown also rules out a button that exists but is hidden.
		final View button = mApp.top().findViewById(R.id.my_shows_tab).findViewById(R.id.play_button);
		assertTrue("no play button shown", button != null && button.isShown());
		return button;
	}

	private Activity tap(final View view) {
		// performClick returns true only if a click listener ran.
		assertTrue(view.performClick());
		return mApp.settle(PLAYING_MS);
	}

	private static String videoUri(final Activity player) {
		// The VideoView shadow records the URI the Player set, so no real stream is opened.
		return shadowOf((VideoView) player.findViewById(R.id.video_surface)).getVideoURIString();
	}

	/** The stream opened in the player's VideoView is ready at the position; the player starts it. */
	private static MediaPlayer prepared(final Activity player, final int positionMs) {
		final DataSource source = DataSource.toDataSource(videoUri(player));
		// Registers the source as 7200000 ms long (two hours) with no preparation delay, so the
		// shadow MediaPlayer below can prepare it.
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(7200000, 0));
		final MediaPlayer stream = new MediaPlayer();
		try {
			stream.setDataSource(videoUri(player));
			stream.prepare();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// The position the Player will read, for example 42000 ms, which the server later holds as
		// 42.
		shadowOf(stream).setCurrentPosition(positionMs);
		// Calls the VideoView's own prepared listener with this player, as if the stream had
		// loaded, so the Player's start-up code runs.
		shadowOf((VideoView) player.findViewById(R.id.video_surface)).getOnPreparedListener().onPrepared(stream);
		return stream;
	}

	private static void touch(final View view) {
		// A lone ACTION_DOWN at (1, 1); the tests send it before tapping the pause control.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	/** Leaves the screen with the back key. */
	private Activity leave(final Activity screen) {
		// Activity's default back handling tracks the down event and acts on the up, so both must
		// be sent.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return mApp.settle(PLAYING_MS);
	}

	/** What the stand-in holds of a show's recordings on a media server. */
	private static JSONArray recordings(final String mediaServer, final String group) throws IOException, JSONException {
		try (InputStream in = new URL("http://directory.example/content/ond/contentmap/" + mediaServer + "/group/" + group
				+ "/iteminstances?state=Library").openStream()) {
			return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static int savedPosition(final String mediaServer, final String group) throws Exception {
		// PlayPosition of the first instance of the first group in the Library list, in seconds as
		// the tests check it.
		return recordings(mediaServer, group).getJSONObject(0).getJSONArray("Instances").getJSONObject(0)
				.getJSONObject("InstanceState").getInt("PlayPosition");
	}

	@Test
	public void playRecordingSavesThePositionOnPauseAndZeroWhenItPlaysToTheEnd() throws Exception {
		signIn();
		// The third title bar slot holds the cast button, which stays hidden while no receiver is
		// found.
		assertFalse("no receiver, no cast button", shown(mApp.top(), R.id.title_bar_icon_3));
		openMyShows("The Long Road");
		final View play = recordedPlayButton();
		final Activity player = tap(play);
		assertTrue(player instanceof Player);
		final String id = ((ItemInstance) play.getTag(R.id.PLAY_ICON_ITEM_INSTANCE)).ID;
		assertEquals(LOCAL + "rec/" + id + "/index.m3u8", videoUri(player));

		final MediaPlayer stream = prepared(player, 42000);
		assertTrue(((VideoView) player.findViewById(R.id.video_surface)).isPlaying());
		touch(player.findViewById(R.id.video_surface));
		tap(player.findViewById(R.id.pause));
		// 42000 ms at the pause is stored as 42.
		assertEquals(42, savedPosition("MS-0001", "G-108"));

		// played on, the stream ends: Player reads no position once completed, so the next play starts from the beginning
		touch(player.findViewById(R.id.video_surface));
		// This second pause tap resumes playback, as the next assertion checks, before the stream
		// is made to end.
		tap(player.findViewById(R.id.pause));
		assertTrue(((VideoView) player.findViewById(R.id.video_surface)).isPlaying());
		// Firing the completion listener stands for the stream reaching its end.
		shadowOf((VideoView) player.findViewById(R.id.video_surface)).getOnCompletionListener().onCompletion(stream);
		assertTrue(mApp.settle() instanceof Detail);
		assertEquals(0, savedPosition("MS-0001", "G-108"));
	}

	@Test
	public void premiumResumesFromTheSavedPosition() throws Exception {
		standIn("/test/premium/MS-0001");
		signIn();
		openMyShows("The Long Road");
		final Activity player = tap(recordedPlayButton());
		// 3725000 ms is 3725 s, that is 1 h 2 min 5 s, which is the label checked on the resume
		// screen.
		prepared(player, 3725000);
		assertTrue(leave(player) instanceof Detail);
		assertEquals(3725, savedPosition("MS-0001", "G-108"));

		final Activity resume = tap(recordedPlayButton());
		assertTrue(resume instanceof ResumePlay);
		assertEquals("Resume from 1:02:05", text(resume.getWindow().getDecorView(), R.id.resume_play_button));
		final Activity resumed = tap(resume.findViewById(R.id.resume_play_button));
		assertTrue(resumed instanceof Player);
		final MediaPlayer stream = prepared(resumed, 0);
		((Player) resumed).onVideoSizeChanged(stream, 1280, 720);
		mApp.settle(PLAYING_MS);
		// The stream was prepared at 0, so the jump to 3725000 ms can only come from the Player
		// seeking to the saved position after the size change and the settle.
		assertEquals(3725000, stream.getCurrentPosition());
		leave(resumed);
	}

	@Test
	public void basicMediaServerReachedOnlyRemotelyGivesTheNotAllowedDialog() {
		signIn();
		// Bedroom (MS-0002) is basic and answers only the remote ping: swipe the dashboard to it
		pullTitleBarDown();
		final ViewPager slider = (ViewPager) view(R.id.media_server_slider);
		slider.beginFakeDrag();
		// Drags 80% of the slider's width so the pager settles on the next media server, Bedroom
		// (MS-0002).
		slider.fakeDragBy(slider.getWidth() * 0.8f);
		slider.endFakeDrag();
		// Leaving the dashboard keeps the selected server as the current one, as the next line
		// checks.
		leave(mApp.settle());
		assertEquals("MS-0002", SystemWorker.getCurrentMediaServerId());
		tap(openMyShows("Match Day").findViewById(R.id.my_shows_tab).findViewById(R.id.play_button));
		assertEquals(mApp.top().getString(R.string.playback_not_allowed),
				((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		// The close button dismisses the dialog and returns to the show's Detail.
		assertTrue(answer(mApp.top().getString(R.string.close)) instanceof Detail);
	}

	@Test
	public void channelInTheGuidePlaysTheTunedStream() {
		signIn();
		// The guide row for the channel WXYZ opens the Player on the channel's live stream.
		final Activity player = tapItem("WXYZ");
		assertTrue(player instanceof Player);
		assertEquals(LOCAL + "live/S2/index.m3u8", videoUri(player));
		leave(player);
	}

	/**
	 * Indexed by a group's numeric CategoryId, so index 0 is left empty: for example, CategoryId
	 * "3" selects "Sports".
	 */
	private static final String[] CATEGORIES = { "", "Popular", "Movies", "Sports", "Kids", "News" };

	/** What airs now on each channel, as the stand-in lists it: group id, title, category, source, instance id. */
	private static List<String[]> onNow() throws Exception {
		final List<String[]> now = new ArrayList<String[]>();
		final long time = System.currentTimeMillis();
		// The server's DateTime values are UTC with a literal Z, so the parser is set to UTC.
		final SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		try (InputStream in = new URL("http://directory.example/content/ond/contentmap/MS-0001/groups/segment?trange=0:1").openStream()) {
			final JSONArray groups = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0).getJSONArray("Groups");
			for (int g = 0; g < groups.length(); g++) {
				final JSONArray instances = groups.getJSONObject(g).getJSONArray("Instances");
				for (int i = 0; i < instances.length(); i++) {
					final JSONObject instance = instances.getJSONObject(i);
					final long start = iso.parse(instance.getString("DateTime")).getTime();
					// Keeps instances whose window [start, start + Duration × 1000 ms) holds the
					// current time; for example, a start of 12:00 with a Duration of 1800 s counts
					// until 12:29:59.999.
					if (start <= time && time < start + instance.getLong("Duration") * 1000) {
						now.add(new String[] { groups.getJSONObject(g).getString("ID"), groups.getJSONObject(g).getString("Title"),
								groups.getJSONObject(g).getString("CategoryId"), instance.getString("SourceID"), instance.getString("ID") });
					}
				}
			}
		}
		return now;
	}

	@Test
	public void tuneRefusedForWantOfATunerOpensTheConflictScreenToPlay() throws Exception {
		// Another client records two other shows on now: both tuners of MS-0001 are taken
		final List<String[]> now = onNow();
		String[] show = null;
		for (String[] on : now) {
			// The last show on now on source S2 wins if several match.
			if (on[3].equals("S2")) show = on; // a show of a category whose grid shows it whole
		}
		int recording = 0;
		for (String[] other : now) {
			// Only a show of another group on another source counts, so each of the two schedules
			// takes a tuner of its own.
			if (recording < 2 && !other[0].equals(show[0]) && !other[3].equals(show[3])) {
				standIn("/schedule/action/json/mediaserver/MS-0001/instance/" + other[4] + "/schedule");
				recording++;
			}
		}
		// Exactly two recordings are needed to fill both tuners; with fewer, the tune would not be
		// refused.
		assertEquals(2, recording);

		signIn();
		click(R.id.title_bar_icon_1);
		// Parses the show's CategoryId to pick the menu entry that lists it.
		clickText(CATEGORIES[Integer.parseInt(show[2])]);
		final Activity detail = tapItem(show[1]);
		final View play = detail.findViewById(R.id.upcoming_tab).findViewById(R.id.play_button);
		assertTrue(play.isShown());
		final Activity conflict = tap(play);
		assertTrue(conflict instanceof ResolveConflict);
		// The conflict screen is told the refused action was a play, and it labels its cancel
		// button with the play text.
		assertEquals("Play", conflict.getIntent().getStringExtra("Action"));
		assertEquals(conflict.getString(R.string.tune_conflict_play_button), text(conflict.getWindow().getDecorView(), R.id.cancel_button));
	}

	/** Answers the dialog the app shows with the button that shows the label. */
	private Activity answer(final String label) {
		// Tries the positive, negative and neutral buttons in that order and clicks the first one
		// whose text matches the label.
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
			if (dialog().getButton(which) != null && label.equals(dialog().getButton(which).getText().toString())) {
				dialog().getButton(which).performClick();
				return mApp.settle(PLAYING_MS);
			}
		}
		// Reached when no button of the dialog shows the label.
		throw new AssertionError("no button " + label);
	}

	@Test
	public void castToTheReceiverAndDriveItFromTheRemoteControl() throws Exception {
		// Names the cast device the tests offer as a receiver; it is cleared in the finally block
		// so that other tests see no receiver.
		System.setProperty("simpletv.cast.device", "Living Room TV");
		try {
			signIn();
			final ViewGroup castSlot = (ViewGroup) view(R.id.title_bar_icon_3);
			assertTrue(castSlot.isShown());
			// The cast button is the first child of the third title bar slot; clicking it opens
			// the list of receivers.
			click(castSlot.getChildAt(0));
			final ListView receivers = dialog().getListView();
			// Chooses the first receiver in the dialog's list.
			receivers.performItemClick(receivers.getChildAt(0), 0, 0);
			mApp.settle();
			final VideoCastManager receiver = VideoCastManager.getInstance();
			assertTrue(receiver.isConnected());

			openMyShows("The Long Road");
			final View play = recordedPlayButton();
			final String id = ((ItemInstance) play.getTag(R.id.PLAY_ICON_ITEM_INSTANCE)).ID;
			tap(play);
			// With a receiver connected, pressing play asks where to play, and the remote option
			// opens RemoteControl.
			final Activity remote = answer(mApp.top().getString(R.string.chromecast_play_remote));
			assertTrue(remote instanceof RemoteControl);
			// The stream URL and series title reach the receiver in the media information's custom
			// data, under keys taken from string resources.
			assertEquals(LOCAL + "rec/" + id + "/index.m3u8", receiver.getRemoteMediaInformation().getCustomData().getString(remote.getString(R.string.chromecast_stream_url)));
			assertEquals("The Long Road", receiver.getRemoteMediaInformation().getCustomData().getString(remote.getString(R.string.chromecast_receiver_series_title_key)));
			assertEquals(MediaStatus.PLAYER_STATE_PLAYING, receiver.getPlaybackStatus());

			click(remote.findViewById(R.id.pause));
			assertEquals(MediaStatus.PLAYER_STATE_PAUSED, receiver.getPlaybackStatus());
			final long paused = receiver.getCurrentMediaPosition();
			click(remote.findViewById(R.id.ffwd));
			// Fast-forward is checked relative to the paused position rather than against a fixed
			// number.
			assertTrue(receiver.getCurrentMediaPosition() > paused);
			remote.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
			mApp.settle();
			// One volume-down key press leaves the receiver's volume at 0.9.
			assertEquals(0.9, receiver.getVolume(), 0.001);

			final long position = receiver.getCurrentMediaPosition();
			assertTrue(leave(remote) instanceof Detail);
			// The position is in milliseconds and is saved in whole seconds, rounded: for example,
			// 61500 becomes 62.
			assertEquals(Math.round(position / 1000.0), savedPosition("MS-0001", "G-108"));
		} finally {
			System.clearProperty("simpletv.cast.device");
			// Disconnecting keeps the connected receiver from carrying over to later tests.
			VideoCastManager.getInstance().disconnect();
			// the receiver is gone: so is what ChromeCastSender keeps of it in a static, as it would be with the app's process
			final Field receiverState = ChromeCastSender.class.getDeclaredField("sReceiverState");
			receiverState.setAccessible(true);
			receiverState.set(null, Receiver.STATE.UNAVAILABLE);
		}
	}

	@Test
	public void downloadWorkerEnqueuesTheRecordingWithTheDownloadManager() {
		signIn();
		final Detail detail = openMyShows("The Long Road");
		final ItemInstance recording = (ItemInstance) recordedPlayButton().getTag(R.id.PLAY_ICON_ITEM_INSTANCE);
		// A one-element array lets the anonymous callback hand its result out; the assertion right
		// after it needs the callback to have run by then.
		final StreamServer[] streamServer = new StreamServer[1];
		new SystemWorker(detail).getCachedMediaServer().done(new DoneCallback<MediaServer>() {
			@Override
			public void onDone(final MediaServer mediaServer) {
				streamServer[0] = mediaServer.getStreamServer();
			}
		});
		assertTrue(streamServer[0] != null);
		// Downloads the same recording that the My Shows play button plays.
		new DownloadWorker(detail, streamServer[0]).download(recording, "The Long Road");
		mApp.settle(PLAYING_MS);
		final ShadowDownloadManager downloads = shadowOf((DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE));
		// One call to download leads to exactly one request to the DownloadManager.
		assertEquals(1, downloads.getRequestCount());
		final DownloadManager.Request request = downloads.getRequest(0);
		// The download uses the same HLS URI that the player streams.
		assertEquals(LOCAL + "rec/" + recording.ID + "/index.m3u8", shadowOf(request).getUri().toString());
		assertEquals("The Long Road", shadowOf(request).getTitle().toString());
	}
}
