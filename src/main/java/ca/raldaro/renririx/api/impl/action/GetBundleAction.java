package ca.raldaro.renririx.api.impl.action;

import ca.raldaro.renririx.PMPEBundle;
import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.Utils;
import ca.raldaro.renririx.adapter.JSONAdapterArray;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.JSONWebAction;
import ca.raldaro.renririx.api.impl.WebPostAction;

import java.util.Vector;

/**
 * This class implements the GetBundleAction to provide a WebAction capable of
 * retrieving a list of bundles.
 */

public class GetBundleAction extends BaseWebAction implements WebPostAction, JSONWebAction {

    /**
     * Holds global variables.
     */

    public static String TAG = GetBundleAction.class.getName();

    /**
     * Holds object variables.
     */

    private String source         = null;
    private String labelId        = null;
    private String searchCriteria = null;
    /**
     * -1 means no page was given, and it is sent to the server as is.
     */
    private int    page           = -1;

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
        return "/mobile/mpe_releases_bundle.php";
    }

    /**
     * Provides the content that can be used to pass information to the server.
     * In general, in order to provide some information to the server, the HTTP
     * request should be have the POST method set.
     */

    public String getRequestPayload() {

        // Get the important vars

        String sessId = context.getSessionId();
        // Both credentials must be non-null here, because execute() checks them when
        // authenticationRequired() returns true.
        String sessPass = context.getSessionPassword();
        String os = context.getOS();

        // Build up the query string

        StringBuffer sb = new StringBuffer();
        // Values other than the search text are appended without URL encoding, so any '&' or '='
        // inside them would split or corrupt the form fields.
        sb.append("sess_id=").append(sessId).append("&");
        sb.append("sess_pass=").append(sessPass).append("&");
        sb.append("source=").append(source).append("&");
        sb.append("page=").append(page).append("&");
        sb.append("app=").append(os).append("&");
        // 3650 days is about ten years, so in practice nearly every release counts as new.
        sb.append("new_days=").append("3650").append("&");
        sb.append("sort=").append("date").append("&");
        sb.append("sortBy=").append("date").append("&");
        sb.append("sortOrder=").append("desc").append("&");
        sb.append("sortSQ=").append("desc");

        // Look for the additions

        if (labelId != null) sb.append("&toplabel_id=").append(labelId);
        if (searchCriteria != null) sb.append("&searchall=").append(urlEncode(searchCriteria));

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
     *            The context of this execution.
     */

    public GetBundleAction(ExecutionContext context, String source, int page) {
        this(context, source, null, null, page);
    }

    /**
     * Constructs a new WebAction.
     * 
     * @param context
     *            The context of this execution.
     */

    public GetBundleAction(ExecutionContext context, String source, String labelId, int page) {
        this(context, source, labelId, null, page);
    }

    /**
     * Constructs a new WebAction.
     * 
     * @param context
     *            The context of this execution.
     */

    public GetBundleAction(ExecutionContext context, String source, String labelId, String searchCriteria, int page) {
        super(context);

        this.source = source;
        this.labelId = labelId;
        this.searchCriteria = searchCriteria;
        this.page = page;
    }

    /**
     * Handles the JSONObject provided to extract the information needed. This
     * method should only take care of creating the type of result that is
     * expected though execute() call.
     */

    public Object handleJSONObject(JSONAdapterObject jsonAdapterObject) throws APIException {
        Object result = null;

        try {
            PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + jsonAdapterObject);

            // A nonzero errorCode is turned into an APIException carrying the server's code and
            // message, so no partial list is returned.
            int errorCode = jsonAdapterObject.getInt("errorCode");

            if (errorCode != 0) {
                String message = jsonAdapterObject.getString("errorMessage");
                throw new APIException(errorCode, message);
            }

            Vector allBundles = new Vector();

            JSONAdapterObject data = jsonAdapterObject.getJSONObject("data");
            JSONAdapterArray bundleArray = data.getJSONArray("releases_list");

            for (int i = 0; i < bundleArray.length(); i++) {
                JSONAdapterObject aJSONBundle = bundleArray.getJSONObject(i);

                PMPEBundle aBundle = new PMPEBundle();

                aBundle.setBundleId(aJSONBundle.getString("bundle_id"));
                aBundle.setArtist(aJSONBundle.getString("bundle_artist"));
                aBundle.setTitle(aJSONBundle.getString("bundle_title"));
                aBundle.setExportLink(aJSONBundle.getString("export_link"));
                // The image URL is made absolute through Utils before it is stored.
                aBundle.setImageURL(Utils.buildURLWithPath(aJSONBundle.getString("bundle_image_url2")));
                // The count is boxed because the setter takes an Integer.
                aBundle.setTrackCount(new Integer(aJSONBundle.getInt("track_count")));
                aBundle.setLabel(aJSONBundle.getString("labels"));
                aBundle.setTotalTime(aJSONBundle.getString("total_time"));
                aBundle.setAvailableDate(aJSONBundle.getString("available_date"));
                aBundle.setDownloadDRM(aJSONBundle.getString("download_drm"));
                aBundle.setExportDRM(aJSONBundle.getString("export_drm"));
                aBundle.setPreviewDRM(aJSONBundle.getString("preview_drm"));

                // Throws a NullPointerException if bundle_id comes back as null, which the catch
                // below wraps into an APIException.
                if (aBundle.getBundleId().equalsIgnoreCase("0")) {
                    System.out.println("====================" + " " + aBundle.getTitle());
                }

                allBundles.addElement(aBundle);
            }

            result = allBundles;
        }
        catch (APIException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new APIException(ex.toString());
        }

        return result;
    }

}
