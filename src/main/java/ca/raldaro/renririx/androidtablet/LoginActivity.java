/*
 * Runs the sign-in screen. onCreate registers the implementation class names the Environment
 * should use for the API and its connection, XML, JSON and math adapters, then fills the fields
 * from saved preferences. A login tap checks for a mobile or Wi-Fi connection, disables the button
 * and runs LoginAsyncTask with the typed credentials. onTaskComplete receives the result and
 * either shows a failure dialog or saves preferences and the session passcode before opening
 * MainActivity. The progress field is assigned only on a login tap, so onTaskComplete depends on a
 * tap having come first.
 */
package ca.raldaro.renririx.androidtablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.raldaro.renririx.Environment;
import ca.raldaro.renririx.androidtablet.utils.TBUtil;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.PlayMPEAPI;
import ca.raldaro.renririx.asynctask.AsyncTaskCompleteListener;
import ca.raldaro.renririx.asynctask.LoginAsyncTask;

import com.renririx.androidtablet.R;

import java.util.Hashtable;

public class LoginActivity extends Activity implements AsyncTaskCompleteListener<String> {

	public static final String TAG = "LoginActivity";

	private CheckBox checkBox;
	private EditText password;
	private ProgressBar progress;
	private EditText username;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_activity_layout);

		// Keys are Environment constants and values are fully qualified class names, merged into
		// the shared Environment in onCreate so they are in place before any login tap.
		Hashtable<String, String> properties = new Hashtable<String, String>();
		properties.put(Environment.RENRIRIX_API_CLASS,
				"ca.raldaro.renririx.api.impl.RenriRixWebAPI");
		properties.put(Environment.CONNECTION_ADAPTER_CLASS,
				"ca.raldaro.renririx.api.adapter.AndroidConnectionAdapter");
		properties.put(Environment.XML_DOCUMENT_ADAPTER_CLASS,
				"ca.raldaro.renririx.api.adapter.AndroidXMLDocumentAdapter");
		properties.put(Environment.JSON_ADAPTER_CLASS,
				"ca.raldaro.renririx.api.adapter.AndroidJSONAdapter");
		properties.put(Environment.MATH_ADAPTER_CLASS,
				"ca.raldaro.renririx.api.adapter.AndroidMathAdapter");

		Environment.getInstance().updateProperties(properties);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);

		checkBox = (CheckBox) findViewById(R.id.remember_me);

		// The empty-string and false defaults apply when nothing was saved, as on first launch or
		// after an unchecked login removed the keys.
		username.setText(TBUtil.getInstance(this).getSharedPreference("username", ""));
		password.setText(TBUtil.getInstance(this).getSharedPreference("password", ""));
		checkBox.setChecked(TBUtil.getInstance(this).getSharedPreference("rememberMe", false));
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * Checks mobile first and falls back to Wi-Fi only when mobile is absent or not CONNECTED; any
	 * exception, such as a null ConnectivityManager, is printed and yields false, and no other
	 * network type is consulted.
	 */
	public boolean isNetworkOnline() {
		boolean status = false;

		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
				status = true;
			} else {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
					status = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return status;
	}

	public void onLoginButtonClicked(View view) {
		Log.i(TAG, "loginButton");

		// Looked up here rather than in onCreate, so this field stays null until the first tap.
		progress = (ProgressBar) findViewById(R.id.progress);

		// The button is disabled before the task starts so a second tap cannot launch a parallel
		// login; the failure path in onTaskComplete enables it again.
		if (isNetworkOnline()) {
			((Button) findViewById(R.id.loginButton)).setEnabled(false);

			// This activity is the AsyncTaskCompleteListener, so the result returns through
			// onTaskComplete; the credentials are passed as two strings, username first.
			LoginAsyncTask login = new LoginAsyncTask(getApplicationContext(), this);
			progress.setVisibility(View.VISIBLE);
			login.execute(username.getText().toString(), password.getText().toString());
		} else {
			// Without a network no task starts; an alert explains why and the button is left
			// enabled for another try.
			Log.i(TAG, "login: FAILED");
			progress.setVisibility(View.INVISIBLE);

			AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
			alertDialog.setMessage("No network connection available.");
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
			
			((Button) findViewById(R.id.loginButton)).setEnabled(true);			
		}
	}

	/**
	 * Only logs the tap; no reset flow starts.
	 */
	public void onForgotPasswordButtonClicked(View view) {
		Log.i(TAG, "forgotPasswordButton");
	}

	/**
	 * Opens MainActivity with mylibrary set to true and no login, while startMainActivity sends
	 * false; unlike the login path, finish is not called, so this screen stays on the back stack.
	 */
	public void onMyLibraryButtonClicked(View view) {
		Log.i(TAG, "myLibraryButton");

		Intent myIntent = new Intent(this, MainActivity.class);
		myIntent.putExtra("mylibrary", true);
		startActivity(myIntent);
	}

	/**
	 * A result starting with Failed marks failure and the text from index 8 on is the message, so
	 * "Failed: Bad password" yields "Bad password". Any other result counts as success.
	 */
	public void onTaskComplete(String result, int data) {
		if (result.startsWith("Failed")) {
			Log.i(TAG, "login: FAILED, result = " + result);
			progress.setVisibility(View.INVISIBLE);

			// Html.fromHtml turns markup in the message into styled text, and Linkify then makes
			// email addresses in it tappable.
			Spanned r = Html.fromHtml(result.substring(8));
			SpannableString res = new SpannableString(r);
			Linkify.addLinks(res, Linkify.EMAIL_ADDRESSES);

			Log.i(TAG, "login: FAILED, message = " + res);
			AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
			alertDialog.setTitle("Failed:");
			alertDialog.setMessage(res);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			// The message view exists only once the dialog is shown, so the LinkMovementMethod is
			// attached after show; without it the email links would not respond to taps.
			alertDialog.show();
			
            ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
			
			((Button) findViewById(R.id.loginButton)).setEnabled(true);
		} else {
			Log.i(TAG, "login: SUCCEEDED");
			progress.setVisibility(View.INVISIBLE);

			// A checked box saves username, password and the flag; an unchecked one removes all
			// three, so the next onCreate falls back to the empty defaults.
			if (checkBox.isChecked()) {
				TBUtil.getInstance(this).setSharedPreference("username", username.getText().toString());
				TBUtil.getInstance(this).setSharedPreference("password", password.getText().toString());
				TBUtil.getInstance(this).setSharedPreference("rememberMe", true);
			} else {
				TBUtil.getInstance(this).removeSharedPreference("username");
				TBUtil.getInstance(this).removeSharedPreference("password");
				TBUtil.getInstance(this).removeSharedPreference("rememberMe");
			}

			// The session password from the shared ExecutionContext is stored as sessionPasscode;
			// TBUtil.getInstance is called here without a Context, unlike the calls above.
			ExecutionContext ec = PlayMPEAPI.getInstance().getExecutionContext();
			TBUtil.getInstance().setSharedPreference("sessionPasscode", ec.getSessionPassword());

			// finish removes the login screen, so Back from MainActivity does not return here.
			startMainActivity();
			finish();
		}
	}

	/**
	 * mylibrary is false here, marking entry after a successful login rather than from the My
	 * Library button.
	 */
	private void startMainActivity() {
		Intent myIntent = new Intent(this, MainActivity.class);
		myIntent.putExtra("mylibrary", false);
		startActivity(myIntent);
	}

}
