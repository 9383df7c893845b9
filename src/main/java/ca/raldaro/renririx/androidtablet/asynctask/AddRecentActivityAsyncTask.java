/*
 * Records one recent-activity entry by sending five caller-supplied strings to the API singleton
 * on a background thread. No onPostExecute is overridden, so no listener learns the outcome. An
 * APIException is only printed, and the task still returns the bundle id.
 */
package ca.raldaro.renririx.androidtablet.asynctask;

import android.os.AsyncTask;

import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.PlayMPEAPI;

import java.util.Hashtable;

public class AddRecentActivityAsyncTask extends AsyncTask<String, Void, String> {
    
    @Override
    protected String doInBackground(String... params) {
        // params 0 = bundle id
        // params 1 = bundle artist
        // params 2 = bundle title
        // params 3 = source
        // params 4 = action name
        
        try {
            Hashtable<String, String> data = new Hashtable<String, String>();
            // Needs at least five arguments in the order listed above. Fewer throw
            // ArrayIndexOutOfBoundsException, and a null one makes Hashtable.put throw
            // NullPointerException.
            data.put("bundle_id", params[0]);
            data.put("bundle_artist", params[1]);
            data.put("bundle_title", params[2]);
            data.put("source", params[3]);
            data.put("action", params[4]);
            PlayMPEAPI.getInstance().addRecentActivity(data);
        } catch (APIException e) {
            e.printStackTrace();
        }
        return params[0];
    }

}
