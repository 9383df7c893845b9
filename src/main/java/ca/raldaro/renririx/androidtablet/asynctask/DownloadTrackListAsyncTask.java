/*
 * Fetches a track list for two string arguments in the background, wraps each track in a
 * PMPETrackWrapper tied to the data manager's current bundle wrapper, and delivers the list under
 * GET_TRACK_LIST_TASK_DOWNLOAD after passing back the stored position. Any exception from the API
 * call, not only an APIException, is reported to the listener and yields null, which suppresses
 * completion.
 */
package ca.raldaro.renririx.androidtablet.asynctask;

import android.os.AsyncTask;

import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.androidtablet.data.PMPETrackWrapper;
import ca.raldaro.renririx.api.PlayMPEAPI;

import java.util.ArrayList;
import java.util.Vector;

public class DownloadTrackListAsyncTask extends AsyncTask<String,Void,ArrayList<?>> {

	private AsyncTaskCompleteListener<Object> listener;
	private DataManager dataManager;
	
	public int position;
	
	public DownloadTrackListAsyncTask(AsyncTaskCompleteListener<Object> listener,DataManager dm,int pos)
	{
		this.listener=listener;
		dataManager=dm;
		position=pos;
		
	}
	
	@Override
	protected ArrayList<?> doInBackground(String... param) {
		Vector<?> releases=new Vector();
		
		try {
			releases=PlayMPEAPI.getInstance().getTracks(param[0],param[1]);
			
		} catch (Exception e) {
			listener.onTaskError("Error retrieving track list", e, null);
			return null;
		}
		ArrayList<PMPETrackWrapper> tracks=new ArrayList<PMPETrackWrapper>();
		for(int i=0;i<releases.size();i++)
		{
			PMPETrack tr=(PMPETrack)releases.get(i);
			// Only the first export URL becomes the track's export URL, so each track's list needs
			// at least one entry.
			tr.setExportURL((String) tr.getExportURLs().elementAt(0));
			
    		tracks.add(new PMPETrackWrapper(dataManager,tr,dataManager.getCurrentBundleWrapper()));
		}
		return tracks;
	}
	
	@Override
	protected void onPostExecute(ArrayList<?> rel)
	{
		if(rel!=null)
			{
				// The position reaches the listener before the list does.
				listener.setTrackListPosition(position);
				listener.onTaskComplete(AsyncTaskCompleteListener.GET_TRACK_LIST_TASK_DOWNLOAD, rel);
			}
		
	}

}
