/*
 * Asks the server to clear the flagged list for the current session. No item id is sent: the body
 * carries only the session id, password, source and OS. handleJSONObject reads nothing but
 * errorCode, throwing APIException with the server's code and message when it is non-zero.
 */
package ca.raldaro.renririx.api.impl.action.flagged;

import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.JSONWebAction;
import ca.raldaro.renririx.api.impl.WebPostAction;
import ca.raldaro.renririx.api.impl.action.BaseWebAction;

public class RemoveAllFromFlaggedAction extends BaseWebAction implements WebPostAction, JSONWebAction
{	
	private static final String TAG = RemoveAllFromFlaggedAction.class.getName();
	public RemoveAllFromFlaggedAction(ExecutionContext context)
	{
		super(context);
	}
	
	public String getURLPath()
	{
		return "/mobile/mpe_flagged_all_remove.php";
	}
	
	/**
	 * Only errorCode is inspected. Whenever this method returns, the result is TRUE, since every
	 * failure leaves by an exception.
	 */
	public Object handleJSONObject(JSONAdapterObject data) throws APIException
	{
		Boolean val = new Boolean(false);
		
		try 
		{
			PMPELogger.getInstance().info(TAG,"JSONAdapterObject: "+data);
			
			int errorCode = data.getInt("errorCode");
		
			//if there is an error
			if (errorCode !=0) 
			{
				String errorMessage = data.getString("errorMessage");
				throw new APIException(errorCode, errorMessage);
			}
		
			val = new Boolean(true);
		}
		catch(APIException e)
		{
			// Passed on as is, so the server's code is not lost to the generic handler below.
			throw e;
		}
		catch(Exception e)
		{
			// Other failures while reading the reply become an APIException holding only the
			// original toString text.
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
		// Session values are appended without URL encoding; app is the last field and has no
		// trailing ampersand.
		data.append("sess_id=").append(sessionID).append("&");
		data.append("sess_pass=").append(sessionPassword).append("&");
		data.append("source=").append("Flagged").append("&");
		data.append("app=").append(os);
	
		return data.toString();
	}
	
	public String getContentType()
	{
		return "application/x-www-form-urlencoded";
	}
}
