/*
 * UI tests that sign in and drive the app through its side menu, then check what each screen shows
 * against fixed show data: menu entries and counts, a category as grid and list, paging, search,
 * My Shows order and counts, and deleting recordings. Clicking, typing, settling and dialog
 * answers come from JobTestBase. The local helpers read adapter contents and walk the view tree,
 * and one asks the HTTP server behind the app for its library, so deletions are checked on the
 * server as well as on screen.
 */
package tv.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;

import tv.simple.mixins.activities.menu.SimpleTvMenu;
import tv.simple.model.Category;
import tv.simple.model.Thumbnail;
import tv.simple.ui.activity.Detail;
import tv.simple.ui.activity.DetailMyShows;
import tv.simple.ui.activity.Focus;
import tv.simple.ui.activity.LiveTv;
import tv.simple.ui.activity.MyShows;

/** The side menu, a category, search, My Shows, deleting recorded series. */
public class BrowseTest extends JobTestBase {

	/**
	 * The sliding menu is taken as the first child of the top activity's content view; any other
	 * child type fails with a ClassCastException.
	 */
	private SlidingMenu menu() {
		return (SlidingMenu) ((ViewGroup) mApp.top().findViewById(android.R.id.content)).getChildAt(0);
	}

	private void openMenu() {
		// The assertion fails the test at once if the tap did not leave the menu open.
		click(R.id.title_bar_icon_1);
		assertTrue(menu().isMenuShowing());
	}

