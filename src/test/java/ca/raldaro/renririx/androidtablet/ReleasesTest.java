package ca.raldaro.renririx.androidtablet;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.PlayMPEAPI;

import com.renririx.androidtablet.R;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The Releases screen and streamed playback, driven through MainActivity's own views against the
 * stand-in server. The AudioTrack that MPEStreamManager writes to is Robolectric's: its head
 * position counts the frames written since the last flush, and its end marker is delivered here.
 */
@RunWith(RobolectricTestRunner.class)
public class ReleasesTest extends AppTestBase {

	/**
	 * This is the sample rate in frames per second, used to turn seconds into AudioTrack frames.
	 */
	static final int RATE = 44100;
	static final List<String> FIRST_PAGE = asList("Ember / Juniper Hale", "Harbour Songs / The Ferry Lights",
			"Paper Boats / Mira Okafor", "Strata / Deep Quarry", "Night Crossing / The Ferry Lights",
			"Slow Weather / Juniper Hale");
	/**
	 * These are volatile because the audio listener runs on the writer's thread, not the test
	 * thread.
	 */
	static volatile AudioTrack audio;
	/** Frames written to the AudioTrack since the last track was seen playing. */
	static volatile int written;

	@Test
	public void browseShowsReleasesWithImagesInGridOrListAndPagesAtTheEnd() throws Exception {
		MainActivity main = openReleases();
		final AbsListView grid = (AbsListView) main.findViewById(R.id.releases_grid_view);
		assertEquals(FIRST_PAGE, rows(grid));
		View first = grid.getChildAt(0);
		assertEquals(View.GONE, first.findViewById(R.id.list_item_progress).getVisibility());
		ImageView icon = (ImageView) first.findViewById(R.id.list_item_icon);
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

		// scrolled to its end, the grid appends page 2; at the new end page 3 is empty and paging stops
		final DataManager data = main.getDataManager();
		// Selecting the last of the 6 rows reaches the end of the grid, which asks for the next
		// page.
		grid.setSelection(5);
		waitFor("page 2", () -> grid.getCount() == 10);
		assertEquals(asList("Rock & Tide / Coastline Choir", "Blue Hour / Ansel Varga", "Kites in March / Mira Okafor",
				"Bedrock / Deep Quarry"), rows(grid).subList(6, 10));
		grid.setSelection(9);
		waitFor("the empty page", () -> !data.releasesHasMoreResults && !data.isDoingNetworkAction());
		// Leaving the end and coming back must not ask for page 3 again, so the page stays 2.
		grid.setSelection(0);
		grid.setSelection(9);
		// The sleep leaves time for any page request to start before the checks.
		idle(300);
		assertEquals(2, data.currentReleasesPage);
		assertFalse(data.isDoingNetworkAction());
		assertEquals(10, grid.getCount());
		// back at the top before toggling: Robolectric's clock stands still in idle(), so a smooth
		// scroll back from the end would never finish
		grid.setSelection(0);

		main.findViewById(R.id.toggle_view_button).performClick();
		idle(0);
		AbsListView list = (AbsListView) main.findViewById(R.id.releases_list_view);
		// The list view shows the same rows as the grid.
		assertEquals(rows(grid), rows(list));
		assertTrue(list.isShown());
		main.findViewById(R.id.toggle_view_button).performClick();
		idle(0);
		assertTrue(main.findViewById(R.id.releases_grid_view).isShown());
	}

	@Test
	public void choosingALabelReloadsTheFirstPageForIt() throws Exception {
		MainActivity main = openReleases();
		final Spinner spinner = (Spinner) main.findViewById(R.id.labels_spinner);
		// 4 entries are "Show all Releases" plus three labels.
		waitFor("labels", () -> spinner.getAdapter() != null && spinner.getCount() == 4);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < 4; i++)
			labels.add(text(spinner.getAdapter().getView(i, null, spinner), R.id.label_title));
		assertEquals(asList("Show all Releases", "Northway Records", "Basalt Sound", "Lantern Tapes"), labels);

		// Position 2 is the second label.
		spinner.setSelection(2);
		final AbsListView grid = (AbsListView) main.findViewById(R.id.releases_grid_view);
		final List<String> basalt = asList("Ember / Juniper Hale", "Strata / Deep Quarry", "Night Crossing / The Ferry Lights",
				"Kites in March / Mira Okafor");
		waitFor("Basalt Sound's releases", () -> rows(grid).equals(basalt));

