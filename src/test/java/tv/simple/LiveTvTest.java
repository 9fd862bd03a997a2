/*
 * Checks the Live TV screens against what onAir computes from the data file: for any epoch second
 * it rebuilds what each channel airs by looping the channel's shows back to back from T0. Each
 * test signs in, drives the screen with clicks, touch events and list selections, and calls
 * mApp.settle() after each step so the app runs until it is quiet before views are read. The view
 * helpers walk the view tree to collect cells by their Group tag, title views or ids. The time
 * helpers work in epoch seconds, in SLOT steps aligned by slotNow.
 */
package tv.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import tv.simple.model.Group;
import tv.simple.model.PlayerViewModel;
import tv.simple.ui.activity.Detail;
import tv.simple.ui.activity.LiveTv;
import tv.simple.ui.activity.Player;
import tv.simple.ui.fragment.epg.EPGTitleView;

/** What airs now, the guide, a show's quick detail, filtering by date and time, the half-hour refresh. */
public class LiveTvTest extends JobTestBase {

	// ---- what airs now

	@Test
	public void onNowShowsEachHalfHourInGridAndListWithBadgesAndLoadsMoreOnScroll() throws IOException {
		// The current time rounded down to a half-hour, e.g. 1000 s past a boundary gives that
		// boundary; every key compared below is such a boundary.
		final long slot = slotNow();
		// The first channel's current airing: its id builds the path given to standIn, and only
		// this title may carry the recording badge below.
		final Airing recording = onAir(slot).get(0);
		standIn("/schedule/action/json/mediaserver/MS-0001/instance/" + recording.id() + "/schedule");
		assertTrue(signIn() instanceof LiveTv);
		// Switches the screen to the grid before reading the segment list; the title bar then
		// reads the on-now string.
		click(R.id.title_bar_icon_4);
		click(R.id.mode_button_grid);
		assertEquals(mApp.top().getString(R.string.on_now), text(mApp.top().getWindow().getDecorView(), R.id.genre_title));

		// Cells are grouped by airing time in adapter order, so the keys come in the order the
		// list holds them.
		final Map<Long, List<View>> grid = shown(R.id.segment_list);
		final List<Long> loaded = new ArrayList<Long>(grid.keySet());
		// However many half-hours load first, they must be consecutive and start at the current
		// one.
		assertEquals(halfHours(slot, loaded.size()), loaded);
		for (long time : loaded) {
			assertEquals(titles(onAir(time)), titlesOf(grid.get(time)));
		}
		// Titles airing their first episode (n == 0 in onAir) during the next four half-hours; a
		// current cell carries the new badge exactly when its title is in this set.
		final Set<String> firstRuns = new LinkedHashSet<String>();
		for (long time : halfHours(slot, 4)) {
			for (Airing airing : onAir(time)) {
				if (airing.isNew()) firstRuns.add(airing.title());
			}
		}
		// The title is each assertion's message, so a failing badge names the show.
		for (View cell : grid.get(slot)) {
			final String title = ((Group) cell.getTag()).Title;
			assertEquals(title, firstRuns.contains(title), isShown(cell, R.id.new_badge));
			assertEquals(title, title.equals(recording.title()), isShown(cell, R.id.in_record_badge));
		}

		// Scrolling to the end loads the next four half-hours
		final ListView list = (ListView) view(R.id.segment_list);
		// Selecting the last row scrolls to the end; settle lets the load that this triggers run.
		list.setSelection(list.getAdapter().getCount() - 1);
		mApp.settle();
		final Map<Long, List<View>> more = shown(R.id.segment_list);
		assertEquals(halfHours(slot, loaded.size() + 4), new ArrayList<Long>(more.keySet()));
		// The last of loaded + 4 half-hours, e.g. with 4 loaded first it is slot + 7 * SLOT.
		final long last = slot + (loaded.size() + 3) * SLOT;
		assertEquals(titles(onAir(last)), titlesOf(more.get(last)));

		// The list mode tags its rows with the same Group, so shown reads list_view the same way.
		click(R.id.title_bar_icon_4);
		click(R.id.mode_button_list);
		final Map<Long, List<View>> rows = shown(R.id.list_view);
		assertEquals(titles(onAir(slot)), titlesOf(rows.get(slot)));
		assertEquals(titles(onAir(slot + SLOT)), titlesOf(rows.get(slot + SLOT)));
	}

