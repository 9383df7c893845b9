/*
 * Posts a form-encoded recent-activity entry built from a caller-supplied Hashtable. The JSON
 * reply is only checked for a nonzero errorCode, which becomes an APIException. Success returns
 * Boolean true, and any other failure is wrapped with its toString text.
 */
package ca.raldaro.renririx.api.impl.action;

import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.JSONWebAction;
import ca.raldaro.renririx.api.impl.WebPostAction;

import java.util.Hashtable;

public class RecentActivityAction extends BaseWebAction implements WebPostAction, JSONWebAction {

	private static final String TAG = RecentActivityAction.class.getName();

	private String bundleId;
	/**
	 * Held by reference and read at payload time, using the keys bundle_id, bundle_artist,
	 * bundle_title, action and source. Unlike the tracking request, no track_id is sent.
	 */
	private Hashtable bundleInfo;

	public RecentActivityAction(ExecutionContext context, Hashtable someBundleInfo) {
		super(context);
		this.bundleInfo = someBundleInfo;
	}

	public String getURLPath() {
		return "/mobile/mpe_recent_activity_add.php";
	}

	public Object handleJSONObject(JSONAdapterObject adapterObject) throws APIException {
		try {
			PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + adapterObject);

			int errorCode = adapterObject.getInt("errorCode");
			if (errorCode != 0) {
				String errorMessage = adapterObject.getString("errorMessage");
				throw new APIException(errorCode, errorMessage);
			}

			// Nothing under data is read, so any reply with errorCode 0 counts as success.
			return new Boolean(true);
		} catch (APIException apiException) {
			throw apiException;
		} catch (Exception exception) {
			throw new APIException(exception.toString());
		}
	}

	/**
	 * Bundle values are sent under the shorter field names artist and title, not bundle_artist and
	 * bundle_title. Missing keys are sent as "null", and only the artist and title are URL-encoded.
	 */
	public String getRequestPayload() {
		String sessionId = context.getSessionId();
		String sessionPassword = context.getSessionPassword();
		String os = context.getOS();

		StringBuffer buffer = new StringBuffer();
		buffer.append("sess_id=").append(sessionId).append("&");
		buffer.append("sess_pass=").append(sessionPassword).append("&");
		buffer.append("bundle_id=").append(this.bundleInfo.get("bundle_id")).append("&");
		// The cast means a non-String artist or title value throws ClassCastException here.
		buffer.append("artist=").append(urlEncode((String) this.bundleInfo.get("bundle_artist"))).append("&");
		buffer.append("title=").append(urlEncode((String) this.bundleInfo.get("bundle_title"))).append("&");
		buffer.append("action=").append(this.bundleInfo.get("action")).append("&");
		// The source comes from the caller's table, whereas app comes from the context's OS.
		buffer.append("source=").append(this.bundleInfo.get("source")).append("&");
		// As the last field, app has no trailing "&".
		buffer.append("app=").append(os);

		return buffer.toString();
	}

	public String getContentType() {
		return "application/x-www-form-urlencoded";
	}
}
