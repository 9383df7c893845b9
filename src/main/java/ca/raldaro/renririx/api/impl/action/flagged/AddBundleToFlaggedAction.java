/*
 * Asks the server to add a whole bundle to the user's flagged list. The action is built from the
 * execution context and a table of bundle fields. It supplies a fixed path, a form-encoded body
 * and a matching content type for a POST, and handleJSONObject turns the JSON reply into a
 * Boolean. The body reads the session and OS from the context, and the keys bundle_id, action,
 * bundle_artist and bundle_title from the table, at the moment it is built.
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

public class AddBundleToFlaggedAction extends BaseWebAction implements WebPostAction, JSONWebAction
{
	/**
	 * Log tag is the fully qualified class name, so each action's log lines can be told apart.
	 */
	private static final String TAG = AddBundleToFlaggedAction.class.getName();
	private String bundleId;
	private Hashtable bundleInfo;

	public AddBundleToFlaggedAction(ExecutionContext context, Hashtable bundleInfo)
	{
		super(context);
		this.bundleInfo = bundleInfo;
	}

	public String getURLPath()
	{
		return "/mobile/mpe_flagged_bundle_add.php";
	}

	/**
	 * Returns TRUE only when errorCode is 0 and data.bundle.bundle_title in the reply is
	 * non-empty; a zero code with an empty title gives FALSE.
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
			// Rethrowing here keeps the server's code and message; without this clause the generic
			// handler below would catch it and keep only its toString text.
			throw e;
		}
		catch(Exception e)
		{
			// Any other exception raised while reading the reply becomes an APIException carrying
			// that exception's toString text, so callers handle a single exception type.
			throw new APIException(e.toString());
		}	
		
		return val;
	}

	public String getRequestPayload()
	{
		// With session id s1, password p1 and OS os1, the body starts
		// sess_id=s1&sess_pass=p1&source=Flagged& and ends app=os1 with no trailing ampersand; the
		// session values are not URL-encoded.
		String sessionID = context.getSessionId();
		String sessionPassword = context.getSessionPassword();
		String os = context.getOS();
		
		StringBuffer data = new StringBuffer();
		data.append("sess_id=").append(sessionID).append("&");
		data.append("sess_pass=").append(sessionPassword).append("&");
		data.append("source=").append("Flagged").append("&");
		// The artist and title are URL-encoded; the other values are appended as given, and a
		// missing key appends the text "null".
		data.append("bundle_id=").append(bundleInfo.get("bundle_id")).append("&");
		data.append("action=").append(bundleInfo.get("action")).append("&");
		data.append("bundle_artist=").append(urlEncode((String) bundleInfo.get("bundle_artist"))).append("&");
		data.append("bundle_title=").append(urlEncode((String) bundleInfo.get("bundle_title"))).append("&");
		data.append("app=").append(os);
	
		return data.toString();
	}
	
	public String getContentType()
	{
		// Matches the key=value&key=value body that getRequestPayload builds.
		return "application/x-www-form-urlencoded";
	}
}
