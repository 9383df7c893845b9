/*
 * Fetches the tracks of a flagged item on a background thread, wraps each one in a
 * PMPETrackWrapper tied to the data manager's current bundle wrapper, and hands the list to the
 * listener. On an APIException, the error goes to the listener from the background thread and null
 * is returned, so onPostExecute sends no completion. The position given at construction is passed
 * back to the listener before the list.
 */
package ca.raldaro.renririx.androidtablet.asynctask;

import android.os.AsyncTask;

import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.androidtablet.data.PMPETrackWrapper;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.PlayMPEAPI;

import java.util.ArrayList;
import java.util.Vector;

public class DownloadFlaggedTrackListAsyncTask extends AsyncTask<String,Void,ArrayList<?>> {

	private AsyncTaskCompleteListener<Object> listener;
	private DataManager dataManager;
	
	public int position;
	
	public DownloadFlaggedTrackListAsyncTask(AsyncTaskCompleteListener<Object> listener,DataManager dm,int pos)
	{
		this.listener=listener;
		dataManager=dm;
		position=pos;
		
	}
	
	@Override
	protected ArrayList<?> doInBackground(String... param) {
		Vector<?> releases=new Vector();
		
		try {
			releases=PlayMPEAPI.getInstance().getTracksFromFlagged(param[0]);
			
		} catch (APIException e) {
			listener.onTaskError("Error getting tracklist for flagged", e, null);
			return null;
		}
		
		ArrayList<PMPETrackWrapper> tracks=new ArrayList<PMPETrackWrapper>();
		for(int i=0;i<releases.size();i++)
		{
			PMPETrack tr=(PMPETrack)releases.get(i);
			// Only the first export URL is kept as the track's export URL, so each track's list
			// must hold at least one entry for elementAt(0).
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
				// The position is set first, so it is already in place when onTaskComplete runs
				// with the list.
				listener.setTrackListPosition(position);
				listener.onTaskComplete(AsyncTaskCompleteListener.GET_TRACK_LIST_FLAGGED_TASK, rel);
			}
		
	}

}