		// its one page ended paging; all releases page again from their first page
		grid.setSelection(3);
		waitFor("Basalt Sound's empty page", () -> !main.getDataManager().releasesHasMoreResults);
		// Position 0 shows all releases, paged again from page 1.
		spinner.setSelection(0);
		waitFor("all releases", () -> rows(grid).equals(FIRST_PAGE));
		grid.setSelection(5);
		waitFor("page 2", () -> grid.getCount() == 10);
	}

	@Test
	public void searchListsAndPagesMatchesRefreshReloadsAndAServerErrorShowsOoops() throws Exception {
		MainActivity main = openReleases();
		final AbsListView grid = (AbsListView) main.findViewById(R.id.releases_grid_view);
		EditText search = (EditText) main.findViewById(R.id.search_text);
		search.setText("o");
		// Enter is sent as a key down and a key up, as from a hardware keyboard.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		List<String> matches = asList("Harbour Songs / The Ferry Lights", "Paper Boats / Mira Okafor",
				"Night Crossing / The Ferry Lights", "Slow Weather / Juniper Hale", "Rock & Tide / Coastline Choir",
				"Blue Hour / Ansel Varga", "Kites in March / Mira Okafor", "Bedrock / Deep Quarry");
		// The first page holds 6 of the 8 matches.
		waitFor("releases matching o", () -> rows(grid).equals(matches.subList(0, 6)));
		// scrolled to its end, the search's own next page comes, then its empty one
		grid.setSelection(5);
		waitFor("the search's page 2", () -> grid.getCount() == 8);
		grid.setSelection(7);
		waitFor("the search's end", () -> !main.getDataManager().releasesHasMoreResults && !main.getDataManager().isDoingNetworkAction());
		assertEquals(matches, rows(grid));
		// Mixed case and an ampersand still find the one release.
		search.setText("ROCK & Tide");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH); // the soft keyboard's key sends no key event
		waitFor("releases matching rock & tide", () -> rows(grid).equals(asList("Rock & Tide / Coastline Choir"))
				&& !main.getDataManager().isDoingNetworkAction());

		main.findViewById(R.id.refresh_button).performClick();
		waitFor("the first page again", () -> rows(grid).equals(FIRST_PAGE) && !main.getDataManager().isDoingNetworkAction());
		grid.setSelection(5);
		waitFor("page 2 of the releases", () -> grid.getCount() == 10);
		grid.setSelection(0);
		// leaving a search for Flagged and coming back to Releases shows the releases again
		search.setText("ferry");
		// The search button searches as well.
		main.findViewById(R.id.search_button).performClick();
		waitFor("releases matching ferry", () -> grid.getCount() == 2 && !main.getDataManager().isDoingNetworkAction());
		main.findViewById(R.id.button_flagged).performClick();
		waitFor("flagged", () -> !main.getDataManager().isDoingNetworkAction());
		main.findViewById(R.id.button_releases).performClick();
		waitFor("the releases", () -> rows((AbsListView) main.findViewById(R.id.releases_grid_view)).equals(FIRST_PAGE));

		// the session ends on the server: the next refresh is refused and the app says so
		endSession();
		main.findViewById(R.id.refresh_button).performClick();
		waitFor("the alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Ooops", shadowOf(alert).getTitle().toString());
		assertEquals("Error :\nError retrieving releases bundle list", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void openingAReleaseListsItsTracksPlaysTheFirstShowsDetailsAndSendsFeedback() throws Exception {
		final MainActivity main = openReleases();
		tap((AbsListView) main.findViewById(R.id.releases_grid_view), 1);
		final AbsListView tracks = (AbsListView) main.findViewById(R.id.bundle_tracklist_list_view);
		waitFor("the tracklist", () -> tracks.getAdapter() != null && tracks.getCount() == 3);
		assertEquals(asList("Harbour Lights", "Gulls at Dawn", "Last Ferry Home"), column(tracks, R.id.bundle_tracklist_list_item_title));
		assertEquals(asList("0:04", "0:05", "0:04"), column(tracks, R.id.bundle_tracklist_list_item_duration));
		assertEquals("Harbour Songs", text(main, R.id.data_bundle_title));
		// The two spaces are part of the text the app shows.
		assertEquals("3  Tracks", text(main, R.id.data_track_count));
		awaitPlaying(main, "Harbour Lights", 4);

		main.findViewById(R.id.bundle_details_button).performClick();
		idle(0);
		assertEquals("Northway Records", text(main, R.id.details_label_field));
		assertEquals("0:13", text(main, R.id.details_total_time_field));
		assertEquals("2026-11-20", text(main, R.id.details_available_date_field));
		assertEquals("Ten years on the same harbour", text(main, R.id.details_album_info_field));
		assertEquals("Ada Lind", text(main, R.id.details_contact_name_field));
		assertEquals("promo@northway.example.com", text(main, R.id.details_contact_email_field));
		assertEquals("http://ferrylights.example.com", text(main, R.id.details_artist_website_field));
		for (int id : new int[] {R.id.drm_stream_checkview, R.id.drm_download_checkview, R.id.drm_export_checkview, R.id.drm_burn_checkview})
			assertTrue(((CheckedTextView) main.findViewById(id)).isChecked());

		((EditText) main.findViewById(R.id.details_feedback_text)).setText("Lovely opener");
		main.findViewById(R.id.details_feedback_send_button).performClick();
		waitFor("the feedback", () -> server.getFeedback(USER).size() == 1);
		Map<String, String> feedback = server.getFeedback(USER).get(0);
		assertEquals("101", feedback.get("bundle_id"));
		assertEquals("Lovely opener", feedback.get("comments"));
		waitFor("the toast", () -> "Feedback Sent".equals(ShadowToast.getTextOfLatestToast()));
		// The field is empty after a successful send, so the second click only shows the prompt.
		main.findViewById(R.id.details_feedback_send_button).performClick();
		assertEquals("Please type something first.", ShadowToast.getTextOfLatestToast());
		// The sleep leaves time for a stray request before checking that none was sent.
		idle(300);
		assertEquals(1, server.getFeedback(USER).size());

		// a send the server refuses shows the alert, not the toast
		endSession();
		((EditText) main.findViewById(R.id.details_feedback_text)).setText("Once more");
		main.findViewById(R.id.details_feedback_send_button).performClick();
		waitFor("the alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Error :\nError sending feedback", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// A failed send shows no toast, so the earlier one is still the latest.
		assertEquals("Please type something first.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void streamedPlaybackPausesSkipsSeeksSetsVolumeAdvancesAndRecordsEachPlay() throws Exception {
		final MainActivity main = openReleases();
		tap((AbsListView) main.findViewById(R.id.releases_grid_view), 1);
		awaitPlaying(main, "Harbour Lights", 4);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, audio.getPlayState());
		assertEquals(asList("Harbour Lights"), played());

		main.findViewById(R.id.music_control_button_pause).performClick();
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, audio.getPlayState());
		assertTrue(main.findViewById(R.id.music_control_button_play).isShown());
		main.findViewById(R.id.music_control_button_play).performClick();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, audio.getPlayState());
		assertTrue(main.findViewById(R.id.music_control_button_pause).isShown());

		// 25 percent of the bar sets a volume of 0.25.
		drag((SeekBar) main.findViewById(R.id.music_control_volume), 25);
		// AudioTrack keeps its volume in a private field.
		assertEquals(0.25f, (Float) ReflectionHelpers.getField(audio, "mLeftVolume"), 0.001f);

		main.findViewById(R.id.music_control_button_next).performClick();
		awaitPlaying(main, "Gulls at Dawn", 5);
		main.findViewById(R.id.music_control_button_prev).performClick();
		awaitPlaying(main, "Harbour Lights", 4);
		// the volume chosen holds for each new track
		assertEquals(0.25f, (Float) ReflectionHelpers.getField(audio, "mLeftVolume"), 0.001f);

		// dragged to the middle of a 4 s track, the stream restarts at 2 s, so 1 s is left before the end marker
		drag((SeekBar) main.findViewById(R.id.music_control_seek), 50);
		// The seek halves the 4 s track, so the marker is 1 * 44100 frames.
		awaitPlaying(main, "Harbour Lights", 2);

		// the host reaches the end marker: the next track plays
		ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
				ClassParameter.from(Object.class, new WeakReference<AudioTrack>(audio)), ClassParameter.from(int.class, 3),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
		awaitPlaying(main, "Gulls at Dawn", 5);

		// a track chosen from the list plays and is recorded as well, while the first stream's watchdog runs
		tap((AbsListView) main.findViewById(R.id.bundle_tracklist_list_view), 2);
		awaitPlaying(main, "Last Ferry Home", 4);
		// Next, previous and the end marker post nothing. Only the play that opening the release
		// starts and the tapped row are recorded.
		waitFor("the second play on the server", () -> played().size() == 2);
		assertEquals(asList("Harbour Lights", "Last Ferry Home"), played());
		// Index 1 is the second recorded play.
		Map<String, String> entry = server.getRecentActivity(USER).get(1);
		assertEquals("101", entry.get("bundle_id"));
		assertEquals("The Ferry Lights", entry.get("artist"));
		assertEquals("Played from Releases", entry.get("action"));
		assertEquals("Releases", entry.get("source"));

		// with the network lost a new stream stops at once; back online, the control starts it again and shows it playing
		ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored afterwards.
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		tap((AbsListView) main.findViewById(R.id.bundle_tracklist_list_view), 1);
		waitFor("the stream stopped", () -> !main.getDataManager().getStreamManager().isCurrentlyPlaying());
		shadowOf(network).setActiveNetworkInfo(online);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Only frames of the restarted stream are counted.
		written = 0;
		// Once playback has stopped, this control starts it again and afterwards shows pause, as
		// while playing.
		main.findViewById(R.id.music_control_button_pause).performClick();
		assertTrue(main.findViewById(R.id.music_control_button_pause).isShown());
		awaitPlaying(main, "Gulls at Dawn", 5);
	}

	/**
	 * Logs in, taps through the tutorial overlay that the first log-in shows, delivers the
	 * connectivity broadcast Android sends to a newly registered receiver, and waits for the grid.
	 */
	private MainActivity openReleases() throws Exception {
		// The statics carry over from the previous test unless reset here.
		audio = null;
		written = 0;
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			audio = track;
			// Frames are counted at 4 bytes each, so a write of 8192 bytes adds 2048 frames.
			written += data.length / 4;
		});
		final MainActivity main = logIn();
		View overlay = main.findViewById(R.id.tutorial_overlay);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// One tap for each of the three first-log-in hints.
		for (int i = 0; i < 3; i++)
			overlay.performClick();
		assertEquals(View.GONE, overlay.getVisibility());
		main.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the releases and their images", () -> {
			AbsListView grid = (AbsListView) main.findViewById(R.id.releases_grid_view);
			return grid != null && grid.getCount() == 6 && grid.getChildCount() > 0
					&& grid.getChildAt(0).findViewById(R.id.list_item_icon).getVisibility() == View.VISIBLE;
		});
		return main;
	}

	/**
	 * Waits until the now-playing area shows the track and the stream has been written to the
	 * AudioTrack up to its end marker, one second before the end of what was left to play.
	 */
	private static void awaitPlaying(final MainActivity main, final String title, int secondsLeft) throws Exception {
		// The marker is one second before the end. For 4 s left it is 3 * 44100 = 132300 frames,
		// and for 2 s left it is 44100.
		final int marker = (secondsLeft - 1) * RATE;
		waitFor(title + " playing", () -> title.equals(text(main, R.id.music_control_track)) && written >= marker);
		// all of it after the AudioTrack was flushed for this stream; the writer reads 8192 bytes at a
		// time and stops at the marker
		assertEquals(written, audio.getPlaybackHeadPosition());
		// The writer stops at the marker but reads 8192 bytes, or 2048 frames, at a time. It can
		// therefore pass the marker by less than one read.
		assertTrue(written < marker + 2048);
		// The count starts again from zero for the next stream.
		written = 0;
	}

	private static List<String> played() {
		List<String> titles = new ArrayList<String>();
		for (Map<String, String> entry : server.getRecentActivity(USER))
			titles.add(entry.get("title"));
		return titles;
	}

	/** Each row as the list's adapter renders it: "title / artist". */
	private static List<String> rows(AbsListView list) {
		List<String> rows = new ArrayList<String>();
		for (String title : column(list, R.id.list_bundle_title))
			rows.add(title);
		List<String> artists = column(list, R.id.list_artist_title);
		for (int i = 0; i < rows.size(); i++)
			rows.set(i, rows.get(i) + " / " + artists.get(i));
		return rows;
	}

	private static List<String> column(AbsListView list, int id) {
		List<String> texts = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			texts.add(text(adapter.getView(i, null, list), id));
		return texts;
	}

	/** Scrolls the item into view and taps it. */
	private static void tap(AbsListView list, int position) throws Exception {
		// The row is selected and laid out first, so it has a child view to click.
		list.setSelection(position);
		idle(0);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	/** Drags the seek bar's thumb to the given percent and lets go. */
	private static void drag(SeekBar bar, int percent) {
		// The thumb's x is the left padding plus the track width times the fraction. For a 200 px
		// wide track, 50 of 100 is 100 px in from the padding.
		float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight(), y = bar.getHeight() / 2f;
		float from = bar.getPaddingLeft() + width * bar.getProgress() / bar.getMax(), to = bar.getPaddingLeft() + width * percent / 100f;
		long now = SystemClock.uptimeMillis();
		// Down at the current thumb, a move to the target and then up. All three share one down
		// time and are 50 ms apart.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, to, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, to, y, 0));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * The sleep gives background threads time to post, because idle() only runs what is already
	 * queued.
	 */
	private static void idle(long millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ends the app's session on the server, as an expired session would. */
	static void endSession() throws Exception {
		ExecutionContext session = PlayMPEAPI.getInstance().getExecutionContext();
		// The logoff is sent directly, so the app's context keeps an id the server no longer
		// knows.
		HttpURLConnection logoff = (HttpURLConnection) new URL(server.getBaseUrl() + "/player5_logoff.php").openConnection();
		logoff.setDoOutput(true);
		logoff.getOutputStream().write(("<request><sessionid>" + session.getSessionId() + "</sessionid><sessionpass>"
				+ session.getSessionPassword() + "</sessionpass></request>").getBytes("UTF-8"));
		// Reading the response sends the request and waits until the server has handled it.
		logoff.getInputStream().close();
	}
}
