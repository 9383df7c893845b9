package ca.raldaro.renririx.androidtablet.asynctask;

import android.os.AsyncTask;

import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.PlayMPEAPI;

/**
 * Sends feedback for an encoded bundle using three string parameters.
 */
public class SendFeedbackAsyncTask extends AsyncTask<String,Void,Boolean> {

	private AsyncTaskCompleteListener<Object> listener;
	
	
	public SendFeedbackAsyncTask(AsyncTaskCompleteListener<Object> listener)
	{
		this.listener=listener;
	}
	
	
	@Override
	protected Boolean doInBackground(String... param) {
		Boolean retval=null;
		try {
			retval= PlayMPEAPI.getInstance().sendFeedbackForEncBundle(param[0],param[1],param[2]);
		} catch (APIException e) {
			// Errors are only printed, so the listener receives a null result instead of an error
			// call.
			e.printStackTrace();
		}
		return retval;
	}
	
	
	@Override
	protected void onPostExecute(Boolean retval)
	{
		
		// Always called, with null when sending failed.
		listener.onTaskComplete(20, retval);
		
	}
}
