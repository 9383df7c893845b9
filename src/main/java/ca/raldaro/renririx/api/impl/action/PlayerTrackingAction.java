/*
 * Posts a form-encoded tracking event whose bundle and track values come from a Hashtable supplied
 * by the caller. A nonzero errorCode in the JSON reply becomes an APIException. Otherwise the
 * result is true only when data.bundle.bundle_title is non-empty, and any other failure is wrapped
 * in an APIException.
 */
package ca.raldaro.renririx.api.impl.action;

import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.JSONWebAction;
import ca.raldaro.renririx.api.impl.WebPostAction;

import java.util.Hashtable;

public class PlayerTrackingAction extends BaseWebAction implements WebPostAction, JSONWebAction {
	
	private static final String TAG = PlayerTrackingAction.class.getName();

	private String bundleId;
	/**
	 * The caller's table is kept by reference and is only read when getRequestPayload runs. The
	 * keys it needs are bundle_id, track_id, action, bundle_artist and bundle_title.
	 */
	private Hashtable bundleInfo;

	public PlayerTrackingAction(ExecutionContext context, Hashtable someBundleInfo) {
		super(context);
		this.bundleInfo = someBundleInfo;
	}

	public String getURLPath() {
		return "/cgi-local/v2/player/player_tracking.cgi";
	}
	
	public Object handleJSONObject(JSONAdapterObject adapterObject) throws APIException {

		Boolean result = null;

		try {
			PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + adapterObject);

			int errorCode = adapterObject.getInt("errorCode");
			if (errorCode != 0) {
				String errorMessage = adapterObject.getString("errorMessage");
				throw new APIException(errorCode, errorMessage);
			}

			// An empty title such as "" gives false, while "Foo" gives true.
			result = new Boolean(adapterObject.getJSONObject("data").getJSONObject("bundle").getString("bundle_title").length() > 0);

		} catch (APIException apiException) {
			// Rethrown as is so the server's code and message survive instead of being rewrapped
			// below.
			throw apiException;
		} catch (Exception exception) {
			throw new APIException(exception.toString());
		}

		return result;
	}

	/**
	 * A key missing from bundleInfo makes Hashtable.get return null, which is appended as "null".
	 * The action key is sent under the field name "type". Only the artist and title are URL-encoded.
	 */
	public String getRequestPayload() {

		String sessionId = context.getSessionId();
		String sessionPassword = context.getSessionPassword();
		String os = context.getOS();

		StringBuffer buffer = new StringBuffer();
		buffer.append("sess_id=").append(sessionId).append("&");
		buffer.append("sess_pass=").append(sessionPassword).append("&");
		buffer.append("bundle_id=").append(this.bundleInfo.get("bundle_id")).append("&");
		buffer.append("track_id=").append(this.bundleInfo.get("track_id")).append("&");
		buffer.append("type=").append(this.bundleInfo.get("action")).append("&");
		// The cast means a non-String value under bundle_artist or bundle_title throws
		// ClassCastException while the payload is built.
		buffer.append("bundle_artist=").append(urlEncode((String) this.bundleInfo.get("bundle_artist"))).append("&");
		buffer.append("bundle_title=").append(urlEncode((String) this.bundleInfo.get("bundle_title"))).append("&");
		buffer.append("app=").append(os);

		return buffer.toString();
	}

	public String getContentType() {
		return "application/x-www-form-urlencoded";
	}
}
