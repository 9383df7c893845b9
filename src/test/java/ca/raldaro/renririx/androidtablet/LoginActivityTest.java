/*
 * Checks LoginActivity under Robolectric. Credentials saved in the default shared preferences fill
 * the form, and signing in with Remember me on or off stores or clears them and opens MainActivity
 * on its releases. A refused sign-in shows the server's message in an alert and leaves the login
 * button enabled. The My Library button opens MainActivity without a session, with the server-only
 * sections hidden.
 */
package ca.raldaro.renririx.androidtablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.renririx.androidtablet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, log in, failed log in and the session-less My Library, through LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {

	/**
	 * Default shared preferences belong to the app's package, so the application context reaches
	 * the same file that LoginActivity reads.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void appStartsWithTheRememberedUserAndPassword() {
		// commit writes the credentials before startLogin, so the form can read them when it is
		// created.
		prefs().edit().putString("username", USER).putString("password", PASSWORD).putBoolean("rememberMe", true).commit();
		LoginActivity login = startLogin(server.getBaseUrl());
		// The activity must run under the app's own MyApplication class.
		assertTrue(login.getApplication() instanceof MyApplication);
		assertEquals(USER, ((EditText) login.findViewById(R.id.username)).getText().toString());
		assertEquals(PASSWORD, ((EditText) login.findViewById(R.id.password)).getText().toString());
		assertTrue(((CheckBox) login.findViewById(R.id.remember_me)).isChecked());
	}

	@Test
	public void logInOpensReleasesAndRememberMeStoresOrClearsTheCredentials() throws Exception {
		// Remember me is ticked before signing in, so the password is saved.
		LoginActivity login = startLogin(server.getBaseUrl());
		((CheckBox) login.findViewById(R.id.remember_me)).setChecked(true);
		Intent intent = signIn(login, USER, PASSWORD);
		// The extra's default is true, so this fails both when "mylibrary" is missing and when it
		// is set.
		assertFalse(intent.getBooleanExtra("mylibrary", true));
		assertTrue(login.isFinishing());
		assertEquals(PASSWORD, prefs().getString("password", null));

		final MainActivity main = open(MainActivity.class, intent);
		// The wait requires laid-out children as well as adapter rows, so getChildAt(0) below has
		// a view.
		waitFor("the releases", () -> {
			GridView grid = (GridView) main.findViewById(R.id.releases_grid_view);
			return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0 && grid.getChildCount() > 0;
		});
		GridView grid = (GridView) main.findViewById(R.id.releases_grid_view);
		// The first page holds 6 releases, with Ember first.
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals("Ember", ((TextView) grid.getChildAt(0).findViewById(R.id.list_bundle_title)).getText().toString());
		assertTrue(main.findViewById(R.id.button_releases).isSelected());

		// A second sign-in with the box unticked must remove the saved username and clear the
		// flag.
		login = startLogin(server.getBaseUrl());
		((CheckBox) login.findViewById(R.id.remember_me)).setChecked(false);
		signIn(login, USER, PASSWORD);
		assertNull(prefs().getString("username", null));
		assertFalse(prefs().getBoolean("rememberMe", false));
	}

	@Test
	public void aWrongPasswordOrAnEmptyUserShowsTheServersMessage() throws Exception {
		// Each case gives a user, a password and the start of the server's message. An empty user
		// has its own message.
		String[][] cases = { { USER, "wrong", "Login failed" }, { "", "", "No user name" } };
		for (String[] c : cases) {
			LoginActivity login = startLogin(server.getBaseUrl());
			// A refused sign-in hands back no intent for MainActivity.
			assertNull(signIn(login, c[0], c[1]));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Failed:", shadowOf(dialog).getTitle().toString());
			assertTrue(shadowOf(dialog).getMessage().toString().startsWith(c[2]));
			// The login button must be enabled again so the user can retry.
			assertTrue(login.findViewById(R.id.loginButton).isEnabled());
		}
	}

	@Test
	public void myLibraryOpensWithoutASession() {
		// No sign-in happens, so MainActivity opens without a session.
		LoginActivity login = startLogin(server.getBaseUrl());
		login.findViewById(R.id.mylibraryButton).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		MainActivity main = open(MainActivity.class, intent);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.button_releases).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.button_playlist).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.button_flagged).getVisibility());
		assertEquals("Login", ((Button) main.findViewById(R.id.button_logout)).getText().toString());
		assertTrue(main.findViewById(R.id.button_library).isSelected());
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_localplaylist).getVisibility());
		// Running the looper lets the empty library load, so the grid's empty view is shown.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((AdapterView<?>) main.findViewById(R.id.releases_grid_view)).getEmptyView().isShown());
	}
}