	@Test
	public void scrubberJumpsToTheHalfHourItShows() {
		signIn();
		click(R.id.title_bar_icon_4);
		click(R.id.mode_button_grid);
		// The first row of the scrubber, found as the first child of the container's first child.
		final ViewGroup scrubber = (ViewGroup) ((ViewGroup) view(R.id.scrubber_container)).getChildAt(0);
		final View touched = ((ViewGroup) scrubber).getChildAt(0);
		// The touch lands at 90% of the row's height, e.g. y = 90 for a 100 px row.
		final float y = touched.getHeight() * 0.9f;
		final long t = SystemClock.uptimeMillis();
		assertTrue(touched.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0)));
		mApp.settle();
		// The label is read while the finger is still down, since that is the time the jump is
		// compared with.
		final String shown = text(touched, R.id.time) + text(touched, R.id.am_pm);
		// The up event keeps downTime t and comes 1600 ms after the down.
		touched.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, 10, y, 0));
		mApp.settle();
		// The list holds the hour before and after the time shown, and the title bar shows that time
		assertEquals(shown, text(mApp.top().getWindow().getDecorView(), R.id.genre_title));
		final List<Long> loaded = new ArrayList<Long>(shown(R.id.segment_list).keySet());
		// Two half-hours come before the shown time, so the third key is the time itself, e.g. a
		// list starting at 7:30 puts 8:30 at index 2.
		final long time = loaded.get(2);
		assertEquals(shown, clock(time));
		assertEquals(halfHours(time - 2 * SLOT, 4), loaded.subList(0, 4));
		assertEquals(titles(onAir(time)), titlesOf(shown(R.id.segment_list).get(time)));
	}

	@Test
	public void halfHoursBeyondTheGuideShowTheNoShowsMessage() {
		// The chosen time is 13 * 86400 s ahead of the current half-hour; chooseHour fails if the
		// filter has no row for that minute.
		openFilter();
		// The filter offers 13 days ahead; the stand-in's guide knows 12 (its data file's listings)
		chooseHour(slotNow() + 13 * 86400);
		assertTrue(shown(mApp.top(), R.id.no_groups_message));
		assertEquals(mApp.top().getString(R.string.no_groups_message), text(mApp.top().getWindow().getDecorView(), R.id.no_groups_message));
	}

	// ---- the guide

	@Test
	public void guideShowsChannelsByHalfHourOpensQuickDetailAndPlaysFromTheLogo() {
		// Now in epoch seconds, the unit onAir and Airing.start use.
		final long now = System.currentTimeMillis() / 1000;
		assertTrue(signIn() instanceof LiveTv);
		assertEquals(mApp.top().getString(R.string.guide), text(mApp.top().getWindow().getDecorView(), R.id.genre_title));
		// Source rows in file order; field 2 must match the network text and field 3 the channel
		// number of the guide row at the same index.
		final List<String[]> sources = data("source");
		final List<View> channels = withId(view(R.id.sources), R.id.network_identification, new ArrayList<View>());
		assertEquals(sources.size(), channels.size());
		for (int i = 0; i < sources.size(); i++) {
			assertEquals(sources.get(i)[2], ((TextView) channels.get(i)).getText().toString());
			assertEquals(sources.get(i)[3], text((View) channels.get(i).getParent(), R.id.channel_number));
		}
		final List<Airing> onAir = onAir(now);
		final EPGTitleView[] titleNow = new EPGTitleView[sources.size()];
		// Keeps, per channel (sourcesIndex), the title view that starts when that channel's
		// current airing starts; the loop after it requires one for every channel.
		for (EPGTitleView title : titleViews(view(R.id.epg_grid), new ArrayList<EPGTitleView>())) {
			final long start = title.getTitleBlockInfo().getInstance().DateTime.getTime() / 1000;
			final Airing airing = onAir.get(title.getTitleBlockInfo().titleBlockDimensions.sourcesIndex);
			if (start == airing.start()) {
				titleNow[title.getTitleBlockInfo().titleBlockDimensions.sourcesIndex] = title;
				assertEquals(airing.title(), text(title, R.id.title));
			}
		}
		for (EPGTitleView title : titleNow) {
			assertNotNull(title);
		}

		// Tapping the second channel's current show opens the quick detail; clicking its parent
		// must close it again.
		tap(titleNow[1]);
		assertEquals(onAir.get(1).episode()[5], text(currentCard(quickDetail()), R.id.episode_title));
		click((View) quickDetail().getParent());
		assertNull(quickDetail());

		// The logo of a channel plays what it airs now
		final Intent play = startedBy((View) channels.get(2).getParent());
		assertEquals(Player.class.getName(), play.getComponent().getClassName());
		final PlayerViewModel model = (PlayerViewModel) play.getSerializableExtra("STORED_DATA");
		// Airing.id gives "I-", the source, and the start as yyyyMMddHHmm in UTC; the model's
		// instance must be that airing.
		assertEquals(onAir.get(2).id(), model.Instance.ID);
		assertTrue(model.IsLiveTV);
	}

	@Test
	public void guideLeftWithBackEndsItsThreads() throws InterruptedException {
		// Counted before sign-in, so threads with these names that already exist are not counted
		// as the guide's.
		final int before = guideThreads();
		assertTrue(signIn() instanceof LiveTv);
		assertTrue(guideThreads() > before);
		mApp.top().onBackPressed();
		mApp.settle();
		// The threads end on their own after back, so this polls up to 40 times at 50 ms, about 2
		// s, before comparing.
		for (int i = 0; i < 40 && guideThreads() > before; i++) {
			Thread.sleep(50);
		}
		assertEquals(before, guideThreads());
	}

	/** The guide's threads that run now. */
	private static int guideThreads() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only exact thread names count.
			if (java.util.Arrays.asList("ADD_TO_EPG", "SCROLL", "LOAD", "RECYCLER").contains(thread.getName())) {
				count++;
			}
		}
		return count;
	}

	// ---- a show's quick detail

	@Test
	public void quickDetailShowsTheEpisodeSwipesClosesAndOpensDetail() {
		final long now = System.currentTimeMillis() / 1000;
		signIn();
		final List<Airing> onAir = onAir(now);
		EPGTitleView first = null;
		// The title view of channel 0 that starts with its current airing; if none matches, first
		// stays null and tap fails.
		for (EPGTitleView title : titleViews(view(R.id.epg_grid), new ArrayList<EPGTitleView>())) {
			if (title.getTitleBlockInfo().titleBlockDimensions.sourcesIndex == 0
					&& title.getTitleBlockInfo().getInstance().DateTime.getTime() / 1000 == onAir.get(0).start()) {
				first = title;
			}
		}
		tap(first);
		final ViewGroup slider = quickDetail();
		final Airing airing = onAir.get(0);
		final View card = currentCard(slider);
		assertEquals(airing.episode()[5], text(card, R.id.episode_title));
		// Season and number come from episode fields 3 and 4, e.g. 2 and 5 give "S2 E5".
		assertEquals("S" + airing.episode()[3] + " E" + airing.episode()[4], text(card, R.id.season_episode));
		assertEquals(airing.episode()[6], text(card, R.id.synopsis));
		// The show's image comes first; the episode's (from the item instances call) only stands in for a missing one
		assertTrue(((NetworkImageView) card.findViewById(R.id.thumbnail)).getImageURL().contains("/img/" + airing.show() + "-"));

		// A left swipe moves to the same channel's next airing, which starts slots * SLOT later,
		// e.g. a two-slot show starting at s gives s + 3600.
		swipeLeft(slider);
		final Airing next = onAir(airing.start() + airing.slots() * SLOT).get(0);
		assertEquals(next.episode()[5], text(currentCard(slider), R.id.episode_title));
		click((View) slider.getParent());
		assertNull(quickDetail());

		// From the grid: More episodes and Record series open the show's Detail
		click(R.id.title_bar_icon_4);
		click(R.id.mode_button_grid);
		// The first grid cell; its Group title is what the Detail's title bar must show.
		final View cell = ((ViewGroup) view(R.id.table_row)).getChildAt(0);
		final String show = ((Group) cell.getTag()).Title;
		click(cell);
		final Activity detail = click(R.id.more_episodes_button);
		assertTrue(detail instanceof Detail);
		assertEquals(show, text(detail.getWindow().getDecorView(), R.id.genre_title));
		// Back must return to LiveTv before the second cell is clicked.
		mApp.top().onBackPressed();
		assertTrue(mApp.settle() instanceof LiveTv);
		click(((ViewGroup) view(R.id.table_row)).getChildAt(0));
		final Activity series = click(R.id.record_series_button);
		assertTrue(series instanceof Detail);
		// Record series opens Detail on the tab tagged TAB2.
		assertEquals("TAB2", ((TabHost) series.findViewById(R.id.tab_host)).getCurrentTabTag());
	}

	// ---- filter by date and time

	@Test
	public void filterReloadsWhatAirsOnTheChosenDayAndHalfHour() {
		openFilter();
		assertEquals(mApp.top().getString(R.string.filter_by_date), text(mApp.top().getWindow().getDecorView(), R.id.genre_title));
		final ViewGroup days = (ViewGroup) view(R.id.filter_date_linear);
		// 18 day entries, of which only indexes 2 to 15 (14 entries) have click listeners.
		assertEquals(18, days.getChildCount());
		for (int i = 0; i < days.getChildCount(); i++) {
			assertEquals("day " + i, i > 1 && i < 16, days.getChildAt(i).hasOnClickListeners());
		}
		// Back closes the filter and leaves the list as it was
		mApp.top().onBackPressed();
		mApp.settle();
		assertFalse(shown(mApp.top(), R.id.filter_date_linear));
		// After back, the first key is still the current half-hour.
		assertEquals(slotNow(), (long) shown(R.id.segment_list).keySet().iterator().next());

		click(R.id.edit_icon);
		click(((ViewGroup) view(R.id.filter_date_linear)).getChildAt(3));
		// slotNow() % 86400 strips the time of day, so this is the start of the current UTC day
		// plus one day plus 20 hours.
		final long chosen = slotNow() - slotNow() % 86400 + 86400 + 20 * 3600;
		chooseHour(chosen);
		final Map<Long, List<View>> grid = shown(R.id.segment_list);
		// the hour before and after it, and the earlier half-hours the grid loads in front when it lands near its top
		final List<Long> times = new ArrayList<Long>(grid.keySet());
		// Whatever loaded, the keys are consecutive half-hours from the first one.
		assertEquals(halfHours(times.get(0), times.size()), times);
		// The four half-hours from an hour before the chosen time must all be there.
		assertTrue(times.containsAll(halfHours(chosen - 2 * SLOT, 4)));
		for (long time : grid.keySet()) {
			assertEquals(titles(onAir(time)), titlesOf(grid.get(time)));
		}
		// the title shows the chosen time, unless the grid loaded earlier half-hours in front: then it follows the row in view
		if (times.get(0) == chosen - 2 * SLOT) {
			assertEquals(clock(chosen), text(mApp.top().getWindow().getDecorView(), R.id.genre_title));
		}
	}

	// ---- the half-hour refresh

	@Test
	public void halfHourRefreshDropsWhatHasEnded() {
		openFilter();
		// The current hour, e.g. a slotNow at half past gives the full hour before it.
		final long hour = slotNow() - slotNow() % 3600;
		chooseHour(hour);
		// The grid must start an hour before the chosen hour.
		assertEquals(Long.valueOf(hour - 2 * SLOT), shown(R.id.segment_list).keySet().iterator().next());

		final long next = slotNow() + SLOT;
		// Runs the main looper's posted work for the seconds left until one second past the next
		// half-hour, so work timed for that boundary comes due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(next - System.currentTimeMillis() / 1000 + 1));
		mApp.settle();
		final List<Long> after = new ArrayList<Long>(shown(R.id.segment_list).keySet());
		// The half-hour that has ended is dropped: the first key is now the current half-hour, not
		// hour - 2 * SLOT.
		assertEquals(Long.valueOf(slotNow()), after.get(0));
		assertEquals(titles(onAir(after.get(after.size() - 1))), titlesOf(shown(R.id.segment_list).get(after.get(after.size() - 1))));
	}

	// ---- what the screen shows

	/** The cells a segment list shows (as its adapter hands them to it), by the half-hour they air in (epoch s). */
	private Map<Long, List<View>> shown(final int listId) {
		final ListView list = (ListView) view(listId);
		final Map<Long, List<View>> out = new LinkedHashMap<Long, List<View>>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build each row fresh, so rows not laid out on
			// screen are read too.
			cells(list.getAdapter().getView(i, null, list), out);
		}
		return out;
	}

	private static void cells(final View view, final Map<Long, List<View>> out) {
		// A hidden view and its whole subtree add nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view.getTag() instanceof Group) {
			// NextAirDate is in ms, so dividing by 1000 makes the epoch-second key; LinkedHashMap
			// keeps first-seen order.
			final long time = ((Group) view.getTag()).NextAirDate.getTime() / 1000;
			if (!out.containsKey(time)) {
				out.put(time, new ArrayList<View>());
			}
			out.get(time).add(view);
		}
		// The instanceof check comes first, so views that are not groups skip the loop.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			cells(((ViewGroup) view).getChildAt(i), out);
		}
	}

	private static Set<String> titlesOf(final List<View> cells) {
		final Set<String> titles = new LinkedHashSet<String>();
		for (View cell : cells) {
			titles.add(((Group) cell.getTag()).Title);
		}
		// A sorted set, so comparing with titles() ignores order and duplicates.
		return new java.util.TreeSet<String>(titles);
	}

	private static boolean isShown(final View cell, final int id) {
		final View view = cell.findViewById(id);
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	private static List<EPGTitleView> titleViews(final View view, final List<EPGTitleView> out) {
		// Visibility is checked per view, not per ancestor: children of a hidden parent are still
		// visited.
		if (view instanceof EPGTitleView && view.getVisibility() == View.VISIBLE) {
			out.add((EPGTitleView) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			titleViews(((ViewGroup) view).getChildAt(i), out);
		}
		return out;
	}

	private ViewGroup quickDetail() {
		// Null when no visible QuickDetailSlider is shown, which is how the tests assert that it
		// closed.
		final List<View> found = withId(mApp.top().getWindow().getDecorView(), R.id.slider, new ArrayList<View>());
		for (View view : found) {
			if (view instanceof tv.simple.ui.view.QuickDetailSlider && view.isShown()) {
				return (ViewGroup) view;
			}
		}
		return null;
	}

	private static List<View> withId(final View view, final int id, final List<View> out) {
		if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
			out.add(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			withId(((ViewGroup) view).getChildAt(i), id, out);
		}
		return out;
	}

	private static View currentCard(final ViewGroup slider) {
		final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) slider;
		for (int i = 0; i < pager.getChildCount(); i++) {
			final View child = pager.getChildAt(i);
			// The card whose left edge sits at currentItem * (width + page margin), e.g. width
			// 480, margin 20 and item 1 give 500.
			if (child.getLeft() == pager.getCurrentItem() * (pager.getWidth() + pager.getPageMargin())) {
				return child;
			}
		}
		// Fails when no child sits at that offset, e.g. the page is not laid out.
		throw new AssertionError("no card " + pager.getCurrentItem());
	}

	/** Signs in, shows Live TV as the grid and opens its date filter. */
	private void openFilter() {
		signIn();
		click(R.id.title_bar_icon_4);
		click(R.id.mode_button_grid);
		click(R.id.edit_icon);
	}

	private void chooseHour(final long time) {
		final ListView hours = (ListView) view(R.id.filter_vertical_scroll);
		for (int i = 0; i < hours.getAdapter().getCount(); i++) {
			final View row = hours.getAdapter().getView(i, null, hours);
			// Compared in whole minutes: ms / 60000 against s / 60, so the seconds within a minute
			// are ignored.
			if (((tv.simple.adapter.FilterHoursListAdapter.ViewHolder) row.getTag()).date.getTime() / 60000 == time / 60) {
				hours.performItemClick(row, i, 0);
				mApp.settle();
				return;
			}
		}
		// The message shows the time that had no row.
		throw new AssertionError("no half-hour " + new Date(time * 1000));
	}

	/** Taps the screen at the centre of the view, as a finger would: the window hands the touch on. */
	private void touchCentre(final View view) {
		final int[] at = new int[2];
		view.getLocationInWindow(at);
		// The centre in window coordinates, since the events go to the activity's window, not to
		// the view.
		final float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		final long t = SystemClock.uptimeMillis();
		mApp.top().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up share downTime t and are 50 ms apart, well under a long press.
		mApp.top().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private Activity tap(final View view) {
		touchCentre(view);
		return mApp.settle();
	}

	private void swipeLeft(final View view) {
		final int[] at = new int[2];
		view.getLocationInWindow(at);
		final float y = at[1] + view.getHeight() / 2f;
		final long t = SystemClock.uptimeMillis();
		// Starts 5 px inside the right edge; each of ten moves goes 8% of the width further left
		// every 20 ms, e.g. width 500 moves from x + 495 to x + 95, where the up lands at 220 ms.
		mApp.top().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + view.getWidth() - 5, y, 0));
		for (int i = 1; i <= 10; i++) {
			mApp.top().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, at[0] + view.getWidth() - 5 - i * view.getWidth() * 0.08f, y, 0));
		}
		mApp.top().dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, at[0] + view.getWidth() * 0.2f - 5, y, 0));
		mApp.settle();
	}

	/** Taps the view and runs the app until it asks for another screen; returns that request without opening it. */
	private Intent startedBy(final View view) {
		touchCentre(view);
		// Up to 300 rounds of 50 ms on the looper clock plus 50 ms of real time; taking the Intent
		// from the queue means a later settle has no request to open.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new AssertionError("no screen asked for");
	}

	private static String clock(final long time) {
		// Formats in the default time zone and locale, unlike Airing.id, which uses UTC; this
		// matches the scrubber's time and am/pm labels put together.
		final SimpleDateFormat format = new SimpleDateFormat("h:mma");
		return format.format(new Date(time * 1000));
	}

	// ---- what the stand-in's data file airs: each channel loops its shows back to back from 2024-01-01T00:00Z

	private static final long T0 = 1704067200L, SLOT = 1800;

	/** An airing; episode holds the data file's fields of the episode line (id at 2, season 3, number 4, title 5, synopsis 6). */
	private record Airing(String source, String show, String title, long start, int slots, String[] episode, boolean isNew) {
		String id() {
			final SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmm");
			stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
			// e.g. source S1 gives "I-S1-" followed by the twelve digits of the start's UTC year
			// to minute.
			return "I-" + source + "-" + stamp.format(new Date(start * 1000));
		}
	}

	private static List<String[]> data(final String kind) {
		try {
			final List<String[]> out = new ArrayList<String[]>();
			// The file is read again on each call; lines whose first tab-separated field is kind
			// are kept whole, so field 0 is the kind.
			for (String line : Files.readAllLines(Path.of("stubs/server/data.tsv"))) {
				if (line.startsWith(kind + "\t")) {
					out.add(line.split("\t"));
				}
			}
			return out;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** What each channel airs at the time (epoch s), in the data file's order of channels. */
	private static List<Airing> onAir(final long time) {
		final List<Airing> out = new ArrayList<Airing>();
		for (String[] source : data("source")) {
			final List<String[]> loop = new ArrayList<String[]>();
			// Source field 6 lists the ids of its shows in loop order, separated by spaces; show
			// field 1 is the id.
			for (String id : source[6].split(" ")) {
				for (String[] show : data("show")) {
					if (show[1].equals(id)) loop.add(show);
				}
			}
			long length = 0;
			// The loop's length is the sum of its shows' slot counts (field 3) times SLOT.
			for (String[] show : loop) length += Long.parseLong(show[3]) * SLOT;
			// floorDiv keeps times before T0 in the right cycle. E.g. shows of 2 and 1 slots make
			// length 5400; time T0 + 6000 gives cycle 1 and start T0 + 5400, and the first show
			// runs until T0 + 9000, so it airs.
			final long cycle = Math.floorDiv(time - T0, length);
			long start = T0 + cycle * length;
			for (String[] show : loop) {
				final int slots = Integer.parseInt(show[3]);
				if (time < start + slots * SLOT) {
					final List<String[]> episodes = new ArrayList<String[]>();
					for (String[] episode : data("episode")) {
						if (episode[1].equals(show[1])) episodes.add(episode);
					}
					// Each cycle moves on one episode, e.g. 3 episodes and cycle 4 give episode 1,
					// not new; isNew is true only for the first.
					final int n = (int) Math.floorMod(cycle, (long) episodes.size());
					out.add(new Airing(source[1], show[1], show[4], start, slots, episodes.get(n), n == 0));
					break;
				}
				start += slots * SLOT;
			}
		}
		return out;
	}

	private static Set<String> titles(final List<Airing> airings) {
		final Set<String> titles = new java.util.TreeSet<String>();
		for (Airing airing : airings) {
			titles.add(airing.title());
		}
		return titles;
	}

	private static long slotNow() {
		final long now = System.currentTimeMillis() / 1000;
		// Rounds down to a half-hour, e.g. 1000 s past a boundary gives the boundary.
		return now - now % SLOT;
	}

	private static List<Long> halfHours(final long from, final int count) {
		final List<Long> out = new ArrayList<Long>();
		for (int i = 0; i < count; i++) {
			// Count keys, SLOT apart from from; a count of 0 gives an empty list.
			out.add(from + i * SLOT);
		}
		return out;
	}
}
