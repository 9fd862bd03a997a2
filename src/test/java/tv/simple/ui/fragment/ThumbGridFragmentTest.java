/*
 * Tests ThumbGridFragment's selection state, removal of thumbs and fan-out of grid scrolls. The
 * fragment is hosted in a bare Base activity. Helpers is given the application context before each
 * test. Selection is tested both before and after the fragment is attached.
 */
package tv.simple.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;
import android.widget.GridView;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.utility.Helpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.simple.R;
import tv.simple.model.Group;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ThumbGridFragmentTest {

	/**
	 * The empty subclass gives the fragment a host activity with a support fragment manager.
	 */
	public static class TestActivity extends Base<String> {
	}

	/**
	 * JUnit builds a new test instance for each test, so each test gets a fresh fragment.
	 */
	private final ThumbGridFragment mFragment = new ThumbGridFragment();

	@Before
	public void setUp() {
		Helpers.setContext(RuntimeEnvironment.getApplication());
	}

	private static Group group(String id) {
		Group group = new Group();
		group.ID = id;
		group.Title = id;
		return group;
	}

	@Test
	public void selectionModeSetBeforeAttachingSurvivesAndLeavingItClearsTheSelection() {
		// The selection is set before the fragment has a view. The null call that follows must not
		// erase the pending a and b.
		mFragment.makeSelectable(true);
		mFragment.setSelectedThumbnails(new ArrayList<String>(Arrays.asList("a", "b")));
		mFragment.setSelectedThumbnails(null);

		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		// Once attached, the fragment reports the ids set before attaching.
		assertEquals(Arrays.asList("a", "b"), mFragment.getSelectedThumbnailIds());

		mFragment.makeSelectable(false);
		// Leaving selection mode empties the selection.
		assertTrue(mFragment.getSelectedThumbnailIds().isEmpty());
	}

	@Test
	public void removingThumbsDropsThemFromTheGridAndClearsTheSelection() {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		List<Group> groups = Arrays.asList(group("a"), group("b"), group("c"));
		// setThumbData and customizeView each return the fragment, so the calls chain.
		mFragment.setThumbData(groups).customizeView().makeSelectable(true);
		mFragment.setSelectedThumbnails(new ArrayList<String>(Arrays.asList("a", "c")));

		// Passing the selected ids removes a and c, so only b is left.
		mFragment.removeThumbs(mFragment.getSelectedThumbnailIds());

		GridView grid = (GridView) activity.findViewById(R.id.thumb_grid);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("b", ((Group) grid.getAdapter().getItem(0)).ID);
		assertTrue(mFragment.getSelectedThumbnailIds().isEmpty());
	}

	@Test
	public void gridScrollsReachEveryRegisteredListenerOnce() {
		final int[] calls = new int[2];
		AbsListView.OnScrollListener first = new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) { calls[0]++; }
		};
		AbsListView.OnScrollListener second = new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) { calls[1]++; }
		};
		// first is registered twice. It must still hear each scroll once, so the duplicate
		// registration adds nothing.
		mFragment.registerGridOnScrollListener(first).registerGridOnScrollListener(second).registerGridOnScrollListener(first);

		// The fragment's own onScroll forwards the event to the registered listeners.
		mFragment.onScroll(new GridView(RuntimeEnvironment.getApplication()), 0, 1, 2);
		assertEquals(1, calls[0]);
		assertEquals(1, calls[1]);

		mFragment.unregisterGridOnScrollListeners();
		// After unregistering, a scroll with a null view reaches no listener and leaves the counts
		// as they were.
		mFragment.onScroll(null, 0, 1, 2);
		assertEquals(1, calls[0]);
	}
}
