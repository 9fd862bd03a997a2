/*
 * Opens ChannelSelectFragment over a list of sources and checks that it checks the group state's
 * locked channel. It also checks that a choice is written back into that same GroupState and pops
 * the fragment off the back stack. A null source picks no channel.
 */
package tv.simple.ui.fragment.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.caldavex.helpers.utility.Helpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import tv.simple.model.GroupState;
import tv.simple.model.Source;
import tv.simple.model.SourceList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChannelSelectFragmentTest {

	private FragmentActivity mActivity;
	/**
	 * The view model and the assertions share this state, so the fragment's choices show up here.
	 */
	private final GroupState mGroupState = new GroupState();

	@Before
	public void setUp() {
		Helpers.setContext(RuntimeEnvironment.getApplication());
		mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	private static Source source(String id) {
		Source source = new Source();
		source.ID = id;
		source.StationIdent = "ST" + id;
		source.ChannelID = id;
		return source;
	}

	private ListView open() {
		ChannelSelectFragment fragment = new ChannelSelectFragment(new ChannelSelectFragment.ViewModel(
				new SourceList(Arrays.asList(null, source("4"), source("7"))), mGroupState));
		mActivity.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, fragment).addToBackStack(null).commit();
		mActivity.getSupportFragmentManager().executePendingTransactions();
		// the support library wraps the fragment's own view
		return (ListView) ((ViewGroup) fragment.getView()).getChildAt(0);
	}

	@Test
	public void showsTheCurrentChannelAndWritesTheChoiceIntoTheGroupState() {
		mGroupState.LockSourceId = "7";
		ListView list = open();
		// LockSourceId "7" matches the source at position 2.
		assertEquals(2, list.getCheckedItemPosition());

		// performItemClick accepts a null view here. Position 1 is source "4".
		list.performItemClick(null, 1, 1);
		assertEquals("4", mGroupState.LockSourceId);
		// The pop is queued, so pending transactions must run before the back stack is counted.
		mActivity.getSupportFragmentManager().executePendingTransactions();
		assertEquals(0, mActivity.getSupportFragmentManager().getBackStackEntryCount());

		list = open();
		// Position 0 is the null source, which leaves no locked channel.
		list.performItemClick(null, 0, 0);
		assertNull(mGroupState.LockSourceId);
	}
}
