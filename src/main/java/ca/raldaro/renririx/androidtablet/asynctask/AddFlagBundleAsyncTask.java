/*
 * Adds one bundle to the user's flagged list through the API singleton on a background thread and
 * reports the outcome to a listener. doInBackground sends the bundle's id, artist, title and a
 * fixed action label. It returns params[0] on success, or calls onTaskError and returns null.
 * onPostExecute calls onTaskComplete with ADD_FLAGGED_BUNDLE only for a non-null result, so an
 * APIException never also reports completion.
 */
package ca.raldaro.renririx.androidtablet.asynctask;

import android.os.AsyncTask;

import ca.raldaro.renririx.androidtablet.data.PMPEBundleWrapper;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.PlayMPEAPI;

import java.util.Hashtable;

public class AddFlagBundleAsyncTask extends AsyncTask<String, Void, String> {

    // The asynctask callback
    private AsyncTaskCompleteListener<Object> listener;
    private PMPEBundleWrapper bundleWrapper;

    public AddFlagBundleAsyncTask(AsyncTaskCompleteListener<Object> listener, PMPEBundleWrapper wrapper) {
        this.listener = listener;
        this.bundleWrapper = wrapper;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Hashtable rejects null values, so a null id, artist or title throws
            // NullPointerException, which the APIException catch does not handle.
            Hashtable<String,Object> data = new Hashtable<String,Object>();
            data.put("bundle_id", bundleWrapper.getBundle().getBundleId());
            data.put("bundle_artist", bundleWrapper.getBundle().getArtist());
            data.put("bundle_title", bundleWrapper.getBundle().getTitle());
            data.put("action", "Added%20to%20Flagged");

            PlayMPEAPI.getInstance().addBundleToFlagged(data);

        }  catch (APIException e) {
            listener.onTaskError(AsyncTaskCompleteListener.ERROR_ADD_FLAGGED_BUNDLE, e, null);
            return null;
        }

        return params[0];
    }

    @Override
    protected void onPostExecute(String result) {
        // runs on the UI thread
        if (result!=null) {
            listener.onTaskComplete(AsyncTaskCompleteListener.ADD_FLAGGED_BUNDLE, result);
        }
    }


}
