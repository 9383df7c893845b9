/*
 * Posts feedback comments about a bundle to /mobile/mpe_feedback_post.php as a form-encoded body
 * and reads the JSON reply. The constructor stores encBundle, encUser and the feedback text.
 * getRequestPayload combines them with the session id, password and OS, which it takes from the
 * ExecutionContext when the body is built. handleJSONObject returns Boolean true when errorCode is
 * 0 and otherwise throws APIException with the server's code and message.
 */
package ca.raldaro.renririx.api.impl.action.flagged;

import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.JSONWebAction;
import ca.raldaro.renririx.api.impl.WebPostAction;
import ca.raldaro.renririx.api.impl.action.BaseWebAction;

public class SendFeedbackAction extends BaseWebAction implements WebPostAction,
        JSONWebAction {
    private static final String TAG = SendFeedbackAction.class.getName();
    private String encBundle;
    private String encUser;
    private String feedback;

    public SendFeedbackAction(ExecutionContext context, String encBundle, String encUser, String feedback) {
        super(context);

        this.encBundle = encBundle;
        this.encUser = encUser;
        this.feedback = feedback;
    }

    public String getURLPath() {
        return "/mobile/mpe_feedback_post.php";
    }

    /**
     * Same reply contract as the other actions: errorCode 0 means success, any other value throws
     * with errorMessage, and non-API exceptions are rewrapped from their toString text without a
     * code.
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
        // sub and type are fixed to data and bundle. encUser goes under y and encBundle under x,
        // both appended as given; only the comments pass through urlEncode.
        buffer.append("sub=data&");
        buffer.append("type=bundle&");
        buffer.append("y=").append(encUser).append("&");
        buffer.append("x=").append(encBundle).append("&");
        buffer.append("comments=").append(urlEncode(feedback)).append("&");
        buffer.append("app=").append(os);
        
        return buffer.toString();
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }
}
