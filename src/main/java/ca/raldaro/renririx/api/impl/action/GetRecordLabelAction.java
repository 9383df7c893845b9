package ca.raldaro.renririx.api.impl.action;

import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.PMPERecordLabel;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.JSONWebAction;
import ca.raldaro.renririx.api.impl.WebPostAction;

import java.util.Vector;

/**
 * This class implements the GetRecordLabelAction to provide a WebAction capable
 * of retrieving a list of record labels.
 */

public class GetRecordLabelAction extends BaseWebAction implements
    WebPostAction, JSONWebAction {

  /**
   * Holds global variables.
   */

  public static String TAG = GetRecordLabelAction.class.getName();

  /**
   * Holds object variables.
   */

  private String source = null;

  //
  // New WebAction methods
  //

  /**
   * Provides the path where the HTTP query must point to (for example,
   * /status.php).
   * 
   * @return The path where the HTTP query must point to.
   */

  public String getURLPath() {
    return "/mobile/mpe_releases_doShowHome.php";
  }

  /**
   * Provides the content that can be used to pass information to the server. In
   * general, in order to provide some information to the server, the HTTP
   * request should be have the POST method set.
   */

  public String getRequestPayload() {

    // Get the important vars

    String sessId = context.getSessionId();
    // Execute() has already checked both credentials for null, because authenticationRequired()
    // returns true.
    String sessPass = context.getSessionPassword();
    String os = context.getOS();

    // Build up the query string

    StringBuffer sb = new StringBuffer();
    // Values are appended without URL encoding, so any '&' or '=' inside them would break the form
    // fields.
    sb.append("sess_id=").append(sessId).append("&");
    sb.append("sess_pass=").append(sessPass).append("&");
    sb.append("source=").append(source).append("&");
    sb.append("app=").append(os);

    return sb.toString();
  }

  /**
   * Provides the MIME type of the content being sent inside the POST request
   * (for example, in XML the MIME type is <code>text/xml</code>).
   * 
   * @return The MIME type for the content being sent inside the HTTP POST.
   */

  public String getContentType() {
    return "application/x-www-form-urlencoded";
  }

  //
  // New concrete methods
  //

  /**
   * Provides an implementation of whether authentication information needs to
   * the provided or not. This method overrides the default behavior.
   * 
   * @return true if a session id and session password are expected to be set.
   */

  public boolean authenticationRequired() {
    return true;
  }

  //
  // Methods
  //

  /**
   * Constructs a new WebAction.
   * 
   * @param context
   *          The context of this execution.
   */

  public GetRecordLabelAction(ExecutionContext context, String source) {
    super(context);

    this.source = source;
  }

  /**
   * Handles the JSONObject provided to extract the information needed. This
   * method should only take care of creating the type of result that is
   * expected though execute() call.
   */

  public Object handleJSONObject(JSONAdapterObject jsonAdapterObject)
      throws APIException {
    Object result = null;

    try {
      PMPELogger.getInstance().info(TAG,
          "JSONAdapterObject: " + jsonAdapterObject);

      int errorCode = jsonAdapterObject.getInt("errorCode");

      if (errorCode != 0) {
        String message = jsonAdapterObject.getString("errorMessage");
        throw new APIException(errorCode, message);
      }

      Vector allLabels = new Vector();

      JSONAdapterObject data = jsonAdapterObject.getJSONObject("data");
      // labels_list is an object keyed by name, not an array, so the labels are found by walking
      // its keys.
      JSONAdapterObject labelObject = data.getJSONObject("labels_list");

      // The order of the result follows the order the adapter returns the keys in.
      String[] labelNames = labelObject.keys();

      for (int i = 0; i < labelNames.length; i++) {
        JSONAdapterObject aJSONLabelObj = labelObject
            .getJSONObject(labelNames[i]);

        PMPERecordLabel aLabel = new PMPERecordLabel();

        aLabel.setLabelId(aJSONLabelObj.getString("label_id"));
        aLabel.setDescription(aJSONLabelObj.getString("label_name_desc"));
        aLabel.setName(aJSONLabelObj.getString("label_name"));
        aLabel.setLogoUrl(aJSONLabelObj.getString("logo_url"));

        allLabels.addElement(aLabel);
      }

      result = allLabels;
    } catch (APIException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new APIException(ex.toString());
    }

    return result;
  }

}
