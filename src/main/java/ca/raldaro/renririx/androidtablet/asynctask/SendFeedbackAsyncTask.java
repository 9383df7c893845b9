/*
 * Sends feedback for a bundle with three string arguments in the background and passes the Boolean
 * the API returns to the listener under SEND_FEEDBACK. An APIException is reported with the
 * ERROR_SEND_FEEDBACK message and leaves the result null.
 */
package ca.raldaro.renririx.androidtablet.asynctask;

import android.os.AsyncTask;

import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.PlayMPEAPI;

public class SendFeedbackAsyncTask extends AsyncTask<String,Void,Boolean> {

	private AsyncTaskCompleteListener<Object> listener;
	
	
	public SendFeedbackAsyncTask(AsyncTaskCompleteListener<Object> listener)
	{
		this.listener=listener;
	}
	
	
	@Override
	protected Boolean doInBackground(String... param) {
		// retval stays null only when the call throws, which is what onPostExecute checks. A false
		// reply is still delivered as a result.
		Boolean retval=null;
		try {
			retval= PlayMPEAPI.getInstance().sendFeedbackForEncBundle(param[0],param[1],param[2]);
		} catch (APIException e) {
			listener.onTaskError(AsyncTaskCompleteListener.ERROR_SEND_FEEDBACK, e, null);
		}
		return retval;
	}
	
	
	@Override
	protected void onPostExecute(Boolean retval)
	{
		
		// A failed send was reported as an error instead.
		if (retval != null)
			listener.onTaskComplete(AsyncTaskCompleteListener.SEND_FEEDBACK, retval);
		
	}
}
