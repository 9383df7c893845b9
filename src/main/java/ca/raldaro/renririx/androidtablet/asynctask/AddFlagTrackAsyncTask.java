/*
 * Adds one track to the user's flagged list through the API singleton on a background thread and
 * reports the outcome to a listener. The request carries the track's bundle id, track id, artist,
 * title and a fixed action label. Success returns params[0], which onPostExecute passes on with
 * ADD_FLAGGED_TRACK. An APIException calls onTaskError with ERROR_ADD_FLAGGED_TRACK and returns
 * null, and a null result suppresses the completion call.
 */
package ca.raldaro.renririx.androidtablet.asynctask;

import android.os.AsyncTask;

import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.androidtablet.data.PMPETrackWrapper;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.PlayMPEAPI;

import java.util.Hashtable;

public class AddFlagTrackAsyncTask extends AsyncTask<String, Void, String> {

    // The asynctask callback
    private AsyncTaskCompleteListener<Object> listener;
    private PMPETrackWrapper trackWrapper;

    public AddFlagTrackAsyncTask(AsyncTaskCompleteListener<Object> listener, PMPETrackWrapper tWrapper) {
        this.listener = listener;
        this.trackWrapper = tWrapper;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Get the PMPETrack from the track wrapper
            PMPETrack track = this.trackWrapper.getTrack();

            // Add the track
            Hashtable<String,Object> data = new Hashtable<String,Object>();
            // The bundle_ keys are kept even though the values come from the track, which carries
            // its own bundle id.
            data.put("bundle_id", track.getBundleId());
            data.put("track_id", track.getTrackId());
            data.put("bundle_artist", track.getArtist());
            data.put("bundle_title", track.getTitle());
            data.put("action", "Added%20to%20Flagged");
            PlayMPEAPI.getInstance().addTrackToFlagged(data);

        }  catch (APIException e) {
            listener.onTaskError(AsyncTaskCompleteListener.ERROR_ADD_FLAGGED_TRACK, e, null);
            return null;
        }

        // The caller's first string is echoed back as the result. Calling execute with no
        // arguments throws ArrayIndexOutOfBoundsException, and a null first argument looks like a
        // failure to onPostExecute.
        return params[0];
    }

    @Override
    protected void onPostExecute(String result) {
        // runs on the UI thread
        if (result!=null) {
            listener.onTaskComplete(AsyncTaskCompleteListener.ADD_FLAGGED_TRACK, result);
        }
    }


}
