/*
 * Adds one whole bundle to the user's playlist through the API singleton on a background thread,
 * then reports to a listener. The request holds the bundle's id, artist, title, a fixed action
 * label and params[0] as the source. Success returns params[0] for onPostExecute to pass on with
 * ADD_PLAYLIST_BUNDLE. An APIException calls onTaskError with ERROR_ADD_PLAYLIST_BUNDLE and
 * returns null, which suppresses completion.
 */
package ca.raldaro.renririx.androidtablet.asynctask;

import android.os.AsyncTask;

import ca.raldaro.renririx.androidtablet.data.PMPEBundleWrapper;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.PlayMPEAPI;

import java.util.Hashtable;

public class AddToPlaylistBundleAsyncTask extends AsyncTask<String, Void, String> {

    // The asynctask callback
    private AsyncTaskCompleteListener<Object> listener;
    private PMPEBundleWrapper bundleWrapper;

    public AddToPlaylistBundleAsyncTask(AsyncTaskCompleteListener<Object> listener, PMPEBundleWrapper wrapper) {
        this.listener = listener;
        this.bundleWrapper = wrapper;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            Hashtable<String,Object> data = new Hashtable<String,Object>();
            data.put("bundle_id", this.bundleWrapper.getBundle().getBundleId());
            data.put("bundle_artist", this.bundleWrapper.getBundle().getArtist());
            data.put("bundle_title", this.bundleWrapper.getBundle().getTitle()
            );data.put("action", "Added%20to%20Playlist");
            // params[0] does double duty: it is sent as the source and also returned as the result
            // given to onTaskComplete.
            data.put("source", params[0]);

            // The API's return value is only printed to standard output. Success is judged solely
            // by the absence of an APIException.
            System.out.println("PLAYLISTADD: "+PlayMPEAPI.getInstance().addBundleToPlaylist(data));

        }  catch (APIException e) {
            listener.onTaskError(AsyncTaskCompleteListener.ERROR_ADD_PLAYLIST_BUNDLE, e, null);
            return null;
        }

        return params[0];
    }

    @Override
    protected void onPostExecute(String result) {
        // runs on the UI thread
        if (result!=null) {
            listener.onTaskComplete(AsyncTaskCompleteListener.ADD_PLAYLIST_BUNDLE, result);
        }
    }


}