	/** The shows of the thumbnail grid (or list) on top, as its adapter holds them. */
	private List<Thumbnail> thumbs(final int listId) {
		final ListAdapter adapter = ((AbsListView) view(listId)).getAdapter();
		final List<Thumbnail> thumbs = new ArrayList<Thumbnail>();
		// A list without an adapter yields an empty list instead of failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			thumbs.add((Thumbnail) adapter.getItem(i));
		}
		return thumbs;
	}

	private List<String> titles(final int listId) {
		final List<String> titles = new ArrayList<String>();
		for (Thumbnail thumb : thumbs(listId)) {
			titles.add(thumb.Title);
		}
		return titles;
	}

	/** Taps the item at the position of a grid or list, as a user would. */
	private Activity tapItem(final int listId, final int position) {
		final AbsListView list = (AbsListView) view(listId);
		// getChildAt takes an index among the rows on screen, so the adapter position is shifted
		// by the first visible one: position 5 with row 3 at the top is child 2.
		final View item = list.getChildAt(position - list.getFirstVisiblePosition());
		// performItemClick returns true only when an item click listener was called, so this also
		// proves the tap was handled.
		assertTrue(list.performItemClick(item, position, list.getItemIdAtPosition(position)));
		return mApp.settle();
	}

	@Test
	public void sideMenuGoesWhereEachItemSends() {
		signIn();
		// a swipe from the left margin opens it
		final SlidingMenu menu = menu();
		// A drag at y 300 from x 5 to x 300 over 100 ms, starting at the left edge.
		final long t = SystemClock.uptimeMillis();
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 300, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 300, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 300, 0));
		mApp.settle();
		assertTrue(menu.isMenuShowing());
		// each category with shows, with its count
		final ViewGroup categories = (ViewGroup) view(R.id.add_here);
		final List<String> listed = new ArrayList<String>();
		for (int i = 0; i < categories.getChildCount(); i++) {
			listed.add(text(categories.getChildAt(i), R.id.menu_item_title) + " " + text(categories.getChildAt(i), R.id.menu_item_number));
		}
		// Each row's title joined to its count, in the order the menu lists them.
		assertEquals(Arrays.asList("Popular 4", "Movies 41", "Sports 2", "Kids 2", "News 2"), listed);
		// the current screen only closes the menu
		assertTrue(click(R.id.menu_item_live_tv) instanceof LiveTv);
		assertFalse(menu.isMenuShowing());
		openMenu();
		assertTrue(click(R.id.menu_item_my_shows) instanceof MyShows);
		openMenu();
		// Sports opens a Focus screen that is not the LiveTv subclass, showing its genre title.
		final Activity sports = clickText("Sports");
		assertTrue(sports instanceof Focus && !(sports instanceof LiveTv));
		assertEquals("Sports", text(sports.findViewById(R.id.genre_title), R.id.genre_title).trim());
		openMenu();
		assertTrue(click(R.id.menu_item_live_tv) instanceof LiveTv);
		// Select DVR opens the media-server dashboard
		openMenu();
		click(R.id.menu_item_select_dvr);
		assertFalse(menu().isMenuShowing());
		// A height above zero is taken to mean the dashboard is open.
		assertTrue(view(R.id.dashboard).getLayoutParams().height > 0);
		// a category without shows is not listed (the stand-in has none: handed in as a media-server switch would)
		((SimpleTvMenu) menu()).setCategories(Arrays.asList(new Category("2", "Movies", 0), new Category("3", "Sports", 2)));
		assertEquals(1, categories.getChildCount());
		assertEquals("Sports", text(categories.getChildAt(0), R.id.menu_item_title));
	}

	@Test
	public void categoryShowsItsShowsAsGridAndListAndOpensDetail() {
		signIn();
		openMenu();
		assertTrue(clickText("Popular") instanceof Focus);
		assertEquals(Arrays.asList("Garden Rescue", "Harbor Street", "Kitchen Duel", "The Night Desk"), titles(R.id.thumb_grid));
		// as a list
		click(R.id.title_bar_icon_4);
		click(R.id.mode_button_list);
		assertEquals(Arrays.asList("Garden Rescue", "Harbor Street", "Kitchen Duel", "The Night Desk"), titles(R.id.group_list));
		final String title = titles(R.id.group_list).get(0);
		final Activity detail = tapItem(R.id.group_list, 0);
		assertTrue(detail instanceof Detail);
		// The detail counts as showing the show if any visible TextView holds its exact title.
		assertTrue(showsText(detail, title));
	}

	@Test
	public void categoryPagesInMoreShowsAsTheGridNearsItsEnd() {
		signIn();
		openMenu();
		clickText("Movies");
		// pages of 40: the grid shows its last 20 at once, so the page with the 41st of the stand-in's movies follows
		final List<String> all = titles(R.id.thumb_grid);
		assertEquals(41, all.size());
		// Copying through a TreeSet sorts and drops duplicates, so equality proves all 41 titles
		// are unique and in ascending string order.
		assertEquals(new ArrayList<String>(new TreeSet<String>(all)), all);
	}

	@Test
	public void searchListsMatchingShowsAndOpensDetail() {
		signIn();
		openMenu();
		// Two letters give no results fragment at all, while a query with no match shows the empty
		// message.
		type(R.id.query_input, "Ha");
		mApp.settle();
		assertTrue(searchResults() == null);
		type(R.id.query_input, "zzz");
		mApp.settle();
		assertTrue(shown(mApp.top(), R.id.no_results_found));
		assertEquals(mApp.top().getString(R.string.no_groups_message), text(view(R.id.search_overlay_fragment), R.id.no_results_found));
		// The lowercase query must match titles with a capital H, so matching ignores case, and
		// the results must come in the order asserted.
		type(R.id.query_input, "harbor");
		mApp.settle();
		assertFalse(shown(mApp.top(), R.id.no_results_found));
		assertEquals(Arrays.asList("Harbor Street", "Midnight Harbor"), titles(R.id.search_results));
		// Position 1 is the second result, Midnight Harbor.
		final Activity detail = tapItem(R.id.search_results, 1);
		assertTrue(detail instanceof Detail);
		assertTrue(showsText(detail, "Midnight Harbor"));
	}

	@Test
	public void myShowsListsRecordedShowsNewestFirstAndOpensTheirMyShowsTab() throws IOException {
		signIn();
		openMenu();
		assertTrue(click(R.id.menu_item_my_shows) instanceof MyShows);
		// Grid order must equal the server's Library groups, newest recording first.
		assertEquals(libraryOnTheStandIn(), ids(thumbs(R.id.thumb_grid)));
		final Thumbnail first = thumbs(R.id.thumb_grid).get(0);
		assertTrue(first.IsNew);
		// The first cell's new badge must be visible, not just the IsNew flag set on its
		// Thumbnail.
		assertTrue(((ViewGroup) view(R.id.thumb_grid)).getChildAt(0).findViewById(R.id.new_badge).isShown());
		final Map<String, Integer> counts = new HashMap<String, Integer>();
		for (Thumbnail thumb : thumbs(R.id.thumb_grid)) {
			counts.put(thumb.ID, thumb.RecordingCount);
		}
		// Per-show recording counts; G-108 has a single recording, which the last test depends on.
		assertEquals(Integer.valueOf(2), counts.get("G-101"));
		assertEquals(Integer.valueOf(1), counts.get("G-108"));
		final Activity detail = tapItem(R.id.thumb_grid, 0);
		assertTrue(detail instanceof DetailMyShows);
		assertTrue(showsText(detail, first.Title));
		// A My Shows entry opens DetailMyShows with its My Shows tab current.
		assertEquals(Detail.MYSHOWS_TAB, ((TabHost) detail.findViewById(R.id.tab_host)).getCurrentTabTag());
	}

	@Test
	public void deleteTwoRecordedSeriesInSelectMode() throws IOException {
		signIn();
		openMenu();
		click(R.id.menu_item_my_shows);
		final List<String> before = ids(thumbs(R.id.thumb_grid));
		click(R.id.title_bar_icon_4);
		clickText("Select Mode");
		// In select mode the first two cells are picked, then icon 1 must bring up a confirmation
		// dialog.
		tapItem(R.id.thumb_grid, 0);
		tapItem(R.id.thumb_grid, 1);
		click(R.id.title_bar_icon_1);
		assertTrue(dialog() != null);
		answer(DialogInterface.BUTTON_POSITIVE);
		// The first two shows were deleted, so the rest is everything from index 2 on, both on
		// screen and on the server.
		final List<String> rest = before.subList(2, before.size());
		assertEquals(rest, ids(thumbs(R.id.thumb_grid)));
		assertEquals(rest, libraryOnTheStandIn());
		// closing select mode leaves the rest
		click(R.id.title_bar_icon_4);
		assertEquals(rest, ids(thumbs(R.id.thumb_grid)));
		// After leaving select mode, the first cell's select box is no longer visible.
		assertFalse(((ViewGroup) view(R.id.thumb_grid)).getChildAt(0).findViewById(R.id.select_box).isShown());
	}

	@Test
	public void showWhoseLastRecordingIsDeletedInItsDetailLeavesMyShows() throws IOException {
		signIn();
		openMenu();
		click(R.id.menu_item_my_shows);
		final List<String> shows = ids(thumbs(R.id.thumb_grid));
		// Found by its current index, since grid order follows recording time.
		tapItem(R.id.thumb_grid, shows.indexOf("G-108"));
		click(R.id.title_bar_icon_4);
		clickText("Select Mode");
		// Selects the first row of the My Shows tab, the show's only recording.
		click(((AbsListView) view(R.id.my_shows_tab).findViewById(R.id.instance_list_view)).getChildAt(0).findViewById(R.id.select_box));
		click(R.id.title_bar_icon_1);
		answer(DialogInterface.BUTTON_POSITIVE);
		click(R.id.title_bar_icon_4);
		// Icon 1 now leads back to My Shows, which must no longer list G-108.
		assertTrue(click(R.id.title_bar_icon_1) instanceof MyShows);
		// remove(Object) on the String, not by index, drops G-108 and keeps the others in order.
		shows.remove("G-108");
		assertEquals(shows, libraryOnTheStandIn());
		assertEquals(shows, ids(thumbs(R.id.thumb_grid)));
	}

	private Fragment searchResults() {
		return ((FragmentActivity) mApp.top()).getSupportFragmentManager().findFragmentById(R.id.search_overlay_fragment);
	}

	private static List<String> ids(final List<Thumbnail> thumbs) {
		final List<String> ids = new ArrayList<String>();
		for (Thumbnail thumb : thumbs) {
			ids.add(thumb.ID);
		}
		return ids;
	}

	/** The shows the stand-in holds recordings of on the current media server, newest first, as it answers My Shows. */
	private static List<String> libraryOnTheStandIn() throws IOException {
		// Asks for the first 40 Library groups of media server MS-0001, ordered by recorded time
		// descending, as the My Shows checks compare against.
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://directory.example/content/ond/contentmap/MS-0001/groups"
				+ "?page=1-40&state=Library&composition=mediaserver&asc=false&orderby=recordedtime").openConnection();
		final List<String> ids = new ArrayList<String>();
		try (InputStream in = connection.getInputStream()) {
			// Only the ID of each entry in the Groups array is kept, in the server's order.
			final JSONArray groups = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("Groups");
			for (int i = 0; i < groups.length(); i++) {
				ids.add(groups.getJSONObject(i).getString("ID"));
			}
		} catch (JSONException e) {
			// JSON errors are rethrown as IOException, so the tests declare only one checked
			// exception.
			throw new IOException(e);
		}
		return ids;
	}

	private static boolean showsText(final Activity activity, final String text) {
		return showsText(activity.getWindow().getDecorView(), text);
	}

	private static boolean showsText(final View view, final String text) {
		// Depth-first: a TextView matches only when it is shown and its whole text equals the
		// string; otherwise each child of a ViewGroup is searched, stopping at the first hit.
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (showsText(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
