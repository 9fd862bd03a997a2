/*
 * Feeds each toModel adapter a JSON response inside the code/message/result envelope and checks
 * the model it builds. The JSON uses single quotes, which org.json accepts. The cases cover group
 * lists with counts, states and images; time segments; item instances with states per media
 * server; and schedule conflicts, including a null response.
 */
package tv.simple.model.adapter.toModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.simple.config.Constants;
import tv.simple.model.Group;
import tv.simple.model.GroupList;
import tv.simple.model.Item;
import tv.simple.model.ItemInstance;
import tv.simple.model.MyShowsItem;
import tv.simple.model.ScheduleConflict;
import tv.simple.model.Segment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdaptersTest {

	private static JSONObject wrap(String result) throws Exception {
		// The payload is placed under "result", so the adapters read their data from the
		// envelope's result member.
		return new JSONObject("{'code':200,'message':'Success','result':" + result + "}");
	}

	@Test
	public void groupListKeepsTotalCountStatesAndImages() throws Exception {
		GroupList groups = new GroupListAdapter(wrap("{'GroupsCount':41,'Groups':[{'ID':'G-1','CategoryId':'2',"
				+ "'NextAirDate':'2025-01-01T18:00:00Z','Images':[{'ImageUrl':'big','Width':300},{'ImageUrl':'small','Width':150}],"
				+ "'States':{'MS-1':{'LibraryCount':2,'RecordAction':'SeriesAll'}},"
				+ "'Instances':[{'ID':'I-1','Title':'Monday','SourceID':'S-2','Properties':['HD']}]}]}")).fromJSON();
		// GroupsCount is the server's total, kept apart from the single group in this response.
		assertEquals(41, groups.getTotalCount());
		Group group = groups.getById("G-1");
		// CategoryId "2" maps to MOVIES.
		assertEquals(Constants.CATEGORY_ID.MOVIES, group.CategoryId);
		// The epoch milliseconds show that NextAirDate is parsed with its Z suffix as UTC.
		assertEquals(1735754400000L, group.NextAirDate.getTime());
		// For a width of 100, the 150-wide image is chosen over the 300-wide one.
		assertEquals("small", group.getBestFitImage(100).ImageUrl);
		assertEquals(2, group.getState("MS-1").LibraryCount);
		// An unknown media server yields a state with LibraryCount 0 instead of null.
		assertEquals(0, group.getState("MS-2").LibraryCount);
		assertEquals("Monday", group.findInstanceBySource("S-2").Title);
		assertTrue(group.hasHDInstance());
		// An empty result yields an empty list.
		assertEquals(0, new GroupListAdapter(wrap("{}")).fromJSON().size());
	}

	@Test
	public void segmentsHoldTheirGroups() throws Exception {
		List<Segment> segments = new GroupSegmentListAdapter(wrap("{'segments':[{'DateTime':'2025-01-01T18:00:00Z','Groups':[{'ID':'G-1'}]},"
				+ "{'DateTime':'2025-01-01T18:30:00Z','Groups':[]}]}")).fromJSON();
		assertEquals(2, segments.size());
		assertEquals("G-1", segments.get(0).Groups.getById("G-1").ID);
		// Segments keep their order. 30 * 60 * 1000 = 1,800,000 ms is the half hour between the
		// two DateTimes.
		assertEquals(30 * 60 * 1000, segments.get(1).DateTime.getTime() - segments.get(0).DateTime.getTime());
	}

	@Test
	public void itemInstancesKeepTheStatesOfEachMediaServer() throws Exception {
		String items = "{'items':[{'ID':'IT-1','EpisodeSeasonNo':1,'Instances':[{'ID':'I-1','DateTime':'2025-01-01T18:00:00Z',"
				+ "'States':{'MS-1':[{'ID':'IS-1','State':'Library','IsWatched':false,'Streams':[{'Location':'rec/I-1'}]}],"
				+ "'MS-2':[{'ID':'IS-2','State':'InRecord'}]}}]}]}";
		Item item = new ItemListAdapter(wrap(items)).fromJSON().get(0);
		ItemInstance instance = item.getInstanceById("I-1");
		// MS-1 has a Library state with a stream and MS-2 only an InRecord state, so each media
		// server is judged by its own states.
		assertTrue(instance.hasRecording("MS-1"));
		assertFalse(instance.isInRecord("MS-1"));
		assertTrue(instance.isInRecord("MS-2"));
		assertEquals("rec/I-1", instance.getStreamLocation("MS-1"));
		// MS-1's library recording has IsWatched false, so it counts as unwatched. MS-2 has no
		// recording to watch.
		assertTrue(item.hasUnwatchedInstances("MS-1"));
		assertFalse(item.hasUnwatchedInstances("MS-2"));
		// The same JSON read as a MyShowsItem keeps EpisodeSeasonNo as an Integer.
		MyShowsItem myShowsItem = new MyShowsItemListAdapter(wrap(items)).fromJSON().get(0);
		assertEquals(Integer.valueOf(1), myShowsItem.EpisodeSeasonNo);
	}

	@Test
	public void scheduleConflictReadsTheErrorBodyAndNoAnswer() throws Exception {
		ScheduleConflict conflict = new ScheduleConflictAdapter(wrap("{'Description':'Busy','Value':4519,'ScheduleConflictInfo':[{'InstanceId':'I-1',"
				+ "'ResolveConflictSolutions':[[{'InstanceId':'I-A','GroupImages':[{'Url':'a300','Width':300},{'Url':'a100','Width':100}]}]]}]}")).fromJSON();
		assertEquals("Busy", conflict.Description);
		assertEquals(1, conflict.getSolutions().size());
		// For size 200, the 300-wide image is returned instead of the 100-wide one.
		assertEquals("a300", conflict.getSolutions().get(0).get(0).getImageForUrlSize(200));
		// A null response still yields a conflict, with an empty solution list.
		assertEquals(0, new ScheduleConflictAdapter(null).fromJSON().getSolutions().size());
	}
}
