package ca.raldaro.renririx.androidtablet;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.renririx.androidtablet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import renririx.stub.StubServer;

/**
 * The start (README): runs the app in its host, Robolectric. Starts the stand-in server unless
 * -Dserver_url names one, points the app's server setting at it, launches LoginActivity, signs in
 * with -Dusername and -Dpassword, and prints the releases the first screen shows, or the failure
 * the login screen shows. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AppStart {

	@Test
	public void start() throws Exception {
		// With no server_url given, a StubServer on port 0, any free port, is started here and its
		// URL used.
		String url = System.getProperty("server_url", "");
		StubServer server = url.isEmpty() ? StubServer.start(0) : null;
		if (server != null)
			url = server.getBaseUrl();
		LoginActivity login = AppTestBase.startLogin(url);
		Intent next = AppTestBase.signIn(login, System.getProperty("username", ""), System.getProperty("password", ""));
		StringBuilder shown = new StringBuilder("\n== RenriRix at " + url + "\n");
		// No started activity means the login screen stayed, and the failure is in the latest
		// alert dialog.
		if (next == null) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			shown.append(shadowOf(dialog).getTitle()).append(" ").append(shadowOf(dialog).getMessage()).append("\n");
		} else {
			final MainActivity main = AppTestBase.open(MainActivity.class, next);
			// Waits for grid rows and no network action pending, so the list printed is complete.
			AppTestBase.waitFor("the releases", () -> {
				GridView grid = (GridView) main.findViewById(R.id.releases_grid_view);
				return grid != null && grid.getChildCount() > 0 && !main.getDataManager().isDoingNetworkAction();
			});
			GridView grid = (GridView) main.findViewById(R.id.releases_grid_view);
			shown.append("Releases:\n");
			for (int i = 0; i < grid.getChildCount(); i++) {
				shown.append("  ").append(((TextView) grid.getChildAt(i).findViewById(R.id.list_bundle_title)).getText())
						.append(" - ").append(((TextView) grid.getChildAt(i).findViewById(R.id.list_artist_title)).getText()).append("\n");
			}
		}
		// Printed to standard error, where the test runner shows it.
		System.err.println(shown);
		// Only a server started here is stopped.
		if (server != null)
			server.stop();
	}
}
