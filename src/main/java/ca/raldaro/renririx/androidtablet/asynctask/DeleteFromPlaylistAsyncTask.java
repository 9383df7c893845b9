/*
 * Removes playlist entries from the server, one API call per wrapper in list order, on a
 * background thread. The first APIException reports ERROR_REMOVE_PLAYLIST_TRACK and returns null,
 * leaving earlier removals done and skipping the rest. Otherwise onPostExecute reports
 * REMOVE_PLAYLIST_TRACK with params[0]. An empty list still completes.
 */
package ca.raldaro.renririx.androidtablet.asynctask;

import android.os.AsyncTask;

import ca.raldaro.renririx.androidtablet.data.PMPEBundleWrapper;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.PlayMPEAPI;

import java.util.ArrayList;

public class DeleteFromPlaylistAsyncTask extends AsyncTask<String, Void, String> {

    private AsyncTaskCompleteListener<Object> listener;
    private ArrayList<PMPEBundleWrapper> itemsToDelete;

    public DeleteFromPlaylistAsyncTask(AsyncTaskCompleteListener<Object> listener, ArrayList<PMPEBundleWrapper> delete) {
        this.listener = listener;
        this.itemsToDelete = delete;
    }

    @Override
    protected String doInBackground(String... params) {

        for (int i=0; i<this.itemsToDelete.size(); i++) {

            try {
                // Each wrapper names one entry by its bundle id plus the id of its first track. A
                // wrapper must therefore hold at least one track, and any further tracks are
                // ignored.
                PlayMPEAPI.getInstance().removeTrackFromPlaylist(this.itemsToDelete.get(i).getBundle().getBundleId(), this.itemsToDelete.get(i).getTracks().get(0).getTrack().getTrackId());

            } catch (APIException e) {
                listener.onTaskError(AsyncTaskCompleteListener.ERROR_REMOVE_PLAYLIST_TRACK, e, null);
                return null;
            }
        }

        return params[0];
    }

    @Override
    protected void onPostExecute(String result) {
        // runs on the UI thread
        if (result!=null) {
            listener.onTaskComplete(AsyncTaskCompleteListener.REMOVE_PLAYLIST_TRACK, result);
        }
    }
}
