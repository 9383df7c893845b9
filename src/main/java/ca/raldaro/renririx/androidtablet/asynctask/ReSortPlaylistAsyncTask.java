/*
 * Sends a new playlist order to the API by flattening each bundle wrapper's tracks, bundle by
 * bundle in list order, into one Vector for resortPlaylist. On success the first string argument
 * is returned and handed to the listener under RESORT_PLAYLIST. On an APIException the listener
 * gets an error and no completion is sent.
 */
package ca.raldaro.renririx.androidtablet.asynctask;

import android.os.AsyncTask;

import ca.raldaro.renririx.androidtablet.data.PMPEBundleWrapper;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.PlayMPEAPI;

import java.util.ArrayList;
import java.util.Vector;

public class ReSortPlaylistAsyncTask extends AsyncTask<String,Void,String> {
	
	private AsyncTaskCompleteListener<Object> listener;
	private ArrayList<PMPEBundleWrapper> reSort;
	
	public ReSortPlaylistAsyncTask(AsyncTaskCompleteListener<Object> listener,ArrayList<PMPEBundleWrapper> resort)
	{
		this.listener=listener;
		reSort=resort;
	}
	
	@Override
	protected String doInBackground(String... params) {
		
		
		Vector param = new Vector();
		// For example, bundles [A: t1, t2] and [B: t3] give the order t1, t2, t3.
		for (int i = 0; i < reSort.size(); i++) {
			PMPEBundleWrapper curWrap = reSort.get(i);
			for (int j = 0; j < curWrap.getTracks().size(); j++) {
				param.addElement(curWrap.getTracks().get(j).getTrack());
			}
		}
		try {
			System.out.println("RESORTPLAYLIST: "
					+ PlayMPEAPI.getInstance().resortPlaylist(param));
		} catch (APIException e) {
			listener.onTaskError("Error while reordering your playlist",e,null);
			return null;
		}
		// At least one argument must be passed, and it is echoed back as the completion data. A
		// null argument would also suppress completion.
		return params[0];
	}
	
	@Override
	protected void onPostExecute(String sess)
	{
		if(sess!=null)
			listener.onTaskComplete(AsyncTaskCompleteListener.RESORT_PLAYLIST, sess);
	}

}
