/*
 * Runs a login off the UI thread. First it fills the shared PlayMPEAPI execution context: the base
 * URL from the saved server_url preference, falling back to the resource default, plus the OS,
 * device model, Android release and locale language. It then logs in with params[0] as the user
 * and params[1] as the password.
 */
package ca.raldaro.renririx.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import ca.raldaro.renririx.androidtablet.utils.TBUtil;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.APIRuntimeException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.PlayMPEAPI;
import ca.raldaro.renririx.api.impl.LoginException;

import com.renririx.androidtablet.R;

import java.util.Locale;

/**
 * Fills the execution context from the server setting and the device, then logs in. Hands back ""
 * on success, or "Failed: " and the message as HTML.
 */
public class LoginAsyncTask extends AsyncTask<String, Void, String> {

	private Context context;
	private AsyncTaskCompleteListener<String> listener;

	public LoginAsyncTask(Context context, AsyncTaskCompleteListener<String> listener) {
		super();
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			ExecutionContext ec = PlayMPEAPI.getInstance().getExecutionContext();
			ec.setBaseUrl(TBUtil.getInstance(context).getSharedPreference("server_url", context.getString(R.string.server_url)));
			ec.setOS("Android");
			ec.setPlatform(Build.MODEL);
			ec.setVersion(Build.VERSION.RELEASE);
			ec.setLanguage(Locale.getDefault().getLanguage());

			PlayMPEAPI.getInstance().login(params[0], params[1]);
			// An empty string stands for success, and every failure string starts with "Failed: ".
			// Exceptions other than the three caught ones are not handled here.
			return "";
		} catch (LoginException e) {
			return failed(e.getMessage());
		} catch (APIException e) {
			return failed(e.getMessage());
		} catch (APIRuntimeException e) {
			return failed(e.getMessage());
		}
	}

	private String failed(String message) {
		// String.valueOf makes a null message "null", and newlines become <br>. For example,
		// "bad\nuser" gives "Failed: bad<br>user".
		return "Failed: " + String.valueOf(message).replace("\n", "<br>");
	}

	@Override
	protected void onPostExecute(String result) {
		// The task constant comes from the androidtablet.asynctask listener interface, not from
		// this package's interface.
		listener.onTaskComplete(result, ca.raldaro.renririx.androidtablet.asynctask.AsyncTaskCompleteListener.LOGIN_TASK);
	}
}
