/*
 * Fetches one page of "Releases" bundles from the API singleton on a background thread and hands
 * it to a listener as an ArrayList. params[0] is passed straight to getBundle, and params[1] must
 * parse as an int. The pagination flag fixed at construction only decides which completion code
 * the listener receives. A failure always reports ERROR_INITIAL_BUNDLE_LIST, whether or not the
 * load is a later page.
 */
package ca.raldaro.renririx.androidtablet.asynctask;

import android.os.AsyncTask;

import ca.raldaro.renririx.PMPEBundle;
import ca.raldaro.renririx.api.PlayMPEAPI;

import java.util.ArrayList;
import java.util.Vector;

public class DownloadBundleListAsyncTask extends AsyncTask<String, Void, ArrayList<?>> {

    // The asynctask callback
    private AsyncTaskCompleteListener<Object> listener;
    // whether this load fetches an additional page
    private boolean pagination;

    public DownloadBundleListAsyncTask(AsyncTaskCompleteListener<Object> listener, boolean pagination) {
        this.listener = listener;
        this.pagination = pagination;
    }

    @Override
    protected ArrayList<?> doInBackground(String... params) {

        final ArrayList<PMPEBundle> bundleList;
        Vector<PMPEBundle> bundles = new Vector<PMPEBundle>();

        // Any Exception is caught here, including a NumberFormatException from parseInt. For
        // example, params[1] of "abc" is reported through onTaskError as a list error and returns
        // null.
        try {
            // returns a Vector of type PMPEBundle
            bundles = PlayMPEAPI.getInstance().getBundle("Releases", params[0], Integer.parseInt(params[1]));
        } catch (Exception e) {
            listener.onTaskError(AsyncTaskCompleteListener.ERROR_INITIAL_BUNDLE_LIST, e, null);
            return null;
        }

        // The Vector's elements are copied in order into a new ArrayList. An empty result still
        // yields an empty, non-null list, so the listener gets a completion call.
        bundleList = new ArrayList<PMPEBundle>();

        for (int i=0; i<bundles.size(); i++) {
            bundleList.add(bundles.get(i));
        }

        return bundleList;
    }

    @Override
    protected void onPostExecute(ArrayList<?> result) {
        // runs on the UI thread
        if (result!=null) {
            // With pagination false the result goes out as GET_INITIAL_BUNDLE_LIST_TASK, and with
            // true as GET_BUNDLE_LIST_TASK_PAGINATION. The list type is the same either way.
            if (!pagination) {
                listener.onTaskComplete(AsyncTaskCompleteListener.GET_INITIAL_BUNDLE_LIST_TASK, result);
            } else {
                listener.onTaskComplete(AsyncTaskCompleteListener.GET_BUNDLE_LIST_TASK_PAGINATION, result);
            }
        }
    }


}
