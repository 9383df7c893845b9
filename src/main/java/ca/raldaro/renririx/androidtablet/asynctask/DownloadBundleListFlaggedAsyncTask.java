/*
 * Fetches the user's flagged bundles from the API singleton on a background thread and passes them
 * to a listener as an ArrayList. It takes no parameters. An APIException reports
 * ERROR_GET_FLAGGED_BUNDLE and returns null, which suppresses completion. Otherwise onPostExecute
 * reports GET_FLAGGED_BUNDLE.
 */
package ca.raldaro.renririx.androidtablet.asynctask;

import android.os.AsyncTask;

import ca.raldaro.renririx.PMPEBundle;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.PlayMPEAPI;

import java.util.ArrayList;
import java.util.Vector;

public class DownloadBundleListFlaggedAsyncTask extends AsyncTask<String, Void, ArrayList<?>> {

    // The asynctask callback
    private AsyncTaskCompleteListener<Object> listener;

    public DownloadBundleListFlaggedAsyncTask(AsyncTaskCompleteListener<Object> listener) {
        this.listener = listener;
    }

    @Override
    protected ArrayList<?> doInBackground(String... params) {

        final ArrayList<PMPEBundle> bundleList;
        Vector<PMPEBundle> bundles = new Vector<PMPEBundle>();

        // Only APIException is caught, so any other exception from getFlagged escapes the task
        // instead of reaching onTaskError.
        try {
            // returns a Vector of type PMPEBundle
            bundles = PlayMPEAPI.getInstance().getFlagged();

        } catch (APIException e) {
            listener.onTaskError(AsyncTaskCompleteListener.ERROR_GET_FLAGGED_BUNDLE, e, null);
            return null;
        }

        bundleList = new ArrayList<PMPEBundle>();

        // The elements are copied in order. No flagged bundles gives an empty, non-null list,
        // which is still reported as complete.
        for (int i=0; i<bundles.size(); i++) {
            bundleList.add(bundles.get(i));
        }

        return bundleList;
    }

    @Override
    protected void onPostExecute(ArrayList<?> result) {
        // runs on the UI thread
        if (result!=null) {
            listener.onTaskComplete(AsyncTaskCompleteListener.GET_FLAGGED_BUNDLE, result);
        }
    }


}
