/*
 * Clears the user's whole playlist by POSTing the session fields to
 * /mobile/mpe_playlist_all_remove.php and reading the JSON reply. The action holds no state of its
 * own. getRequestPayload builds the body only from the ExecutionContext's session id, password and
 * OS plus a fixed Playlist source. handleJSONObject returns Boolean true when errorCode is 0 and
 * throws APIException otherwise.
 */
package ca.raldaro.renririx.api.impl.action.playlist;

import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.JSONWebAction;
import ca.raldaro.renririx.api.impl.WebPostAction;
import ca.raldaro.renririx.api.impl.action.BaseWebAction;

public class RemoveAllFromPlaylistAction extends BaseWebAction implements WebPostAction, JSONWebAction {
    private static final String TAG = RemoveAllFromPlaylistAction.class.getName();

    public RemoveAllFromPlaylistAction(ExecutionContext context) {
        super(context);
    }

    /**
     * The request body is identical to the playlist fetch request, so this path alone is what sets
     * removal apart from a fetch.
     */
    public String getURLPath() {
        return "/mobile/mpe_playlist_all_remove.php";
    }

    /**
     * A nonzero errorCode throws with errorMessage. Other exceptions are rewrapped from their
     * toString text, and the APIException branch passes through unchanged.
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
            }
            // NO ERROR
            else {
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
        buffer.append("app=").append(os);    
        
        return buffer.toString();
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }

}
