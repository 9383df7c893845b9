/*
 * Adds one track to the user's playlist through the API singleton on a background thread and
 * reports to a listener. The request carries the track's bundle id, track id, artist, title, a
 * fixed action label and params[0] as the source. Success returns params[0], which onPostExecute
 * passes on with ADD_PLAYLIST_TRACK. An APIException calls onTaskError with
 * ERROR_ADD_PLAYLIST_TRACK and returns null, so no completion follows.
 */
package ca.raldaro.renririx.androidtablet.asynctask;

import android.os.AsyncTask;

import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.androidtablet.data.PMPETrackWrapper;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.PlayMPEAPI;

import java.util.Hashtable;

public class AddToPlaylistTrackAsyncTask extends AsyncTask<String, Void, String> {

    // The asynctask callback
    private AsyncTaskCompleteListener<Object> listener;
    private PMPETrackWrapper trackWrapper;

    public AddToPlaylistTrackAsyncTask(AsyncTaskCompleteListener<Object> listener, PMPETrackWrapper wrapper) {
        this.listener = listener;
        this.trackWrapper = wrapper;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Get the PMPETrack from the track wrapper
            PMPETrack track = this.trackWrapper.getTrack();
            
            // Add the track
            Hashtable<String,Object> data = new Hashtable<String,Object>();

            // Both ids come from the track itself. The artist and title go under bundle_ keys
            // although they are the track's values.
            data.put("bundle_id", track.getBundleId());
            data.put("track_id", track.getTrackId());
            data.put("bundle_artist", track.getArtist());
            data.put("bundle_title", track.getTitle());
            data.put("action", "Added%20to%20Playlist");
            // The same first argument is both the source sent to the server and the result echoed
            // to the listener. A null value would make Hashtable.put throw NullPointerException.
            data.put("source", params[0]);

            PlayMPEAPI.getInstance().addTrackToPlaylist(data);

        }  catch (APIException e) {
            listener.onTaskError(AsyncTaskCompleteListener.ERROR_ADD_PLAYLIST_TRACK, e, null);
            return null;
        }

        return params[0];
    }

    @Override
    protected void onPostExecute(String result) {
        // runs on the UI thread
        if (result!=null) {
            listener.onTaskComplete(AsyncTaskCompleteListener.ADD_PLAYLIST_TRACK, result);
        }
    }


}
