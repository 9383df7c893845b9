/*
 * Saves the notes text for one flagged item by POSTing a form-encoded body to
 * /mobile/mpe_flagged_notes_save.php and turning the JSON reply into a result. The constructor
 * keeps the flagged id and notes. getRequestPayload joins them with the session id, password and
 * OS, which it reads from the shared ExecutionContext each time it runs, so that context must
 * already hold the session when the body is built. handleJSONObject reports success as Boolean
 * true when errorCode is 0 and throws APIException otherwise.
 */
package ca.raldaro.renririx.api.impl.action.flagged;

import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.JSONWebAction;
import ca.raldaro.renririx.api.impl.WebPostAction;
import ca.raldaro.renririx.api.impl.action.BaseWebAction;

public class SaveFlaggedNotesAction extends BaseWebAction implements WebPostAction,
        JSONWebAction {
    private static final String TAG = SaveFlaggedNotesAction.class.getName();
    private String flaggedId;
    private String flaggedNotes;

    public SaveFlaggedNotesAction(ExecutionContext context, String flaggedId, String flaggedNotes) {
        super(context);

        this.flaggedId = flaggedId;
        this.flaggedNotes = flaggedNotes;
    }

    public String getURLPath() {
        return "/mobile/mpe_flagged_notes_save.php";
    }

    /**
     * Any nonzero errorCode, positive or negative, counts as a failure, and its errorMessage
     * travels in the APIException with the code. The APIException clause rethrows that exception
     * unchanged so the server's code survives. Any other exception raised while reading the reply
     * is rewrapped with only its toString text.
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
                // Success carries no data. Every failure path throws, so callers only ever get
                // Boolean true, never false or null.
                ret = new Boolean(true);
            }
        } catch ( APIException ex ) {
            throw ex;
        } catch ( Exception ex ) {
            throw new APIException(ex.toString());
        }

        return ret;
    }

    /**
     * The notes are URL-encoded; the other values are appended as given, and a null value is sent
     * as the text "null".
     */
    public String getRequestPayload() {
        String sessionId = context.getSessionId();
        String sessionPass = context.getSessionPassword();
        String os = context.getOS();
        
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("sess_id=").append(sessionId).append("&");
        buffer.append("sess_pass=").append(sessionPass).append("&");
        // The source field is fixed to Flagged for this call.
        buffer.append("source=").append("Flagged").append("&");
        buffer.append("flagged_id=").append(flaggedId).append("&");
        buffer.append("flagged_notes=").append(urlEncode(flaggedNotes)).append("&");
        // app is the last pair, so the body ends without a trailing ampersand.
        buffer.append("app=").append(os);    
        
        return buffer.toString();
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }

}
