/*
 * Asks the server to remove one track of a bundle from the flagged list. Both ids are fixed at
 * construction and posted with the session and OS as a form-encoded body. handleJSONObject looks
 * only at errorCode, returning TRUE when it is 0 and throwing APIException with the server's
 * message otherwise.
 */
package ca.raldaro.renririx.api.impl.action.flagged;

import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.JSONWebAction;
import ca.raldaro.renririx.api.impl.WebPostAction;
import ca.raldaro.renririx.api.impl.action.BaseWebAction;

public class RemoveTrackFromFlaggedAction extends BaseWebAction implements WebPostAction, JSONWebAction
{	
	private static final String TAG = RemoveTrackFromFlaggedAction.class.getName();
	private String bundleId;
	private String trackId;

	/**
	 * Takes the bundle id first and the track id second, while the body sends them in the opposite
	 * order.
	 */
	public RemoveTrackFromFlaggedAction(ExecutionContext context, String bundleId, String trackId)
	{
		super(context);
		this.bundleId = bundleId;
		this.trackId = trackId;
	}

	public String getURLPath()
	{
		return "/mobile/mpe_flagged_track_remove.php";
	}

	/**
	 * The reply's data is not read. When the method returns, the result is always TRUE; every
	 * error path throws.
	 */
	public Object handleJSONObject(JSONAdapterObject data) throws APIException
	{
			
		Boolean val = new Boolean(false);
		
		try 
		{
			PMPELogger.getInstance().info(TAG, "JSONAdapterObject: "+data);
	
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
			// Rethrown unchanged, so the server's code survives rather than being rewrapped by the
			// generic handler.
			throw e;
		}
		catch(Exception e)
		{
			// Any other exception raised while reading the reply is wrapped with its toString text
			// as the message.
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
		// Body order is track_id then bundle_id. For track t2 in bundle b7 this yields
		// track_id=t2&bundle_id=b7&app=…, with both ids unencoded.
		data.append("track_id=").append(trackId).append("&");
		data.append("bundle_id=").append(bundleId).append("&");
		data.append("app=").append(os);
	
		return data.toString();
	}
	
	public String getContentType()
	{
		return "application/x-www-form-urlencoded";
	}
}
