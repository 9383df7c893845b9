/*
 * Fetches the user's flagged releases and turns the JSON reply into PMPEBundle objects.
 * getRequestPayload sends only the session, the source and the OS, plus a fixed new_days value.
 * handleJSONObject first checks errorCode, then walks data.releases_list in order, copying each
 * entry's fields into a new bundle. The result is a Vector of bundles, or an APIException on any
 * server or parsing failure.
 */
package ca.raldaro.renririx.api.impl.action.flagged;

import ca.raldaro.renririx.PMPEBundle;
import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.Utils;
import ca.raldaro.renririx.adapter.JSONAdapterArray;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.JSONWebAction;
import ca.raldaro.renririx.api.impl.WebPostAction;
import ca.raldaro.renririx.api.impl.action.BaseWebAction;

import java.util.Vector;

public class GetFlaggedAction extends BaseWebAction implements WebPostAction, JSONWebAction
{
	private static final String TAG = GetFlaggedAction.class.getName();

	public GetFlaggedAction(ExecutionContext context)
	{
		super(context);
	}

	public String getURLPath()
	{
		return "/mobile/mpe_flagged_bundle.php";
	}

	/**
	 * Returns a Vector with one PMPEBundle per releases_list entry, in reply order; an empty list
	 * gives an empty Vector. A failure partway through the loop throws, so a partial list is never
	 * returned.
	 */
	public Object handleJSONObject(JSONAdapterObject data) throws APIException
	{
		Vector bundleVector = new Vector();
		
		try 
		{
			// Give printable output
			PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + data);
			
			int errorCode = data.getInt("errorCode");
			
			// if there is an error
			if (errorCode != 0) 
			{
				String errorMessage = data.getString("errorMessage");
				throw new APIException(errorCode, errorMessage);
			}
	
			JSONAdapterArray bundleNodes = data.getJSONObject("data").getJSONArray("releases_list");
	
			//looping through the releases array.
			for (int j = 0; j < bundleNodes.length(); j++) 
			{
				JSONAdapterObject property = bundleNodes.getJSONObject(j);
				
				PMPEBundle bundle = new PMPEBundle();
				
				bundle.setBundleId(property.getString("bundle_id"));
				bundle.setArtist(property.getString("bundle_artist"));
				bundle.setTitle(property.getString("bundle_title"));
				bundle.setExportLink(property.getString("export_link"));
	
				JSONAdapterObject bundleObj = property.getJSONObject("bundle_images");
				// The image count comes from the length field, not from the size of the imgs
				// array. At 0 the bundle gets no image URL; above 0, only the first imgs entry is
				// used, passed through Utils.buildURLWithPath.
				int length = bundleObj.getInt("length");
				
				if (length > 0)
				{
					JSONAdapterArray array = bundleObj.getJSONArray("imgs");
					String imgURL = (String) array.get(0);
					bundle.setImageURL(Utils.buildURLWithPath(imgURL));
				}
	
				// The int from track_count is boxed into an Integer before being stored.
				bundle.setTrackCount(new Integer(property.getInt("track_count")));
				bundle.setLabel(property.getString("labels"));
				bundle.setTotalTime(property.getString("total_time"));
				bundle.setAvailableDate(property.getString("available_date"));
				bundle.setDownloadDRM(property.getString("download_drm"));
				bundle.setExportDRM(property.getString("export_drm"));
				bundle.setPreviewDRM(property.getString("preview_drm"));
				// flagged_notes and flagged_id are taken from each release entry alongside its
				// catalogue fields.
				bundle.setFlaggedNotes(property.getString("flagged_notes"));
				bundle.setFlaggedId(property.getString("flagged_id"));
				
				bundleVector.addElement(bundle);
			}
		}
		catch(APIException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new APIException(e.toString());
		}	
		
		return bundleVector;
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
		data.append("app=").append(os).append("&");
		// new_days is a fixed value sent on every request. As the last field it has no trailing
		// ampersand.
		data.append("new_days=3650");
		
		return data.toString();
	}
	
	public String getContentType()
	{
		// Form encoding, matching the body from getRequestPayload.
		return "application/x-www-form-urlencoded";
	}
}
