/*
 * Drives each API job over HTTP after a fresh login and checks both the client's parsed answers
 * and what the server recorded, read back through server.getPlaylist, getFlagged, getFeedback and
 * getRecentActivity. Tests in turn cover sessions, paged and searched releases, tracks and export
 * links, playlist and flagged edits, feedback and activity, concurrent callers, server error
 * codes, and text that needs escaping or multi-byte encoding. The helpers info, form and ids build
 * request tables, decode form payloads and flatten answers into comma-joined ids so expectations
 * stay one line.
 */
package ca.raldaro.renririx.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.raldaro.renririx.PMPEBundle;
import ca.raldaro.renririx.PMPERecordLabel;
import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.api.API;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.PlayMPEAPI;
import ca.raldaro.renririx.api.impl.action.flagged.AddBundleToFlaggedAction;
import ca.raldaro.renririx.api.impl.action.flagged.AddTrackToFlaggedAction;
import ca.raldaro.renririx.api.impl.action.playlist.AddBundleToPlaylistAction;
import ca.raldaro.renririx.api.impl.action.playlist.AddTrackToPlaylistAction;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.raldaro.renririx.androidtablet.AppTestBase;

/** Each API job through PlayMPEAPI, set up as LoginActivity sets it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RenriRixWebAPITest extends AppTestBase {

	/**
	 * Logged-in client shared by every method of one test; tests that swap its session id put the
	 * real one back before moving on.
	 */
	API api;

	@Before
	public void login() throws Exception {
		// JUnit runs this before each test, so every test starts with its own fresh session.
		api = loginApi(server);
	}

	/**
	 * Pairs alternating arguments into a table, so info("a", "1", "b", "2") gives {a=1, b=2};
	 * callers must pass an even count or the last key reads past the array.
	 */
	static Hashtable<String, String> info(String... keysAndValues) {
		Hashtable<String, String> h = new Hashtable<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) h.put(keysAndValues[i], keysAndValues[i + 1]);
		return h;
	}

	/** The fields of a form body, decoded as a server reads them. */
	static Map<String, String> form(String body) throws Exception {
		// Decodes values only, after the first '='; a pair with no '=' or an empty key is skipped,
		// and "bundle_title=Rock+%26+Tide" yields "Rock & Tide".
		Map<String, String> fields = new HashMap<String, String>();
		// Splitting on every '&' is what exposes an unescaped ampersand: it would cut a value in
		// two and lose its tail.
		for (String pair : body.split("&"))
			if (pair.indexOf('=') > 0) fields.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		return fields;
	}

	/**
	 * Tracks give their track id and anything else is cast to a bundle, so a Vector of other types
	 * throws ClassCastException.
	 */
	static String ids(Vector items) {
		StringBuilder b = new StringBuilder();
		// The separator is added only once the builder is non-empty, so a single item has no comma
		// and an empty Vector gives "".
		for (Object o : items) b.append(b.length() > 0 ? "," : "").append(o instanceof PMPETrack ? ((PMPETrack) o).getTrackId() : ((PMPEBundle) o).getBundleId());
		return b.toString();
	}

	@Test
	public void loginChecksThePasswordAndEndedOrForgedSessionsAreRefused() throws Exception {
		assertFalse(api.getExecutionContext().getSessionId().isEmpty());
		// Three refusals: wrong password, unknown user, and blank credentials.
		for (String[] wrong : new String[][] { { USER, "nope" }, { "nobody@example.com", "spin123" }, { "", "" } }) {
			try {
				api.login(wrong[0], wrong[1]);
				fail("logged in as " + wrong[0]);
			} catch (LoginException e) {
				assertNotEquals(0, e.getErrorCode());
			}
		}
		// Kept so the real session can be restored after the forged one is refused.
		String session = api.getExecutionContext().getSessionId();
		api.getExecutionContext().setSessionId("forged");
		try {
			api.getBundle("Releases", "0", 1);
			fail("a forged session was served");
		} catch (APIException expected) {
		}
		// Restored before logout so that logout ends the real session, which the following
		// getPlaylist then shows is dead.
		api.getExecutionContext().setSessionId(session);
		assertTrue(api.logout());
		try {
			api.getPlaylist();
			fail("the session outlived its logout");
		} catch (APIException expected) {
		}
	}

	@Test
	public void releasesComeInPagesByLabelAndBySearch() throws Exception {
		// Pages of one listing: the first holds six, the second the remaining four, and a third is
		// empty.
		assertEquals(6, api.getBundle("Releases", "0", 1).size());
		assertEquals(4, api.getBundle("Releases", "0", 2).size());
		assertEquals(0, api.getBundle("Releases", "0", 3).size());
		Vector lantern = api.getBundle("Releases", "13", 1);
		assertEquals("105,106,109", ids(lantern));
		assertEquals("Lantern Tapes", ((PMPEBundle) lantern.get(0)).getLabel());
		assertEquals("102,108", ids(api.getBundleSearch("Releases", "0", "okafor", 1)));
		// Mixed-case query narrowed to label 12, leaving only 108 of the two that matched
		// "okafor".
		assertEquals("108", ids(api.getBundleSearch("Releases", "12", "KITES in", 1)));

		Vector labels = api.getRecordLabels("Releases");
		assertEquals(3, labels.size());
		assertEquals("Northway Records", ((PMPERecordLabel) labels.get(0)).getName());
	}

	@Test
	public void releaseTracksAndTheirExportLinks() throws Exception {
		Vector tracks = api.getTracks("Releases", "101");
		assertEquals("1011,1012,1013", ids(tracks));
		PMPETrack second = (PMPETrack) tracks.get(1);
		assertEquals("Gulls at Dawn", second.getTitle());
		// A five-second track reads back formatted as minutes and two-digit seconds.
		assertEquals("0:05", second.getTotalTime());
		assertEquals("101", second.getBundleId());
		assertTrue(second.getTrackURL().contains("/preview/preview.oggx?"));

		PMPEBundle bundle = (PMPEBundle) api.getBundleSearch("Releases", "0", "Harbour Songs", 1).get(0);
		// One export URL per track of the bundle, in tracklist order, so index 1 is the second
		// track's.
		Vector links = api.getExportLinks(bundle.getExportLink());
		assertEquals(3, links.size());
		assertEquals(second.getExportURL(), links.get(1));
		assertEquals(Arrays.asList(second.getExportURL()), second.getExportURLs());
	}

	@Test
	public void playlistAddsResortsAndRemoves() throws Exception {
		assertTrue(api.removeAllFromPlaylist());
		// The action value arrives already percent-encoded; the ampersand test below shows it
		// decoded to "Added to Playlist" in the form body.
		assertTrue(api.addBundleToPlaylist(info("source", "Releases", "bundle_id", "102", "action", "Added%20to%20Playlist",
				"bundle_artist", "Mira Okafor", "bundle_title", "Paper Boats")));
		// A lone track under bundle id "0" keeps that id when the playlist is read back.
		assertTrue(api.addTrackToPlaylist(info("source", "Releases", "bundle_id", "0", "track_id", "9001",
				"action", "Added%20to%20Playlist", "bundle_artist", "Juniper Hale", "bundle_title", "Ember")));
		Vector playlist = api.getPlaylist();
		assertEquals("1021,1022,9001", ids(playlist));
		assertEquals("0", ((PMPETrack) playlist.get(2)).getBundleId());

		// Sending the three items reversed makes the server hold 9001, 1022, 1021.
		assertTrue(api.resortPlaylist(new Vector(Arrays.asList(playlist.get(2), playlist.get(1), playlist.get(0)))));
		assertEquals(Arrays.asList("9001", "1022", "1021"), server.getPlaylist(USER));
		// Removal keeps the resorted order of what remains.
		assertTrue(api.removeTrackFromPlaylist("102", "1022"));
		assertEquals("9001,1021", ids(api.getPlaylist()));
		assertTrue(api.removeAllFromPlaylist());
		assertEquals(0, api.getPlaylist().size());
	}

	@Test
	public void flaggedBundlesTracksAndNotes() throws Exception {
		assertTrue(api.addBundleToFlagged(info("bundle_id", "103", "action", "Added%20to%20Flagged",
				"bundle_artist", "Deep Quarry", "bundle_title", "Strata")));
		assertTrue(api.addTrackToFlagged(info("bundle_id", "105", "track_id", "1052", "action", "Added%20to%20Flagged",
				"bundle_artist", "Juniper Hale", "bundle_title", "Low Cloud")));
		Vector flagged = api.getFlagged();
		assertEquals("103,105", ids(flagged));
		PMPEBundle slowWeather = (PMPEBundle) flagged.get(1);
		// Only track 1052 of bundle 105 was flagged, so its count is 1.
		assertEquals(Integer.valueOf(1), slowWeather.getTrackCount());
		assertEquals("1052", ids(api.getTracksFromFlagged("105")));

		assertTrue(api.saveFlaggedNotes(slowWeather.getFlaggedId(), "Drums & bass at 9"));
		assertEquals("Drums & bass at 9", ((PMPEBundle) api.getFlagged().get(1)).getFlaggedNotes());
		// Removing 1031 leaves 1032 under bundle 103, and removing bundle 105 drops it and its
		// track entirely.
		assertTrue(api.removeTrackFromFlagged("103", "1031"));
		assertTrue(api.removeBundleFromFlagged("105"));
		assertEquals(Map.of("103", List.of("1032")), server.getFlagged(USER));
		assertTrue(api.removeAllFromFlagged());
		assertEquals(0, api.getFlagged().size());
	}

	@Test
	public void feedbackAndRecentActivityReachTheServer() throws Exception {
		PMPETrack track = (PMPETrack) api.getTracks("Releases", "104").get(0);
		// The server ties the feedback to bundle 104 through the encoded bundle and user taken
		// from the track.
		assertTrue(api.sendFeedbackForEncBundle(track.getEncBundle(), track.getEncUser(), "Great mix, à bientôt"));
		List<Map<String, String>> feedback = server.getFeedback(USER);
		assertEquals(Map.of("bundle_id", "104", "comments", "Great mix, à bientôt"), feedback.get(feedback.size() - 1));

		assertTrue(api.addRecentActivity(info("bundle_id", "104", "bundle_artist", track.getArtist(),
				"bundle_title", track.getTitle(), "source", "Releases", "action", "Played from Releases")));
		List<Map<String, String>> activity = server.getRecentActivity(USER);
		assertEquals("Played from Releases", activity.get(activity.size() - 1).get("action"));
		// The server stores the bundle_title field under the key "title".
		assertEquals("Night Crossing", activity.get(activity.size() - 1).get("title"));
	}

	@Test
	public void backgroundTasksCallingAtOnceEachGetTheirOwnAnswer() throws Exception {
		// Assertion errors on worker threads would not fail the test by themselves, so each is
		// collected here and checked after all threads join.
		final Vector<Throwable> failures = new Vector<Throwable>();
		Thread[] threads = new Thread[3];
		for (int t = 0; t < threads.length; t++) {
			// Three threads each make 30 calls through the same client and session; a wrong count
			// means one caller got another's answer.
			threads[t] = new Thread() {
				public void run() {
					try {
						for (int i = 0; i < 15; i++) {
							assertEquals(3, api.getRecordLabels("Releases").size());
							assertEquals(6, api.getBundle("Releases", "0", 1).size());
						}
					} catch (Throwable e) {
						failures.add(e);
					}
				}
			};
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();
		// An empty Vector prints as "[]", so any collected failure appears in the message.
		assertEquals("[]", failures.toString());
	}

	@Test
	public void aRefusedRequestKeepsTheServersErrorCode() throws Exception {
		assertTrue(api.removeAllFromPlaylist());
		try {
			// The playlist was just emptied, so the server refuses this removal.
			api.removeTrackFromPlaylist("102", "1022");
			fail("removed a track that is not in the playlist");
		} catch (APIException e) {
			// Both the server's code and its message must survive into the exception.
			assertEquals(102, e.getErrorCode());
			assertEquals("That track is not in your playlist", e.getMessage());
		}
	}

	@Test
	public void aTitleWithAnAmpersandReachesTheServerWhole() throws Exception {
		ExecutionContext context = api.getExecutionContext();
		Hashtable<String, String> rockAndTide = info("source", "Releases", "bundle_id", "106", "track_id", "1061",
				"action", "Added%20to%20Playlist", "bundle_artist", "Coastline Choir", "bundle_title", "Rock & Tide");
		// All four post actions share one table, so each must escape the ampersand and decode the
		// action to the same text.
		for (WebPostAction add : new WebPostAction[] { new AddBundleToFlaggedAction(context, rockAndTide),
				new AddTrackToFlaggedAction(context, rockAndTide), new AddBundleToPlaylistAction(context, rockAndTide),
				new AddTrackToPlaylistAction(context, rockAndTide) }) {
			Map<String, String> fields = form(add.getRequestPayload());
			assertEquals("Rock & Tide", fields.get("bundle_title"));
			assertEquals("Coastline Choir", fields.get("bundle_artist"));
			assertEquals("Added to Playlist", fields.get("action"));
		}

		assertTrue(api.addRecentActivity(info("bundle_id", "106", "bundle_artist", "Coastline Choir",
				"bundle_title", "Rock & Tide", "source", "Releases", "action", "Played from Releases")));
		List<Map<String, String>> activity = server.getRecentActivity(USER);
		assertEquals("Rock & Tide", activity.get(activity.size() - 1).get("title"));
	}

	@Test
	public void notesBeyondLatin1AndLongAccentedNotesComeBackWhole() throws Exception {
		assertTrue(api.removeAllFromFlagged());
		assertTrue(api.addBundleToFlagged(info("bundle_id", "106", "action", "Added%20to%20Flagged",
				"bundle_artist", "Coastline Choir", "bundle_title", "Rock & Tide")));
		String flaggedId = ((PMPEBundle) api.getFlagged().get(0)).getFlaggedId();
		// Em dash, curly quote and euro sign lie outside Latin-1.
		assertTrue(api.saveFlaggedNotes(flaggedId, "Side B — 3’20, €5"));
		assertEquals("Side B — 3’20, €5", ((PMPEBundle) api.getFlagged().get(0)).getFlaggedNotes());

		// An answer of several KB: the space shifts the second run of two-byte chars by one byte,
		// so one run or the other has a char across the answer's 1024-byte reads.
		StringBuilder notes = new StringBuilder();
		// 2200 two-byte chars, a space, then 2200 more make 8801 UTF-8 bytes; chars of the first
		// run start on even byte offsets and those of the second on odd ones.
		for (int i = 0; i < 4401; i++) notes.append(i == 2200 ? " " : "é");
		assertTrue(api.saveFlaggedNotes(flaggedId, notes.toString()));
		assertEquals(notes.toString(), ((PMPEBundle) api.getFlagged().get(0)).getFlaggedNotes());
		assertTrue(api.removeAllFromFlagged());
	}
}
