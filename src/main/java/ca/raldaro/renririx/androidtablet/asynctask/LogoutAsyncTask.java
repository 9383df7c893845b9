/*
 * Logs out through the API in the background, then clears the stored session ID and sends
 * LOGOUT_TASK with no data. onPostExecute does not check its argument, so even after a failed
 * logout, with its error callback, the session is cleared and completion is sent.
 */
package ca.raldaro.renririx.androidtablet.asynctask;

import android.os.AsyncTask;

import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.PlayMPEAPI;

public class LogoutAsyncTask extends AsyncTask<String, Void, String>{

	private AsyncTaskCompleteListener<Object> listener;
	
	public LogoutAsyncTask(AsyncTaskCompleteListener<Object> listener)
	{
		super();
		this.listener=listener;
	}
	
	@Override
	protected String doInBackground(String... param) {
		try {
			System.out.println("Logout: "+PlayMPEAPI.getInstance().logout());
		} catch (APIException e) {
			listener.onTaskError("Could not log out", e, null);
			return null;
		}
		
		// An empty string marks success, and onPostExecute never reads it.
		return "";
	}
	
	@Override
	protected void onPostExecute(String rel)
	{
		
		PlayMPEAPI.getInstance().getExecutionContext().setSessionId("");
		listener.onTaskComplete(AsyncTaskCompleteListener.LOGOUT_TASK, null);
		
	}

}
