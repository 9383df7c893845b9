/*
 * Loads the record labels for the given argument on a background thread and delivers them to the
 * listener as an ArrayList under GET_LABEL_LIST_TASK. An APIException is reported to the listener
 * from the background thread and yields null, which onPostExecute takes as the sign to send
 * nothing.
 */
package ca.raldaro.renririx.androidtablet.asynctask;

import android.os.AsyncTask;

import ca.raldaro.renririx.PMPERecordLabel;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.PlayMPEAPI;

import java.util.ArrayList;
import java.util.Vector;

public class DownloadLabelsAsyncTask extends AsyncTask<String, Void, ArrayList<?>>{

	private AsyncTaskCompleteListener<Object> listener;
	
	public DownloadLabelsAsyncTask(AsyncTaskCompleteListener<Object> listener)
	{
		super();
		this.listener=listener;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected ArrayList<?> doInBackground(String... param) {
		Vector labels=new Vector();
		
		
		try {
			labels=PlayMPEAPI.getInstance().getRecordLabels(param[0]);
		} catch (APIException e) {
			listener.onTaskError("Error retrieving labels", e, null);
			return null;
		}
		ArrayList<PMPERecordLabel> rels=new ArrayList<PMPERecordLabel>();
		for(int i=0;i<labels.size();i++)
		{
			System.out.println((PMPERecordLabel)labels.get(i));
			// Each element is cast to PMPERecordLabel and copied in the same order into a typed
			// list, and is also printed to standard output.
			rels.add((PMPERecordLabel)labels.get(i));
		}
		return rels;
	}
	
	@Override
	protected void onPostExecute(ArrayList<?> rel)
	{
		if(rel!=null)
		listener.onTaskComplete(AsyncTaskCompleteListener.GET_LABEL_LIST_TASK, rel);
		
	}

}
