/*
 * Removes one track from the playlist by POSTing its track and bundle ids to
 * /mobile/mpe_playlist_track_remove.php and reading the JSON reply. The constructor stores the two
 * ids. getRequestPayload adds them to the session id, password and OS taken from the
 * ExecutionContext, plus a fixed Playlist source. handleJSONObject returns Boolean true when
 * errorCode is 0 and throws APIException otherwise.
 */
package ca.raldaro.renririx.api.impl.action.playlist;

import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.JSONWebAction;
import ca.raldaro.renririx.api.impl.WebPostAction;
import ca.raldaro.renririx.api.impl.action.BaseWebAction;

public class RemoveTrackFromPlaylistAction extends BaseWebAction implements WebPostAction,
        JSONWebAction {
    private static final String TAG = RemoveTrackFromPlaylistAction.class.getName();

    private String trackId;
    private String bundleId;
    
    /**
     * The constructor takes bundleId before trackId, while the payload writes track_id first.
     * Swapping the arguments at a call site would send each id under the other's name.
     */
    public RemoveTrackFromPlaylistAction(ExecutionContext context, String bundleId, String trackId) {
        super(context);

        this.bundleId = bundleId;
        this.trackId = trackId;
    }

    public String getURLPath() {
        return "/mobile/mpe_playlist_track_remove.php";
    }

    /**
     * errorCode 0 gives Boolean true. Any other code throws with the server's errorMessage, and
     * any other exception is rewrapped from its toString text.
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
        buffer.append("source=").append("Playlist").append("&");
        // The ids are appended without urlEncode, and a null id goes out as the text null.
        buffer.append("track_id=").append(trackId).append("&");
        buffer.append("bundle_id=").append(bundleId).append("&");
        buffer.append("app=").append(os);    
        
        return buffer.toString();
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }
}
