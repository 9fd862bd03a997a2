/*
 * Drives VideoControllerView against a FakePlayer to check its time labels, play/pause button,
 * auto-hide timeout, and volume slider with mute. FakePlayer's fields set the state each test
 * starts from and record what the controller changed. getParent tells whether the controller is
 * attached after show. The main looper is advanced by hand to pass the hide timeout.
 */
package tv.simple.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import tv.simple.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoControllerViewTest {

	/**
	 * Holds playback state in plain fields. seekTo, start and pause only store values.
	 */
	private static class FakePlayer implements VideoControllerView.MediaPlayerControl {
		boolean playing;
		int position;
		int duration;
		int volume;
		int maxVolume = 15;

		public void start() { playing = true; }
		public void pause() { playing = false; }
		public int getDuration() { return duration; }
		public int getCurrentPosition() { return position; }
		public void seekTo(int pos) { position = pos; }
		public boolean isPlaying() { return playing; }
		public int getBufferPercentage() { return 0; }
		public boolean canPause() { return true; }
		public boolean canSeekBackward() { return true; }
		public boolean canSeekForward() { return true; }
		/**
		 * Turns a percent into volume steps, rounded to the nearest step. For example, 33 percent
		 * gives 0.33 * 15 = 4.95, which rounds to 5.
		 */
		public void setVolume(float percent) { volume = Math.round(percent / 100 * maxVolume); }
		public int getVolume() { return volume; }
		public int getMaxVolume() { return maxVolume; }
	}

	private final FakePlayer mPlayer = new FakePlayer();
	private FrameLayout mAnchor;
	private VideoControllerView mController;

	@Before
	public void setUp() {
		mAnchor = new FrameLayout(RuntimeEnvironment.getApplication());
		mController = new VideoControllerView(RuntimeEnvironment.getApplication());
		mController.setMediaPlayer(mPlayer);
		mController.setAnchorView(mAnchor);
	}

	private String text(int id) {
		return ((TextView) mController.findViewById(id)).getText().toString();
	}

	private int icon(int id) {
		// Robolectric's shadow records which resource a drawable was created from, so icons are
		// compared by resource id.
		return shadowOf(((ImageButton) mController.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsPositionAndDurationAsMinutesAndSecondsWithHoursFromAnHourOn() {
		// That is 65,999 ms. The extra 999 ms is dropped, so the label shows 65 seconds as 01:05.
		mPlayer.position = 65 * 1000 + 999;
		// One hour, two minutes and five seconds is 3,725,000 ms, shown with hours as 1:02:05.
		mPlayer.duration = (int) Duration.ofHours(1).plusMinutes(2).plusSeconds(5).toMillis();
		mController.show(0);
		assertEquals("01:05", text(R.id.time_current));
		assertEquals("1:02:05", text(R.id.time));
		// The position read while the labels were updated is kept as the last reported one.
		assertEquals(mPlayer.position, mController.getLastReportedPosition());
	}

	@Test
	public void pauseButtonTogglesPlaybackAndItsIcon() {
		mPlayer.playing = true;
		mController.show(0);
		// While playing, the button shows the pause icon.
		assertEquals(android.R.drawable.ic_media_pause, icon(R.id.pause));

		mController.findViewById(R.id.pause).performClick();
		assertEquals(false, mPlayer.playing);
		assertEquals(android.R.drawable.ic_media_play, icon(R.id.pause));

		mController.findViewById(R.id.pause).performClick();
		assertEquals(true, mPlayer.playing);
		assertEquals(android.R.drawable.ic_media_pause, icon(R.id.pause));
	}

	@Test
	public void hidesAfterTheTimeoutUnlessShownWithZero() {
		mController.show();
		assertNotNull(mController.getParent());
		// Four seconds of main looper time are enough for show() to hide itself, which detaches
		// the controller.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(mController.getParent());

		mController.show(0);
		// show(0) sets no hide timeout, so the controller is still attached a minute later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertNotNull(mController.getParent());

		// remove detaches the controller at once, without waiting.
		mController.remove();
		assertNull(mController.getParent());
	}

	@Test
	public void volumeSliderShowsPercentOfTheMaximumAndMuteRestoresIt() {
		mPlayer.volume = 5;
		mController.updateAudioDisplay();
		SeekBar slider = (SeekBar) mController.findViewById(R.id.volume_slider);
		// A volume of 5 out of a maximum of 15 is 33.3 percent, shown as 33.
		assertEquals(33, slider.getProgress());

		// Mute sets the player's volume to 0, and the slider follows.
		mController.findViewById(R.id.mute).performClick();
		assertEquals(0, mPlayer.volume);
		assertEquals(0, slider.getProgress());
		assertEquals(android.R.drawable.ic_lock_silent_mode, icon(R.id.mute));

		mController.findViewById(R.id.mute).performClick();
		// Unmuting restores the volume of 5 that was set before muting.
		assertEquals(5, mPlayer.volume);
		assertEquals(android.R.drawable.ic_lock_silent_mode_off, icon(R.id.mute));
	}
}
