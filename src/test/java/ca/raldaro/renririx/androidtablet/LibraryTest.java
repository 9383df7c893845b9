/*
 * Drives MainActivity under Robolectric through downloads, My Library, the local playlist, logout,
 * tutorials and alerts. Each result is checked in the views, in the files under the public Music
 * directory, and in PMPEDatabase's track lists. Drag helpers fake the events that follow the app's
 * own long press, and settle and step move the main looper on. The list helpers read rows through
 * PMPEListViewAdapter, and download builds on all of them to add a release and wait for its tracks
 * and activity posts. Each test begins with logIn and ends with resetDatabase.
 */
package ca.raldaro.renririx.androidtablet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import ca.raldaro.renririx.PMPEDatabase;
import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.androidtablet.adapter.PMPEListViewAdapter;
import ca.raldaro.renririx.androidtablet.data.PMPEBundleWrapper;
import ca.raldaro.renririx.androidtablet.utils.MPEStreamManager;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.PlayMPEAPI;

import com.renririx.androidtablet.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Downloads, My Library, the local playlist, logout, tutorials and alerts, driven through MainActivity
 * on a tablet-sized screen against the stand-in server. Drags are delivered as Android would deliver
 * them to the listeners once the app's long press has started one. PMPEDatabase runs instrumented, so
 * its clock stands still as a fast device's millisecond does: list rows saved together must not take
 * their ids from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land", instrumentedPackages = "ca.raldaro.renririx.PMPEDatabase")
public class LibraryTest extends AppTestBase {

	/**
	 * Every view that may hold a drag listener during a drag. dragAndDrop sends each of them
	 * DRAG_STARTED and DRAG_ENDED, so listeners that track a drag in progress see it begin and end
	 * even when the pointer never passes over them.
	 */
	static final int[] DRAG_VIEWS = { R.id.menu_pane, R.id.playlist_drop_pane, R.id.local_playlist_drop_pane, R.id.button_releases,
			R.id.button_library, R.id.button_localplaylist, R.id.button_playlist, R.id.button_flagged };

	/**
	 * getInstance hands out one shared database, so it is cleaned here after each test rather than
	 * reused by the next.
	 */
	@After
	public void resetDatabase() {
		PMPEDatabase.getInstance().cleanup();
	}

	// ---- the host's part: drags, looper time, media

