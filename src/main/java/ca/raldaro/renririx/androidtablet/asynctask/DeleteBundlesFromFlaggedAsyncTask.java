/*
 * Removes every bundle in the given list from the user's flagged list, with one API call per
 * bundle in list order, on a background thread. The first APIException stops the loop, calls
 * onTaskError and returns null. Bundles removed earlier stay removed, and later ones are not
 * attempted. When all calls succeed, onPostExecute reports REMOVE_FLAGGED_BUNDLE with params[0].
 * An empty list makes no call and still reports completion.
 */
package ca.raldaro.renririx.androidtablet.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import ca.raldaro.renririx.androidtablet.data.PMPEBundleWrapper;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.PlayMPEAPI;

import java.util.ArrayList;

public class DeleteBundlesFromFlaggedAsyncTask extends AsyncTask<String, Void, String> {

    private AsyncTaskCompleteListener<Object> listener;
    private ArrayList<PMPEBundleWrapper> itemsToDelete;

    public DeleteBundlesFromFlaggedAsyncTask(AsyncTaskCompleteListener<Object> listener, ArrayList<PMPEBundleWrapper> delete) {
        this.listener = listener;
        this.itemsToDelete = delete;
    }

    @Override
    protected String doInBackground(String... params) {

        // The list size is read again on each pass, so the caller must not change the list while
        // the task runs.
        Log.v("DeleteBundleFromFlaggedAsyncTask.doInBackground", "itemsToDelete.size = " + this.itemsToDelete.size());
        // loop through the list and delete each one
        for (int i=0; i<this.itemsToDelete.size(); i++) {

            // Get the current bundle wrapper
            PMPEBundleWrapper curBundle = this.itemsToDelete.get(i);

            try {
                PlayMPEAPI.getInstance().removeBundleFromFlagged(curBundle.getBundle().getBundleId());

            } catch (APIException e) {
                listener.onTaskError(AsyncTaskCompleteListener.ERROR_REMOVE_FLAGGED_BUNDLE, e, null);
                return null;
            }
        }

        return params[0];
    }

    @Override
    protected void onPostExecute(String result) {
        // runs on the UI thread
        if (result!=null) {
            listener.onTaskComplete(AsyncTaskCompleteListener.REMOVE_FLAGGED_BUNDLE, result);
        }
    }
}
