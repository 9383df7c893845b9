/*
 * Adds one track to the playlist by POSTing form fields to /mobile/mpe_playlist_track_add.php and
 * reading the JSON reply. The caller's Hashtable supplies every field except the session id,
 * password and OS, which come from the ExecutionContext. The table is read only when
 * getRequestPayload runs. handleJSONObject returns Boolean true when errorCode is 0 and throws
 * APIException otherwise.
 */
package ca.raldaro.renririx.api.impl.action.playlist;

import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.JSONWebAction;
import ca.raldaro.renririx.api.impl.WebPostAction;
import ca.raldaro.renririx.api.impl.action.BaseWebAction;

import java.util.Hashtable;

public class AddTrackToPlaylistAction extends BaseWebAction implements WebPostAction,
        JSONWebAction {
    private static final String TAG = AddTrackToPlaylistAction.class.getName();
    
    /**
     * Keys read are source, track_id, bundle_id, action, bundle_artist and bundle_title. The
     * artist and title values are cast to String, so any other type there throws
     * ClassCastException.
     */
    private Hashtable bundleInfo;
    private String trackId;
    private String bundleId;
    private String source;

    public AddTrackToPlaylistAction(ExecutionContext context, Hashtable bundleInfo) {
        super(context);

        this.bundleInfo = bundleInfo;
    }

    public String getURLPath() {
        return "/mobile/mpe_playlist_track_add.php";
    }

    /**
     * errorCode 0 yields Boolean true. A nonzero code throws with errorMessage, and any other
     * exception becomes an APIException holding only its toString text.
     */
    public Object handleJSONObject(JSONAdapterObject jsonObject) throws APIException {
        Object ret = null;

        try {
            PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + jsonObject);

            // ERROR DATA

            int errorCode;

            errorCode = jsonObject.getInt("errorCode");

            // ERROR FOUND
            if ( errorCode != 0 ) {
                String errorMessage;
                errorMessage = jsonObject.getString("errorMessage");

                throw new APIException(errorCode, errorMessage);
            // NO ERROR
            } else {
                ret = new Boolean(true);
            }
        } catch ( APIException ex ) {
            throw ex;
        } catch ( Exception ex ) {
            throw new APIException(ex.toString());
        }

        return ret;
    }

    public String getRequestPayload() {
        String sessionId = context.getSessionId();
        String sessionPass = context.getSessionPassword();
        String os = context.getOS();
        
        StringBuffer buffer = new StringBuffer();

        buffer.append("sess_id=").append(sessionId).append("&");
        buffer.append("sess_pass=").append(sessionPass).append("&");
        buffer.append("source=").append(bundleInfo.get("source")).append("&");
        buffer.append("track_id=").append(bundleInfo.get("track_id")).append("&");
        // The table's bundle_id value is sent under the name release_id here, unlike the bundle
        // add action, which sends it as bundle_id.
        buffer.append("release_id=").append(bundleInfo.get("bundle_id")).append("&");
        buffer.append("action=").append(bundleInfo.get("action")).append("&");
        // The artist and title are URL-encoded. A missing key sends "null".
        buffer.append("bundle_artist=").append(urlEncode((String) bundleInfo.get("bundle_artist"))).append("&");
        buffer.append("bundle_title=").append(urlEncode((String) bundleInfo.get("bundle_title"))).append("&");
        buffer.append("app=").append(os);    
        
        return buffer.toString();
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }
    
}