	static void drag(View v, int action, float x, float y) {
		// View keeps its drag listener in private fields with no public getter, so both are read
		// by reflection. mListenerInfo is null on a view that has never had a listener set.
		Object info = ReflectionHelpers.getField(v, "mListenerInfo");
		View.OnDragListener l = info == null ? null : (View.OnDragListener) ReflectionHelpers.getField(info, "mOnDragListener");
		// Views without a drag listener are skipped, so DRAG_VIEWS may name views that never
		// listen to drags.
		if (l != null)
			l.onDrag(v, DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).build());
	}

	/**
	 * After a long press started a drag: the pointer passes over each view of the path and drops on
	 * the last, over its given row (a list) or near its corner (row -1).
	 */
	static void dragAndDrop(MainActivity main, int row, View... path) {
		// Copied into a mutable list because Arrays.asList is fixed size and the DRAG_VIEWS views
		// are appended. A path view that is also in DRAG_VIEWS, such as button_library in dropOn,
		// gets STARTED and ENDED twice.
		List<View> all = new ArrayList<View>(Arrays.asList(path));
		for (int id : DRAG_VIEWS)
			all.add(main.findViewById(id));
		for (View v : all)
			drag(v, DragEvent.ACTION_DRAG_STARTED, 0, 0);
		// Every view of the path except the last is entered, given 400 ms of looper time and
		// exited. For dragAndDrop(main, 1, localPlaylistButton, dropPane), the button is entered
		// and exited and the pane then takes the drop.
		for (int i = 0; i < path.length - 1; i++) {
			drag(path[i], DragEvent.ACTION_DRAG_ENTERED, 10, 10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the pane it opens
			drag(path[i], DragEvent.ACTION_DRAG_EXITED, 10, 10);
		}
		View target = path[path.length - 1];
		// Row -1 drops at y = 10, near the top. Otherwise the drop lands in the middle of that
		// row: a child at y 120 with height 60 gives 150. getChildAt counts visible children, so
		// row is an index from the first visible row.
		float y = row < 0 ? 10 : ((AdapterView<?>) target).getChildAt(row).getY() + ((AdapterView<?>) target).getChildAt(row).getHeight() / 2;
		// ENTERED, LOCATION and DROP go in the order Android sends them, so a listener that places
		// the drop from the last LOCATION has the row before DROP arrives.
		drag(target, DragEvent.ACTION_DRAG_ENTERED, 10, y);
		drag(target, DragEvent.ACTION_DRAG_LOCATION, 10, y);
		drag(target, DragEvent.ACTION_DROP, 10, y);
		// ENDED goes to every view that got STARTED, including those the pointer never entered.
		for (View v : all)
			drag(v, DragEvent.ACTION_DRAG_ENDED, 0, 0);
	}

	/**
	 * A drop straight onto one view, with no intermediate view, at row -1 near its top corner.
	 */
	static void dropOn(MainActivity main, int id) {
		dragAndDrop(main, -1, main.findViewById(id));
	}

	static void settle() {
		// Runs the messages due now on the main looper. Delayed ones wait, because the looper's
		// clock is not advanced here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper one message at a time, so a state that the next message ends can be seen. */
	static void step(String what, Callable<Boolean> condition) throws Exception {
		// A wall-clock deadline of 20 s, because background work such as downloads runs on real
		// threads.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// When the looper is idle, nothing can change until a background thread posts, so the
			// loop sleeps 2 ms instead of spinning.
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(2);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Tells the MediaPlayer shadow about every downloaded file, as the device's media framework would know it. */
	static void mediaOfDownloads() throws Exception {
		// Each track in mylibrary gets a 4000 ms duration and no preparation delay, so MediaPlayer
		// can prepare and play the downloaded file.
		for (int i = 0; i < stored("mylibrary").size(); i++)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track(i).getFilePath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
	}

	// ---- screens

	static View content(MainActivity main) {
		// The lists are looked up in the content fragment's view, which changes as sections are
		// chosen.
		return main.getContentFragment().getView();
	}

	static AdapterView<?> list(MainActivity main, int id) {
		return (AdapterView<?>) content(main).findViewById(id);
	}

	static void click(MainActivity main, int id) {
		// settle runs what the click posted to the looper, so the next step sees the new screen.
		main.findViewById(id).performClick();
		settle();
	}

	static void longPress(AdapterView<?> list, int pos) {
		// Calls the long-click listener directly with the row's view. In these tests this is what
		// starts the app's drag, which dragAndDrop then carries on.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, pos), pos, list.getItemIdAtPosition(pos));
	}

	static void tap(AdapterView<?> list, int pos) {
		// performItemClick reaches the list's OnItemClickListener. The following settle lets the
		// opened screen or the started playback post its work.
		list.performItemClick(row(list, pos), pos, list.getItemIdAtPosition(pos));
		settle();
	}

	static View row(AdapterView<?> list, int pos) {
		// getChildAt takes a visible index, so the first visible position is subtracted. A row
		// scrolled out of view gives null.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	static List<String> shown(AdapterView<?> list) {
		List<String> titles = new ArrayList<String>();
		PMPEListViewAdapter<?> a = (PMPEListViewAdapter<?>) list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			titles.add(a.getWrapperData(i) != null ? a.getWrapperData(i).getBundle().getTitle() : a.getTrackData(i).getTrack().getTitle());
		return titles;
	}

	static int position(AdapterView<?> list, String title) {
		int pos = shown(list).indexOf(title);
		// On failure the message lists every shown title to help find the missing one.
		assertTrue(title + " in " + shown(list), pos >= 0);
		return pos;
	}

	static AdapterView<?> releases(final MainActivity main) throws Exception {
		// all pages in, so no paging request is still running when a test drops something
		waitFor("releases", () -> list(main, R.id.releases_grid_view).getChildCount() > 4 && !main.getDataManager().releasesHasMoreResults);
		// The grid is looked up again after the wait, because the content fragment's view may have
		// changed while loading.
		return list(main, R.id.releases_grid_view);
	}

	// ---- files, database, server

	static File downloads() {
		// Downloads are written to a Play_MPE folder in the public Music directory.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Play_MPE");
	}

	static List<String> files() {
		String[] names = downloads().list();
		// File.list returns null when the folder does not exist yet, which is read as no files.
		List<String> list = names == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(names));
		// Sorted, so the assertions do not depend on the order in which the file system lists
		// names.
		return sorted(list);
	}

	static List<String> stored(String listName) throws Exception {
		List<String> titles = new ArrayList<String>();
		// getTracks gives untyped elements, so each is cast to PMPETrack to read its title.
		for (Object t : PMPEDatabase.getInstance().getTrackList(listName).getTracks())
			titles.add(((PMPETrack) t).getTitle());
		return titles;
	}

	static PMPETrack track(int i) throws Exception {
		// Indexes mylibrary in stored order: 0 is the first track saved.
		return (PMPETrack) PMPEDatabase.getInstance().getTrackList("mylibrary").getTracks().get(i);
	}

	static List<String> sorted(List<String> list) {
		// Sorts in place and returns the same list, so a list from stored() is reordered as well.
		java.util.Collections.sort(list);
		return list;
	}

	/** Downloads a release new to the library; waits for its tracks and their recent-activity posts (which share the connection). */
	static void download(MainActivity main, String release, int tracksAfter) throws Exception {
		AdapterView<?> grid = releases(main);
		// One activity post is expected per track in the bundle. Harbour Songs with 3 tracks and 0
		// earlier posts makes the wait end at 3 posts.
		int posts = server.getRecentActivity(USER).size()
				+ ((PMPEListViewAdapter<?>) grid.getAdapter()).getWrapperData(position(grid, release)).getBundle().getTrackCount();
		longPress(grid, position(grid, release));
		dropOn(main, R.id.button_library);
		// tracksAfter is the library's total, not the number added: Ember after Harbour Songs' 3
		// tracks is 4.
		waitFor(release + " downloaded", () -> stored("mylibrary").size() == tracksAfter && server.getRecentActivity(USER).size() == posts);
	}

	static MPEStreamManager player(MainActivity main) {
		return main.getDataManager().getStreamManager();
	}

	// ---- jobs

	@Test
	public void downloadsReleaseFlaggedBundleAndTrackIntoMusicAndMyLibrary() throws Exception {
		final MainActivity main = logIn();
		AdapterView<?> grid = releases(main);
		// The wrapper is kept before the drop so that its row's progress views can be read while
		// the download runs.
		final PMPEBundleWrapper harbour = ((PMPEListViewAdapter<?>) grid.getAdapter()).getWrapperData(position(grid, "Harbour Songs"));
		// The count of earlier posts; this download's three posts follow it.
		final int logged = server.getRecentActivity(USER).size();
		longPress(grid, position(grid, "Harbour Songs"));
		dropOn(main, R.id.button_library);
		assertTrue(ShadowToast.showedToast("Starting Download."));
		// step is used because the progress text exists only while the download runs, and a wait
		// that drains the looper could run past it.
		step("progress on the row", () -> harbour.downloadText.getText().toString().contains("mb/"));
		assertEquals(View.VISIBLE, harbour.downloadProgress.getVisibility());
		waitFor("three tracks", () -> stored("mylibrary").size() == 3);
		// files() is alphabetical, while the database below keeps the bundle's track order.
		assertEquals(Arrays.asList("The Ferry Lights - Gulls at Dawn.ogg", "The Ferry Lights - Harbour Lights.ogg",
				"The Ferry Lights - Last Ferry Home.ogg"), files());
		// The downloaded file must match, byte for byte, the data the server sent.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/tone-a.ogg")),
				Files.readAllBytes(new File(downloads(), "The Ferry Lights - Harbour Lights.ogg").toPath()));
		assertEquals(Arrays.asList("Harbour Lights", "Gulls at Dawn", "Last Ferry Home"), stored("mylibrary"));
		assertEquals(new File(downloads(), "The Ferry Lights - Harbour Lights.ogg").getPath(), track(0).getFilePath());
		assertEquals(View.INVISIBLE, harbour.downloadProgress.getVisibility());
		waitFor("recent activity", () -> server.getRecentActivity(USER).size() == logged + 3);
		// Index logged + 2 is the third post, the one for the bundle's last track.
		Map<String, String> activity = server.getRecentActivity(USER).get(logged + 2);
		assertEquals("Downloaded Last Ferry Home", activity.get("action") + " " + activity.get("title"));

		// a bundle from Flagged
		Hashtable<String, String> flag = new Hashtable<String, String>();
		// The bundle is flagged straight through the API, so the Flagged view lists exactly this
		// one release.
		flag.put("bundle_id", "104");
		PlayMPEAPI.getInstance().addBundleToFlagged(flag);
		click(main, R.id.button_flagged);
		waitFor("flagged", () -> list(main, R.id.releases_grid_view).getChildCount() == 1);
		longPress(list(main, R.id.releases_grid_view), 0);
		dropOn(main, R.id.button_library);
		// 5 is Harbour Songs' 3 tracks plus this bundle's 2, with one post for each.
		waitFor("flagged bundle downloaded", () -> stored("mylibrary").size() == 5 && server.getRecentActivity(USER).size() == logged + 5);
		assertTrue(files().contains("The Ferry Lights - Engine Room.ogg"));

		// one track of an opened release
		click(main, R.id.button_releases);
		grid = releases(main);
		tap(grid, position(grid, "Paper Boats"));
		waitFor("tracklist", () -> list(main, R.id.bundle_tracklist_list_view).getChildCount() == 2);
		// Row 1 of the two-track list: only that track is stored, so the release's other track has
		// no file and the total is 6.
		longPress(list(main, R.id.bundle_tracklist_list_view), 1);
		dropOn(main, R.id.button_library);
		waitFor("track downloaded", () -> stored("mylibrary").size() == 6);
		assertTrue(files().contains("Mira Okafor - River Mouth.ogg"));
		assertFalse(files().contains("Mira Okafor - Paper Boats.ogg"));
		assertEquals(6, files().size());

		// a track dropped while a bundle downloads waits for the one download slot
		longPress(grid, position(grid, "Slow Weather"));
		dropOn(main, R.id.button_library);
		// step stops as soon as the bundle's first track is stored, while the bundle still holds
		// the download slot, and the track is dropped at that moment.
		step("the bundle's first track", () -> stored("mylibrary").contains("Drizzle"));
		longPress(list(main, R.id.bundle_tracklist_list_view), 0);
		dropOn(main, R.id.button_library);
		step("the bundle's last track", () -> stored("mylibrary").contains("Clearing"));
		// When the bundle's last track is stored, the queued track has not started, so it shows
		// the queue's order.
		assertFalse(stored("mylibrary").contains("Paper Boats"));
		waitFor("the track", () -> stored("mylibrary").contains("Paper Boats"));
		// the releases still reload after the downloads
		click(main, R.id.refresh_button);
		// The refresh must reach its end without the finished downloads blocking it.
		waitFor("releases reloaded", () -> !main.getDataManager().isDoingNetworkAction());
	}

	@Test
	public void refusesWhatIsThereOrHasNoRightsAndGoesOnPastFailedDownloads() throws Exception {
		MainActivity main = logIn();
		// Paper Boats has 2 tracks, so the library holds 2.
		download(main, "Paper Boats", 2);
		AdapterView<?> grid = releases(main);
		// Dropping the same release again is refused with a toast that names one of its tracks.
		longPress(grid, position(grid, "Paper Boats"));
		dropOn(main, R.id.button_library);
		assertTrue(ShadowToast.showedToast("Track \"River Mouth\" already downloaded"));
		// the server grants every right, so the test takes it from one bundle
		((PMPEListViewAdapter<?>) grid.getAdapter()).getWrapperData(position(grid, "Strata")).getBundle().setDownloadDRM("no");
		longPress(grid, position(grid, "Strata"));
		dropOn(main, R.id.button_library);
		// With download rights taken away, the bundle is refused before anything is written.
		assertTrue(ShadowToast.showedToast("Cannot download this bundle."));
		// After settle neither refusal has added tracks or files.
		settle();
		assertEquals(2, stored("mylibrary").size());
		assertEquals(2, files().size());

		// a track's file cannot be written: its download fails with the alert, the next one still comes
		File[] blocked = { new File(downloads(), "Juniper Hale - Low Cloud.ogg"), new File(downloads(), "The Ferry Lights - Engine Room.ogg") };
		for (File f : blocked)
			assertTrue(f.mkdirs());
		// The blocked track is left out, so the library goes from 2 to 4. download still waits for
		// one post per track in the bundle.
		download(main, "Slow Weather", 4);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ooops", shadowOf(alert).getTitle().toString());
		// A failed track raises this alert, and the download of the next release still completes.
		assertEquals("Error :\nError while downloading track", shadowOf(alert).getMessage().toString());
		download(main, "Night Crossing", 5);
		assertEquals(Arrays.asList("Clearing", "Drizzle", "Night Crossing", "Paper Boats", "River Mouth"), sorted(stored("mylibrary")));

		// both again, the second queued behind the first and behind the refused drags' empty bundles
		for (File f : blocked)
			assertTrue(f.delete());
		// Two posts, one for each track that failed before.
		int posts = server.getRecentActivity(USER).size() + 2;
		longPress(grid, position(grid, "Slow Weather"));
		dropOn(main, R.id.button_library);
		longPress(grid, position(grid, "Night Crossing"));
		dropOn(main, R.id.button_library);
		// 7 is the 5 already stored plus the two tracks that were blocked.
		waitFor("both retried", () -> stored("mylibrary").size() == 7 && server.getRecentActivity(USER).size() == posts);
		assertTrue(files().containsAll(Arrays.asList("Juniper Hale - Low Cloud.ogg", "The Ferry Lights - Engine Room.ogg")));
	}

	@Test
	public void myLibraryListsOpensPlaysAndDeletes() throws Exception {
		final MainActivity main = logIn();
		download(main, "Harbour Songs", 3);
		download(main, "Ember", 4);
		// Registers the four downloaded files with MediaPlayer so that tapping a row can play
		// them.
		mediaOfDownloads();
		// The local playlist button is hidden until My Library is chosen.
		assertEquals(View.GONE, main.findViewById(R.id.button_localplaylist).getVisibility());
		click(main, R.id.button_library);
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_localplaylist).getVisibility());
		AdapterView<?> library = list(main, R.id.releases_grid_view);
		// Library rows are bundles, in download order.
		assertEquals(Arrays.asList("Harbour Songs", "Ember"), shown(library));
		// Tapping a library release opens its track list and starts the first track from its
		// downloaded file.
		tap(library, 0);
		assertEquals(Arrays.asList("Harbour Lights", "Gulls at Dawn", "Last Ferry Home"), shown(list(main, R.id.bundle_tracklist_list_view)));
		assertTrue(player(main).isCurrentlyPlaying());
		assertEquals(new File(downloads(), "The Ferry Lights - Harbour Lights.ogg").getPath(), player(main).getCurrentTrack().getFilePath());

		// Dropping a whole release onto the local playlist button adds all 3 of its tracks.
		longPress(library, 0);
		dropOn(main, R.id.button_localplaylist);
		assertEquals(3, stored("mylocalplaylist").size());

		// In edit mode a tap selects the release rather than opening it, and delete removes its
		// files, its library rows and its local playlist rows, and stops its playing track.
		content(main).findViewById(R.id.edit_button).performClick();
		tap(library, 0);
		content(main).findViewById(R.id.delete_button).performClick();
		settle();
		assertFalse(player(main).isCurrentlyPlaying());
		assertEquals(Arrays.asList("Juniper Hale - Ember.ogg"), files());
		assertEquals(Arrays.asList("Ember"), stored("mylibrary"));
		// The playlist is empty because all three of its tracks came from the deleted release.
		assertEquals(0, stored("mylocalplaylist").size());
		assertEquals(Arrays.asList("Ember"), shown(list(main, R.id.releases_grid_view)));
	}

	@Test
	public void localPlaylistAddsAtTheDropPlaysReordersAndDeletes() throws Exception {
		final MainActivity main = logIn();
		download(main, "Harbour Songs", 3);
		// 5 is Harbour Songs' 3 tracks plus Paper Boats' 2.
		download(main, "Paper Boats", 5);
		mediaOfDownloads();
		click(main, R.id.button_library);
		AdapterView<?> library = list(main, R.id.releases_grid_view);
		// A release dropped on the button is added in its track order.
		longPress(library, position(library, "Harbour Songs"));
		dropOn(main, R.id.button_localplaylist);
		assertEquals(Arrays.asList("Harbour Lights", "Gulls at Dawn", "Last Ferry Home"), stored("mylocalplaylist"));

		// a track of Paper Boats onto the second row of the drop pane that the button opens, which lists the add
		tap(library, position(library, "Paper Boats"));
		longPress(list(main, R.id.bundle_tracklist_list_view), 0);
		// Passing over the button opens the drop pane, and the drop on its row 1 puts the track at
		// index 1, between the first and second tracks.
		dragAndDrop(main, 1, main.findViewById(R.id.button_localplaylist), main.findViewById(R.id.local_playlist_drop_pane));
		assertEquals(Arrays.asList("Harbour Lights", "Paper Boats", "Gulls at Dawn", "Last Ferry Home"), stored("mylocalplaylist"));
		click(main, R.id.button_localplaylist);
		AdapterView<?> rows = list(main, R.id.drag_drop_list_view);
		// The drop pane's rows follow the stored list's order.
		assertEquals(stored("mylocalplaylist"), shown(rows));
		// Row 2 is Gulls at Dawn, so its file is the one playing.
		tap(rows, 2);
		assertTrue(player(main).isCurrentlyPlaying());
		assertEquals(new File(downloads(), "The Ferry Lights - Gulls at Dawn.ogg").getPath(), player(main).getCurrentTrack().getFilePath());
		// a row whose file is gone plays nothing
		File gone = new File(downloads(), "Mira Okafor - Paper Boats.ogg");
		assertTrue(gone.delete());
		// The file is deleted, and MediaPlayer is told to throw IOException for that path, as the
		// media framework would for a missing file.
		ShadowMediaPlayer.addException(DataSource.toDataSource(gone.getPath()), new IOException("No such file"));
		tap(rows, 1);
		assertFalse(player(main).isCurrentlyPlaying());

		// Edit, drag the last row onto the first, Done
		content(main).findViewById(R.id.edit_button).performClick();
		// A long press on row 3 followed by a drop on row 0 of the same list moves the last row to
		// the top: HL, PB, GD, LFH becomes LFH, HL, PB, GD.
		longPress(rows, 3);
		dragAndDrop(main, 0, rows);
		// Done keeps the new order both on screen and in the database.
		content(main).findViewById(R.id.done_button).performClick();
		List<String> order = Arrays.asList("Last Ferry Home", "Harbour Lights", "Paper Boats", "Gulls at Dawn");
		assertEquals(order, shown(rows));
		assertEquals(order, stored("mylocalplaylist"));

		// Edit, select two rows, delete
		content(main).findViewById(R.id.edit_button).performClick();
		// Rows 0 and 2 are Last Ferry Home and Paper Boats, which leaves Harbour Lights and Gulls
		// at Dawn.
		tap(rows, 0);
		tap(rows, 2);
		content(main).findViewById(R.id.delete_button).performClick();
		settle();
		assertEquals(Arrays.asList("Harbour Lights", "Gulls at Dawn"), stored("mylocalplaylist"));
		assertEquals(stored("mylocalplaylist"), shown(list(main, R.id.drag_drop_list_view)));
	}

	@Test
	public void logoutEndsTheSessionAndTheLibraryOpensWithoutOne() throws Exception {
		MainActivity main = logIn();
		// Ember has one track, so the library holds 1.
		download(main, "Ember", 1);
		mediaOfDownloads();
		click(main, R.id.button_library);
		tap(list(main, R.id.releases_grid_view), 0);
		assertTrue(player(main).isCurrentlyPlaying());
		// The session object and its id are kept to check that logout clears the id and that the
		// server no longer accepts it.
		ExecutionContext session = PlayMPEAPI.getInstance().getExecutionContext();
		String id = session.getSessionId();
		click(main, R.id.button_logout);
		waitFor("logout", () -> main.isFinishing());
		assertFalse(player(main).isCurrentlyPlaying());
		// Logout empties the session id and stops playback before the activity finishes.
		assertEquals("", session.getSessionId());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The old id is put back so a real call can show the server has ended it. The catch
		// empties the id again so that later calls do not use it.
		session.setSessionId(id);
		try {
			PlayMPEAPI.getInstance().getPlaylist();
			fail("the server still knows the session");
		} catch (APIException e) {
			session.setSessionId("");
		}

		// The login screen opened by logout can still open My Library without a session.
		LoginActivity login = open(LoginActivity.class, next);
		login.findViewById(R.id.mylibraryButton).performClick();
		MainActivity library = open(MainActivity.class, shadowOf(login).getNextStartedActivity());
		// settle lets the library's rows load.
		settle();
		assertEquals(Arrays.asList("Ember"), shown(list(library, R.id.releases_grid_view)));
		tap(list(library, R.id.releases_grid_view), 0);
		assertEquals(Arrays.asList("Ember"), shown(list(library, R.id.bundle_tracklist_list_view)));
		assertEquals(track(0).getFilePath(), player(library).getCurrentTrack().getFilePath());
		assertTrue(player(library).isCurrentlyPlaying());
		// Without a session the Releases button is hidden and the logout button offers Login,
		// which opens LoginActivity.
		assertEquals(View.INVISIBLE, library.findViewById(R.id.button_releases).getVisibility());
		assertEquals("Login", ((Button) library.findViewById(R.id.button_logout)).getText().toString());
		click(library, R.id.button_logout);
		assertEquals(LoginActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
	}

	/** The hint now over the screen, or 0 when the tutorial overlay is hidden. */
	static int hint(MainActivity main) {
		// A hidden overlay counts as no hint, whatever image it still holds.
		if (main.findViewById(R.id.tutorial_overlay).getVisibility() != View.VISIBLE)
			return 0;
		// The drawable's source resource id tells which hint is shown.
		return shadowOf(((ImageView) main.findViewById(R.id.tut_message)).getDrawable()).getCreatedFromResId();
	}

	static void tapHint(MainActivity main) {
		// A tap on the overlay moves to the next hint or closes it.
		main.findViewById(R.id.tutorial_overlay).performClick();
	}

	/** A section's hint shows on its first visit only. */
	static void hintOnFirstVisit(MainActivity main, int button, int away, String seen, int drawable) {
		// The helper leaves the section first, so that the click on button is a fresh visit.
		click(main, away);
		// commit writes synchronously, so the preference is gone before the click. With it removed
		// the section counts as never seen.
		PreferenceManager.getDefaultSharedPreferences(main).edit().remove(seen).commit();
		click(main, button);
		assertEquals(drawable, hint(main));
		tapHint(main);
		assertEquals(0, hint(main));
		click(main, away);
		click(main, button);
		// The second visit shows no hint, because the first one was tapped away.
		assertEquals(0, hint(main));
	}

	@Test
	public void tutorialsShowEachHintOnce() throws Exception {
		MainActivity main = logIn();
		// The first login shows three hints one after another, each tap bringing the next, then
		// none.
		assertEquals(R.drawable.renririx_tut_download, hint(main));
		tapHint(main);
		assertEquals(R.drawable.renririx_tut_flagged, hint(main));
		tapHint(main);
		assertEquals(R.drawable.renririx_tut_playlist, hint(main));
		tapHint(main);
		assertEquals(0, hint(main));
		// The playlist section shows nothing, because its hint was already among the three.
		click(main, R.id.button_playlist);
		assertEquals(0, hint(main));
		// A new MainActivity shows no hints either, so the seen state outlives the activity.
		MainActivity again = open(MainActivity.class, main.getIntent());
		settle();
		assertEquals(0, hint(again));

		// Each section's preference key is cleared in turn to show its hint once more.
		hintOnFirstVisit(main, R.id.button_playlist, R.id.button_releases, MainActivity.TUT_PREF_PLAYLIST, R.drawable.renririx_tut_playlist);
		hintOnFirstVisit(main, R.id.button_flagged, R.id.button_releases, MainActivity.TUT_PREF_FLAGGED, R.drawable.renririx_tut_flagged);
		hintOnFirstVisit(main, R.id.button_localplaylist, R.id.button_library, MainActivity.TUT_PREF_LOCAL_PLAYLIST, R.drawable.renririx_tut_local);
	}

	@Test
	public void alertsOnLostNetworkAndFailingServerCall() throws Exception {
		MainActivity main = logIn();
		releases(main);
		ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the connectivity broadcast raises the Warning alert.
		shadowOf(network).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Warning", shadowOf(alert).getTitle().toString());
		assertEquals("You have lost your network connection!", shadowOf(alert).getMessage().toString());
		// Dismissed so that the wait below can spot a new alert by reference.
		alert.dismiss();

		// the server no longer knows the session
		PlayMPEAPI.getInstance().getExecutionContext().setSessionId("ended");
		click(main, R.id.button_playlist);
		// Waits for a dialog other than the network warning, which is then checked to be the shown
		// Ooops alert.
		waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != alert);
		assertEquals("Ooops", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
