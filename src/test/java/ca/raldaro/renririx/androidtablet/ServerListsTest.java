package ca.raldaro.renririx.androidtablet;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import ca.raldaro.renririx.PMPEDatabase;
import ca.raldaro.renririx.api.API;

import com.renririx.androidtablet.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The server's playlist and flagged list as a user keeps them: long-press and drag-and-drop onto
 * MainActivity's buttons and drop pane, and the Playlist and Flagged sections with their edit bars.
 * Robolectric runs no real drag, so after the app's long-press starts one, each test hands the
 * drag events to the target views' listeners as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ServerListsTest extends AppTestBase {

	/**
	 * Set by start() for each test; the tests read its views and data manager.
	 */
	MainActivity main;
	API api;

	@Test
	public void dropReleasesAndTracksOnPlaylistButtonAndPane() throws Exception {
		start(asList("1071"));
		AdapterView<?> grid = list(R.id.releases_grid_view);

		// An opened release bundle dropped on the Playlist button goes after what the playlist holds.
		click(grid, 1);
		waitFor("its tracklist", () -> list(R.id.bundle_tracklist_list_view).getCount() == 3);
		longPress(grid, 1);
		// The drop does not wait for a busy server.
		Thread busy = new Thread(() -> {
			// Holds the server object's monitor for 5 s. The drop below must come back well within
			// that.
			synchronized (server) {
				LockSupport.parkNanos(5000000000L);
			}
		});
		busy.start();
		// parkNanos puts the thread in TIMED_WAITING only once it is inside the synchronized
		// block, so the monitor is held before the drop starts.
		while (busy.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(1);
		long start = System.currentTimeMillis();
		drop(main.findViewById(R.id.button_playlist), 0);
		// Under 2.5 s, half the hold, so the drop cannot have waited out the monitor.
		assertTrue(System.currentTimeMillis() - start < 2500);
		waitFor("bundle appended", () -> server.getPlaylist(USER).equals(asList("1071", "1011", "1012", "1013"))
				&& "Added to Playlist".equals(ShadowToast.getTextOfLatestToast()));

		// A track of an opened release, dropped in the pane, which lists the playlist as it now is, over
		// its last row, goes before that row.
		click(grid, 2);
		AdapterView<?> tracks = list(R.id.bundle_tracklist_list_view);
		waitFor("tracklist", () -> tracks.getCount() == 2);
		longPress(tracks, 1);
		View button = main.findViewById(R.id.button_playlist), pane = main.playlistDropPane;
		// Every view with a drag listener gets ACTION_DRAG_STARTED before any enter, as in a real
		// drag.
		drag(button, DragEvent.ACTION_DRAG_STARTED, 0);
		drag(pane, DragEvent.ACTION_DRAG_STARTED, 0);
		// Entering the Playlist button opens the drop pane. 400 ms of looper time lets it reach
		// 350 px wide and list the playlist.
		drag(button, DragEvent.ACTION_DRAG_ENTERED, 0);
		idle(400);
		assertEquals(350, pane.getWidth());
		assertEquals(asList("Blue Hour", "Harbour Lights", "Gulls at Dawn", "Last Ferry Home"),
				titles(main.playlistDropPane, R.id.list_track_title));
		drag(button, DragEvent.ACTION_DRAG_EXITED, 0);
		drag(pane, DragEvent.ACTION_DRAG_ENTERED, 0);
		drag(pane, DragEvent.ACTION_DRAG_LOCATION, middle(main.playlistDropPane, 3));
		drag(pane, DragEvent.ACTION_DROP, middle(main.playlistDropPane, 3));
		drag(pane, DragEvent.ACTION_DRAG_ENDED, 0);
		// Both views get ACTION_DRAG_ENDED, as both got ACTION_DRAG_STARTED.
		drag(button, DragEvent.ACTION_DRAG_ENDED, 0);
		// The add appends the track; the resort that follows moves it to the drop position.
		waitFor("track placed", () -> server.getPlaylist(USER).equals(asList("1071", "1011", "1012", "1022", "1013")));
		// After the drag ends, the pane is back to zero width.
		idle(400);
		assertEquals(0, pane.getWidth());
	}

	@Test
	public void playlistListsReordersDeletesAndPlays() throws Exception {
		start(asList("1011", "1021", "1031", "1041"));
		open(R.id.button_playlist);
		AdapterView<?> rows = list(R.id.drag_drop_list_view);
		waitFor("playlist", () -> rows.getCount() == 4);
		assertEquals(asList("Harbour Lights", "Paper Boats", "Shale", "Night Crossing"), titles(rows, R.id.list_bundle_title));

		// Edit, drag the first row onto the third, Done: the new order is sent and kept.
		main.findViewById(R.id.edit_button).performClick();
		// Row 0 (1011) dropped on the middle of row 2 ends up third: 1021, 1031, 1011, 1041.
		longPress(rows, 0);
		drag(rows, DragEvent.ACTION_DRAG_STARTED, 0);
		drag(rows, DragEvent.ACTION_DRAG_ENTERED, 0);
		drag(rows, DragEvent.ACTION_DRAG_LOCATION, middle(rows, 2));
		drag(rows, DragEvent.ACTION_DROP, middle(rows, 2));
		drag(rows, DragEvent.ACTION_DRAG_ENDED, 0);
		main.findViewById(R.id.done_button).performClick();
		// Waits on the first id, which changes only once the resort reaches the server.
		waitFor("resort", () -> server.getPlaylist(USER).get(0).equals("1021"));
		assertEquals(asList("1021", "1031", "1011", "1041"), server.getPlaylist(USER));
		// titles() reads laid-out child views, so the list needs looper time to redraw first.
		idle(100);
		assertEquals(asList("Paper Boats", "Shale", "Harbour Lights", "Night Crossing"), titles(rows, R.id.list_bundle_title));

		// Edit, select two rows, delete: they leave the server's playlist and the screen.
		main.findViewById(R.id.edit_button).performClick();
		// In edit mode a click selects. After the reorder, rows 1 and 3 are 1031 and 1041.
		click(rows, 1);
		click(rows, 3);
		main.findViewById(R.id.delete_button).performClick();
		waitFor("delete", () -> server.getPlaylist(USER).size() == 2 && rows.getCount() == 2);
		assertEquals(asList("1021", "1011"), server.getPlaylist(USER));
		idle(100);
		assertEquals(asList("Paper Boats", "Harbour Lights"), titles(rows, R.id.list_bundle_title));

		// A row opens its details and plays its track.
		click(rows, 1);
		assertEquals("Harbour Lights", text(R.id.data_bundle_title));
		assertEquals("1011", main.getDataManager().getStreamManager().getCurrentTrack().getTrackId());
	}

	@Test
	public void flagReleasesAndTracksByDrop() throws Exception {
		start(null);
		AdapterView<?> grid = list(R.id.releases_grid_view);
		// Grid position 3 is release 103. Flagging a release flags all its tracks, 1031 and 1032.
		longPress(grid, 3);
		drop(main.findViewById(R.id.button_flagged), 0);
		waitFor("bundle flagged", () -> "Added to Flagged".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(asList("103"), new ArrayList<String>(server.getFlagged(USER).keySet()));
		// Release 104. Its track at position 1 is 1042, which is flagged alone under 104.
		click(grid, 4);
		AdapterView<?> tracks = list(R.id.bundle_tracklist_list_view);
		waitFor("tracklist", () -> tracks.getCount() == 2);
		// After Refresh, a track of the open release still drags with its release.
		main.findViewById(R.id.refresh_button).performClick();
		settle();
		longPress(tracks, 1);
		drop(main.findViewById(R.id.button_flagged), 0);
		waitFor("track flagged", () -> server.getFlagged(USER).size() == 2);
		assertEquals(Map.of("103", asList("1031", "1032"), "104", asList("1042")), server.getFlagged(USER));
	}

	@Test
	public void flaggedListsOpensAndDeletes() throws Exception {
		start(null);
		// A track flagged alone puts its release, 104, in the list with only that track.
		api.addBundleToFlagged(item("bundle_id", "103"));
		api.addTrackToFlagged(item("track_id", "1042"));
		open(R.id.button_flagged);
		AdapterView<?> flagged = list(R.id.releases_grid_view);
		waitFor("flagged", () -> flagged.getCount() == 2);
		assertEquals(asList("Strata", "Night Crossing"), titles(flagged, R.id.list_bundle_title));

		// Opening a bundle loads its tracks from the server and plays the first.
		click(flagged, 1);
		AdapterView<?> tracks = list(R.id.bundle_tracklist_list_view);
		// One track: a bundle opened from Flagged lists its flagged tracks, not the whole release.
		waitFor("flagged tracks", () -> tracks.getCount() == 1);
		idle(100);
		assertEquals(asList("Engine Room"), titles(tracks, R.id.bundle_tracklist_list_item_title));
		assertEquals("1042", main.getDataManager().getStreamManager().getCurrentTrack().getTrackId());
		// After Refresh, that track still drags with its bundle.
		main.findViewById(R.id.refresh_button).performClick();
		// After Refresh the grid holds the two flagged bundles, not a page of releases.
		settle(flagged, 2);
		longPress(tracks, 0);
		drop(main.findViewById(R.id.button_playlist), 0);
		waitFor("added", () -> server.getPlaylist(USER).equals(asList("1042")));

		// Edit, select a bundle, delete: it leaves the server's flagged list and the screen.
		main.findViewById(R.id.edit_button).performClick();
		// In edit mode the click selects bundle 103 and shows both its tracks.
		click(flagged, 0);
		waitFor("selected bundle's tracks", () -> tracks.getCount() == 2);
		main.findViewById(R.id.delete_button).performClick();
		waitFor("delete", () -> server.getFlagged(USER).size() == 1 && flagged.getCount() == 1);
		assertEquals(Map.of("104", asList("1042")), server.getFlagged(USER));
		idle(100);
		assertEquals(asList("Night Crossing"), titles(flagged, R.id.list_bundle_title));
	}

	@Test
	public void playlistRowDroppedOnFlaggedOrLibrary() throws Exception {
		start(asList("1051", "1081"));
		open(R.id.button_playlist);
		AdapterView<?> rows = list(R.id.drag_drop_list_view);
		waitFor("playlist", () -> rows.getCount() == 2);
		// Row 0 is 1051. Dropped on Flagged, it is filed under its release, 105.
		longPress(rows, 0);
		drop(main.findViewById(R.id.button_flagged), 0);
		waitFor("flagged", () -> server.getFlagged(USER).size() == 1);
		assertEquals(Map.of("105", asList("1051")), server.getFlagged(USER));

		longPress(rows, 1);
		// A drop on Library puts the track in the local "mylibrary" list, and only that track.
		drop(main.findViewById(R.id.button_library), 0);
		waitFor("download", () -> PMPEDatabase.getInstance().getTrackList("mylibrary").contains("1081"));
		assertEquals(1, PMPEDatabase.getInstance().getTrackList("mylibrary").getTracks().size());
	}

	@Test
	public void failedAddsShowTheAlert() throws Exception {
		start(null);
		api.logout(); // the server ends the session the app still holds
		AdapterView<?> grid = list(R.id.releases_grid_view);
		longPress(grid, 1);
		// With the session ended, the bundle add fails and so does the resort that follows it. The
		// flagged add then gives a third alert.
		drop(main.findViewById(R.id.button_playlist), 0);
		longPress(grid, 3);
		drop(main.findViewById(R.id.button_flagged), 0);
		// containsAll: the order the alerts appear in is not checked.
		waitFor("alerts", () -> alerts().containsAll(asList("Error :\nError adding bundle to playlist",
				"Error :\nError while reordering your playlist", "Error :\nError adding bundle to flagged")));
		assertEquals(asList(), server.getPlaylist(USER));
		assertEquals(Map.of(), server.getFlagged(USER));
	}

	/**
	 * Messages of every dialog shown so far. Each one is cast to AlertDialog, so any other dialog
	 * type throws ClassCastException. A null message reads "null".
	 */
	static List<String> alerts() {
		List<String> messages = new ArrayList<String>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		return messages;
	}

	/** Logs in, waits for the first releases, empties the server's lists and fills the playlist. */
	/** Sets the user's lists on the server, then signs in through the login screen. */
	void start(List<String> playlist) throws Exception {
		// The lists are set through a separate API session before the app signs in, so the app's
		// first load sees them.
		api = loginApi(server);
		LoginActivity login = startLogin(server.getBaseUrl());
		api.removeAllFromPlaylist();
		api.removeAllFromFlagged();
		// A null playlist leaves it empty.
		for (String id : playlist != null ? playlist : new ArrayList<String>())
			api.addTrackToPlaylist(item("track_id", id));
		main = open(MainActivity.class, signIn(login, USER, PASSWORD));
		settle();
	}

	/**
	 * A one-key map, the shape the API's add calls take here.
	 */
	static Hashtable<String, String> item(String key, String id) {
		Hashtable<String, String> item = new Hashtable<String, String>();
		item.put(key, id);
		return item;
	}

	void settle() throws Exception {
		// The first page of releases holds 6 entries.
		settle(list(R.id.releases_grid_view), 6);
	}

	void settle(AdapterView<?> grid, int count) throws Exception {
		waitFor("the list", () -> grid.getCount() >= count);
		// Two rounds, so network work started by callbacks that run in the first idle is waited
		// out too.
		for (int i = 0; i < 2; i++) {
			waitFor("network", () -> !main.getDataManager().isDoingNetworkAction());
			idle(300);
		}
	}

	void open(int button) throws Exception {
		main.findViewById(button).performClick();
		// Looper time first, so the click's network work has started before isDoingNetworkAction
		// is read. The last idle lets the results draw.
		idle(100);
		waitFor("section", () -> !main.getDataManager().isDoingNetworkAction());
		idle(100);
	}

	AdapterView<?> list(int id) {
		return (AdapterView<?>) main.findViewById(id);
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	static List<String> titles(AdapterView<?> list, int titleId) {
		List<String> titles = new ArrayList<String>();
		// Only child views count: rows not laid out are missing, and adapter changes need looper
		// time before they show.
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(titleId)).getText().toString());
		return titles;
	}

	static float middle(AdapterView<?> list, int pos) {
		// An adapter position becomes a child index by subtracting the first visible position. A
		// row off screen gives null here.
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		// Y of the row's centre, in the list's coordinates.
		return row.getY() + row.getHeight() / 2f;
	}

	static void click(AdapterView<?> list, int pos) {
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
		idle(100);
	}

	static void longPress(AdapterView<?> list, int pos) {
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		// The listener is called directly. idle(0) then runs whatever it posted that is already
		// due.
		list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
		idle(0);
	}

	/** A drag that starts, enters the target, is dropped on it and ends. */
	static void drop(View target, float y) {
		for (int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED,
				DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED })
			drag(target, action, y);
		idle(400);
	}

	/** Hands a drag event to the view's drag listener, as Android's drag dispatch does. */
	static void drag(View target, int action, float y) {
		// View keeps its drag listener in the private ListenerInfo with no getter, so it is read
		// by reflection. A view with no listener throws NullPointerException below.
		Object info = ReflectionHelpers.callInstanceMethod(target, "getListenerInfo");
		View.OnDragListener listener = ReflectionHelpers.getField(info, "mOnDragListener");
		// x is fixed at 10. Only y picks a row.
		listener.onDrag(target, DragEventBuilder.newBuilder().setAction(action).setX(10).setY(y).build());
	}

	static void idle(long ms) {
		// Advances Robolectric's paused main looper by simulated time, running every task that
		// falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
