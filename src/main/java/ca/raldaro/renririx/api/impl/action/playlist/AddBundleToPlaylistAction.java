/*
 * Adds a bundle to the user's playlist by POSTing form fields to
 * /mobile/mpe_playlist_bundle_add.php and interpreting the JSON reply. Everything except the
 * session data comes from the caller's Hashtable. The action keeps a reference to that table and
 * reads it by key only when getRequestPayload runs, so changes made to it after construction show
 * up in the body. handleJSONObject returns Boolean true on errorCode 0 and throws APIException
 * otherwise.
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

public class AddBundleToPlaylistAction extends BaseWebAction implements WebPostAction,
        JSONWebAction {
    private static final String TAG = AddBundleToPlaylistAction.class.getName();

    /**
     * Keys read are source, bundle_id, action, bundle_artist and bundle_title. The last two must
     * hold Strings, or the casts in getRequestPayload throw ClassCastException.
     */
    private Hashtable bundleInfo;
    private String bundleId;
    private String source;
    
	public AddBundleToPlaylistAction(ExecutionContext context, Hashtable bundleInfo) {
        super(context);
        
        this.bundleInfo = bundleInfo;
    }
    
    public String getURLPath() {
    	return "/mobile/mpe_playlist_bundle_add.php";
    }

    /**
     * errorCode 0 gives Boolean true. Any other value throws with the server's errorMessage, and
     * other failures are rewrapped from their toString text.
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

        // Only the artist and title are URL-encoded, and no value is null-checked. A missing key
        // appends "null".
        buffer.append("sess_id=").append(sessionId).append("&");
        buffer.append("sess_pass=").append(sessionPass).append("&");
        buffer.append("source=").append(bundleInfo.get("source")).append("&");
        buffer.append("bundle_id=").append(bundleInfo.get("bundle_id")).append("&");
        buffer.append("action=").append(bundleInfo.get("action")).append("&");
        buffer.append("bundle_artist=").append(urlEncode((String) bundleInfo.get("bundle_artist"))).append("&");
        buffer.append("bundle_title=").append(urlEncode((String) bundleInfo.get("bundle_title"))).append("&");
        // app ends the body without a trailing ampersand.
        buffer.append("app=").append(os);    
        
        return buffer.toString();
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }
    
}
