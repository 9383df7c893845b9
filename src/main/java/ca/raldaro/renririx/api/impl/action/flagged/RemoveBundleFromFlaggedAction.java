/*
 * Asks the server to remove one bundle, named by the id given to the constructor, from the flagged
 * list. The id is posted with the session and OS as a form-encoded body. The reply is judged only
 * by its errorCode: success returns TRUE, and a non-zero code throws APIException with the
 * server's message.
 */
package ca.raldaro.renririx.api.impl.action.flagged;

import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.JSONWebAction;
import ca.raldaro.renririx.api.impl.WebPostAction;
import ca.raldaro.renririx.api.impl.action.BaseWebAction;

public class RemoveBundleFromFlaggedAction extends BaseWebAction implements WebPostAction, JSONWebAction
{
	private static final String TAG = RemoveBundleFromFlaggedAction.class.getName();
	/**
	 * Sent as bundle_id, unencoded, between source and app in the body.
	 */
	private String bundleId;

	public RemoveBundleFromFlaggedAction(ExecutionContext context, String bundleId)
	{
		super(context);
		this.bundleId = bundleId;
	}

	public String getURLPath()
	{
		return "/mobile/mpe_flagged_bundle_remove.php";
	}

	/**
	 * Only errorCode matters, and the reply's data is not read. Whenever this method returns, the
	 * result is TRUE; a non-zero code or any read failure throws instead.
	 */
	public Object handleJSONObject(JSONAdapterObject data) throws APIException
	{
		Boolean val = new Boolean(false);
		
		try 
		{
			PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + data);
	
			int errorCode = data.getInt("errorCode");
			
			//if there is an error
			if (errorCode != 0) 
			{
				String errorMessage = data.getString("errorMessage");
				throw new APIException(errorCode, errorMessage);
			}
			
			val = new Boolean(true);
		}
		catch(APIException e)
		{
			// Keeps the server's code and message; the generic clause below would otherwise rewrap
			// this exception.
			throw e;
		}
		catch(Exception e)
		{
			// Any other exception becomes an APIException carrying only its toString text.
			throw new APIException(e.toString());
		}	
		
		return val;
	}

	public String getRequestPayload()
	{
		String sessionID = context.getSessionId();
		String sessionPassword = context.getSessionPassword();
		String os = context.getOS();
		
		StringBuffer data = new StringBuffer();
		data.append("sess_id=").append(sessionID).append("&");
		data.append("sess_pass=").append(sessionPassword).append("&");
		data.append("source=").append("Flagged").append("&");
		// For bundle id b7 this adds bundle_id=b7&, giving …source=Flagged&bundle_id=b7&app=….
		data.append("bundle_id=").append(bundleId).append("&");
		data.append("app=").append(os);
		
		return data.toString();
	}
	
	public String getContentType()
	{
		return "application/x-www-form-urlencoded";
	}
}
