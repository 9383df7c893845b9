/*
 * Asks the server to add a single track to the user's flagged list. It uses the same request and
 * reply pattern as the bundle add, posting a form body built from the context and a table of
 * fields. The table must supply track_id as well as bundle_id, action, bundle_artist and
 * bundle_title. handleJSONObject reports success as a Boolean or throws APIException, and
 * getRequestPayload, getURLPath and getContentType together describe the POST.
 */
package ca.raldaro.renririx.api.impl.action.flagged;

import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.JSONWebAction;
import ca.raldaro.renririx.api.impl.WebPostAction;
import ca.raldaro.renririx.api.impl.action.BaseWebAction;

import java.util.Hashtable;

public class AddTrackToFlaggedAction extends BaseWebAction implements WebPostAction, JSONWebAction
{
	private static final String TAG = AddTrackToFlaggedAction.class.getName();
	private String bundleId;
	private String trackId;
	private Hashtable bundleInfo;

	public AddTrackToFlaggedAction(ExecutionContext context, Hashtable bundleInfo)
	{
		super(context);
		this.bundleInfo = bundleInfo;
	}

	public String getURLPath()
	{
		return "/mobile/mpe_flagged_track_add.php";
	}

	/**
	 * Success is judged from the bundle in the reply, not from a track: the result is TRUE only
	 * when errorCode is 0 and data.bundle.bundle_title is non-empty.
	 */
	public Object handleJSONObject(JSONAdapterObject data) throws APIException
	{
			
		Boolean val = new Boolean(false);
		
		try 
		{
			PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + data);
			
			int errorCode = data.getInt("errorCode");
			
			// if there is an error
			if (errorCode != 0) 
			{
				String errorMessage = data.getString("errorMessage");
				throw new APIException(errorCode, errorMessage);
			}
	
			JSONAdapterObject bundle = data.getJSONObject("data").getJSONObject("bundle");
			String bundleTitle = bundle.getString("bundle_title");
			
			if (bundleTitle.length() > 0)
				val = new Boolean(true);
		}
		catch(APIException e)
		{
			// The server's own error code and message pass through untouched rather than being
			// rewrapped by the generic handler below.
			throw e;
		}
		catch(Exception e)
		{
			// Other failures while reading fields are turned into an APIException whose message is
			// the original exception's toString text.
			throw new APIException(e.toString());
		}	
		
		return val;
	}

	public String getRequestPayload()
	{
		// Fields go out in a fixed order: session id, password, source=Flagged, track_id,
		// bundle_id, action, encoded artist, encoded title, then app with no trailing ampersand.
		String sessionID = context.getSessionId();
		String sessionPassword = context.getSessionPassword();
		String os = context.getOS();
		
		StringBuffer data = new StringBuffer();
		data.append("sess_id=").append(sessionID).append("&");
		data.append("sess_pass=").append(sessionPassword).append("&");
		data.append("source=").append("Flagged").append("&");
		// The artist and title are URL-encoded; the other values from bundleInfo are appended as
		// given, and a key absent from the table is sent as the text "null".
		data.append("track_id=").append(bundleInfo.get("track_id")).append("&");
		data.append("bundle_id=").append(bundleInfo.get("bundle_id")).append("&");
		data.append("action=").append(bundleInfo.get("action")).append("&");
		data.append("bundle_artist=").append(urlEncode((String) bundleInfo.get("bundle_artist"))).append("&");
		data.append("bundle_title=").append(urlEncode((String) bundleInfo.get("bundle_title"))).append("&");
		data.append("app=").append(os);
	
		return data.toString();
	}
	
	public String getContentType()
	{
		// Declares the form encoding used by the body built above.
		return "application/x-www-form-urlencoded";
	}
}
