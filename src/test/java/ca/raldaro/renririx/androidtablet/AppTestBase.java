package ca.raldaro.renririx.androidtablet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import ca.raldaro.renririx.api.API;
import ca.raldaro.renririx.api.PlayMPEAPI;

import com.renririx.androidtablet.R;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import renririx.stub.StubServer;

/**
 * Runs the app as Android would in Robolectric against the in-process stand-in server: the server
 * setting points at it, LoginActivity starts and signs in, and MainActivity opens from its intent.
 */
public abstract class AppTestBase {

	public static final String USER = "dj@example.com";
	public static final String PASSWORD = "spin123";
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 takes any free port; tests reach it through getBaseUrl().
		server = StubServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// 20 s, polled every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Idling the main looper runs what background tasks posted, such as onPostExecute.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		// Fails the test with the message after the timeout.
		assertTrue("timed out waiting for " + what, false);
	}

	public static LoginActivity startLogin(String serverUrl) {
		// commit() writes at once, before the activity is built, so the login task's server_url
		// lookup finds it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("server_url", serverUrl).commit();
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Types the credentials, taps Log in and waits for the activity it starts or the dialog it shows. */
	public static Intent signIn(final LoginActivity login, String user, String password) throws Exception {
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
		// A one-element array, since the anonymous class can only capture final locals.
		final Intent[] next = new Intent[1];
		waitFor("login", new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(login).getNextStartedActivity();
				// Done once an activity has started or the login button is enabled; next[0] stays
				// null when none started.
				return next[0] != null || login.findViewById(R.id.loginButton).isEnabled();
			}
		});
		return next[0];
	}

	/** The API as LoginActivity puts it in place, pointed at the server and logged in. */
	public static API loginApi(StubServer server) throws Exception {
		startLogin(server.getBaseUrl());
		API api = PlayMPEAPI.getInstance();
		// Set directly as well, because login() is called here without LoginAsyncTask, which
		// otherwise sets the base URL.
		api.getExecutionContext().setBaseUrl(server.getBaseUrl());
		api.login(USER, PASSWORD);
		return api;
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected MainActivity logIn() throws Exception {
		LoginActivity login = startLogin(server.getBaseUrl());
		// A failed sign-in leaves the intent null and it is passed on as null.
		return open(MainActivity.class, signIn(login, USER, PASSWORD));
	}
}
