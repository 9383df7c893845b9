/*
 * Fetches the user's playlist in the background and passes its tracks to the listener under
 * GET_PLAYLIST, cast to PMPETrack and kept in order. The String parameters are not read. On an
 * APIException the listener gets an error and the result is null, so no completion is sent.
 */
package ca.raldaro.renririx.androidtablet.asynctask;

import android.os.AsyncTask;

import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.PlayMPEAPI;

import java.util.ArrayList;
import java.util.Vector;

public class DownloadPlaylistAsyncTask extends AsyncTask<String, Void, Object>{

	private AsyncTaskCompleteListener<Object> listener;
	
	public DownloadPlaylistAsyncTask(AsyncTaskCompleteListener<Object> listener)
	{
		super();
		this.listener=listener;
	}
	
	@Override
	protected ArrayList<?> doInBackground(String... param) {
		Vector bundles=new Vector();
		
		
		try {
			bundles=PlayMPEAPI.getInstance().getPlaylist();
		} catch (APIException e) {
			listener.onTaskError("Error retrieving playlist", e, null);
			return null;
		}
		
		ArrayList<PMPETrack> trackList = new ArrayList<PMPETrack>();
		for(int i=0;i<bundles.size();i++)
		{
			trackList.add((PMPETrack)bundles.get(i));
		}
		return trackList;
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		if(result!=null)
		listener.onTaskComplete(AsyncTaskCompleteListener.GET_PLAYLIST, result);
		
	}

}
