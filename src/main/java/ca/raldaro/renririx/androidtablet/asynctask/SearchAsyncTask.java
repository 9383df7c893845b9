/*
 * Runs a bundle search in the background, using the source given at construction and three string
 * arguments with the third parsed as an int. The matching PMPEBundle list goes to the listener.
 * The pagination flag picks the completion code: SEARCH_RELEASES when false and
 * SEARCH_RELEASES_PAGINATION when true.
 */
package ca.raldaro.renririx.androidtablet.asynctask;

import android.os.AsyncTask;

import ca.raldaro.renririx.PMPEBundle;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.PlayMPEAPI;

import java.util.ArrayList;
import java.util.Vector;

public class SearchAsyncTask extends AsyncTask<String,Integer,ArrayList<?>> {

	private AsyncTaskCompleteListener<Object> listener;
	private boolean pagination;
	private String source;
	
	public SearchAsyncTask(AsyncTaskCompleteListener<Object> listener,String source,boolean pagination)
	{
		this.listener=listener;
		this.pagination=pagination;
		this.source=source;
	}
	
	@Override
	protected ArrayList<?> doInBackground(String... param) {
		Vector bundles=new Vector();
		
		
		try {
			// A non-numeric third argument makes Integer.parseInt throw NumberFormatException,
			// which the APIException handler does not catch.
			bundles=PlayMPEAPI.getInstance().getBundleSearch(source,param[0],param[1],Integer.parseInt(param[2]));
		} catch (APIException e) {
			listener.onTaskError("Error while searching for text", e, null);
			return null;
		}
		
		ArrayList<PMPEBundle> bundleList = new ArrayList<PMPEBundle>();
		for(int i=0;i<bundles.size();i++)
		{
			bundleList.add((PMPEBundle)bundles.get(i));
		}
		return bundleList;
	}
	
	@Override
	protected void onPostExecute(ArrayList<?> bund)
	{
		// A null list means an APIException was already reported, so neither code is sent.
		if(bund!=null)
			{
				if(!pagination)
					listener.onTaskComplete(AsyncTaskCompleteListener.SEARCH_RELEASES, bund);
				else
					listener.onTaskComplete(AsyncTaskCompleteListener.SEARCH_RELEASES_PAGINATION, bund);
			}
	}

}
