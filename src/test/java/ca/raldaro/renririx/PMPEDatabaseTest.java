/*
 * Tests PMPEDatabase persistence under Robolectric. setUp registers the Android adapter class and
 * the application context in Environment before any getInstance call, and tearDown calls cleanup
 * after each test. The tests save track lists and fetch them again through getTrackList. They
 * check order, in-place updates, removals, bundle grouping, a second set-up after a failed one,
 * and tracks without optional fields.
 */
package ca.raldaro.renririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PMPEDatabase over AndroidDatabaseAdapter, set up with the Environment entries MainActivity puts. */
@RunWith(RobolectricTestRunner.class)
public class PMPEDatabaseTest {

	@Before
	public void setUp() {
		// The adapter is named as a class-name string, so a test can put a class that does not
		// exist here to make set-up fail.
		Environment.getInstance().put("renririx.database.class",
				"ca.raldaro.renririx.api.adapter.AndroidDatabaseAdapter");
		Hashtable options = new Hashtable();
		options.put("android.renririx.database.create.context", RuntimeEnvironment.getApplication());
		Environment.getInstance().put("renririx.database.init.options", options);
	}

	@After
	public void tearDown() {
		PMPEDatabase.getInstance().cleanup();
	}

	/**
	 * Every field is derived from id and bundleId, so rows can be told apart; the id also serves
	 * as the serial number and the file name.
	 */
	static PMPETrack track(String id, String bundleId, String title) {
		PMPETrack t = new PMPETrack();
		t.setTrackId(id);
		t.setBundleId(bundleId);
		t.setTitle(title);
		t.setArtist("Artist " + id);
		t.setTrackURL("http://localhost/preview/preview.oggx?t=" + id);
		t.setExportURL("http://localhost/export/" + id);
		t.setSmallImageURL("http://localhost/img/s" + id + ".png");
		t.setLargeImageURL("http://localhost/img/l" + id + ".png");
		t.setAlbum("Album " + bundleId);
		t.setTrackLabel("Label");
		t.setTotalTime("0:04");
		t.setBundleTitle("Bundle " + bundleId);
		t.setTrackSN(id);
		t.setFilePath("/sdcard/Music/Play_MPE/" + id + ".ogg");
		return t;
	}

	/**
	 * Titles are collected in list order so they can be compared with Vector.toString output, such
	 * as "[Third, O'Neil, Second]".
	 */
	static Vector titles(PMPETrackList list) {
		Vector titles = new Vector();
		for (int i = 0; i < list.getTracks().size(); i++)
			titles.add(((PMPETrack) list.getTracks().get(i)).getTitle());
		return titles;
	}

	@Test
	public void trackListSavesInOrderUpdatesAndDeletesRemovedTracks() throws Exception {
		PMPETrackList list = PMPEDatabase.getInstance().getTrackList("mylocalplaylist");
		list.addTrack(track("1", "10", "O'Neil"));
		list.addTrack(track("2", "10", "Second"));
		// Inserting at index 0 puts Third ahead of the two tracks added first, so the reloaded
		// order is Third, O'Neil, Second.
		list.addTrackAtIndex(track("3", "11", "Third"), 0);
		list.save();

		list = PMPEDatabase.getInstance().getTrackList("mylocalplaylist");
		assertEquals("[Third, O'Neil, Second]", titles(list).toString());

		// a saved track saved again is updated in place, and a removed one is deleted
		PMPETrack first = (PMPETrack) list.getTracks().get(1);
		// Index 1 holds O'Neil, id 1; saving it again must update its row under the new title.
		// Removing id 3 by track id must delete Third.
		first.setTitle("It's changed");
		list.removeTrack("3");
		list.save();
		assertEquals("[It's changed, Second]", titles(PMPEDatabase.getInstance().getTrackList("mylocalplaylist")).toString());
		// Third was the only track in bundle 11, so the playlist must return no tracks for bundle
		// 11.
		assertEquals(0, PMPEDatabase.getInstance().getTrackList("mylocalplaylist", "11").getTracks().size());
	}

	@Test
	public void bundleListGroupsABundlesTracksAndListsEverySingle() throws Exception {
		PMPETrackList list = PMPEDatabase.getInstance().getTrackList("mylibrary");
		list.addTrack(track("1", "10", "A1"));
		list.addTrack(track("2", "10", "A2"));
		// Tracks with bundle id 0 are singles, and each one is listed as a bundle of its own,
		// identified by its flagged id, 5 and then 6.
		list.addTrack(track("5", "0", "Single one"));
		list.addTrack(track("6", "0", "Single two"));
		list.save();

		Vector bundles = PMPEDatabase.getInstance().getBundleList("mylibrary").list();
		// The two tracks of bundle 10 make one entry and each single adds one, so 1 + 2 = 3.
		assertEquals(3, bundles.size());
		PMPEBundle bundle = (PMPEBundle) bundles.get(0);
		assertEquals("10", bundle.getBundleId());
		assertEquals("Bundle 10", bundle.getTitle());
		assertEquals("5", ((PMPEBundle) bundles.get(1)).getFlaggedId());
		assertEquals("6", ((PMPEBundle) bundles.get(2)).getFlaggedId());
		assertEquals(2, PMPEDatabase.getInstance().getTrackList("mylibrary", "10").getTracks().size());
	}

	@Test
	public void aFailedSetUpIsTriedAgainOnTheNextCall() throws Exception {
		// Cleanup comes first so that the next getInstance has to set up again with the bad class
		// name.
		PMPEDatabase.getInstance().cleanup();
		Environment.getInstance().put("renririx.database.class", "ca.raldaro.renririx.NoSuchAdapter");
		try {
			PMPEDatabase.getInstance();
			fail("set up with an adapter class that does not exist");
		} catch (DatabaseRuntimeException expected) {
		}
		// setUp puts the real adapter back, and the next getInstance must then succeed instead of
		// keeping the earlier failure.
		setUp();
		assertEquals("mylibrary", PMPEDatabase.getInstance().getTrackList("mylibrary").getName());
	}

	@Test
	public void aTrackWithoutAlbumOrFileSavesAndLoadsWithThoseEmpty() throws Exception {
		// Only id, bundle, title and artist are set. Album and file path must come back as null
		// after the save and load.
		PMPETrack demo = new PMPETrack();
		demo.setTrackId("7");
		demo.setBundleId("0");
		demo.setTitle("Demo");
		demo.setArtist("Artist 7");
		PMPETrackList list = PMPEDatabase.getInstance().getTrackList("mylocalplaylist");
		list.addTrack(demo);
		list.save();

		list = PMPEDatabase.getInstance().getTrackList("mylocalplaylist");
		assertEquals("[Demo]", titles(list).toString());
		PMPETrack loaded = (PMPETrack) list.getTracks().get(0);
		assertNull(loaded.getAlbum());
		assertNull(loaded.getFilePath());
	}
}
