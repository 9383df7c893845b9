/*
 * Fetches the tracks of one flagged release and turns the JSON reply into PMPETrack objects. The
 * release id given to the constructor is sent with the session and OS as a form-encoded POST.
 * handleJSONObject checks errorCode, then reads two parts of data: tracks_list, with one entry per
 * track, and a bundle object describing the release as a whole. Every track is filled from its own
 * entry plus the shared bundle values, and the tracks are returned as a Vector. Any failure is
 * reported as an APIException.
 */
package ca.raldaro.renririx.api.impl.action.flagged;

import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.Utils;
import ca.raldaro.renririx.adapter.JSONAdapterArray;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.JSONWebAction;
import ca.raldaro.renririx.api.impl.WebPostAction;
import ca.raldaro.renririx.api.impl.action.BaseWebAction;

import java.util.Vector;

public class GetFlaggedTracksAction extends BaseWebAction implements WebPostAction, JSONWebAction
{
	private static final String TAG = GetFlaggedTracksAction.class.getName();
	/**
	 * Sent as release_id in the body and appended without URL encoding.
	 */
	private String releaseId;
	
	public GetFlaggedTracksAction(ExecutionContext context, String releaseId)
	{
		super(context);
		this.releaseId = releaseId;
	}
	
	public String getURLPath()
	{
		return "/mobile/mpe_flagged_doShowRelease.php";
	}
	
	/**
	 * Returns one PMPETrack per tracks_list entry, in reply order; an empty list yields an empty
	 * Vector. Both data.tracks_list and data.bundle are read before the loop, so a reply lacking
	 * either fails even when there are no tracks.
	 */
	public Object handleJSONObject(JSONAdapterObject data) throws APIException
	{
		Vector trackVector = new Vector();
		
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
		
			JSONAdapterArray trackNodes = data.getJSONObject("data").getJSONArray("tracks_list");
		
			//bundle object shared by all tracks.
			JSONAdapterObject bundleObject = data.getJSONObject("data").getJSONObject("bundle");
		
			//looping through the tracks array.
			for (int j=0; j<trackNodes.length(); j++) 
			{
				JSONAdapterObject property = trackNodes.getJSONObject(j);
			
				PMPETrack track = new PMPETrack();
			
				track.setTrackId(property.getString("track_id"));
				track.setArtist(property.getString("track_artist"));
				track.setTitle(property.getString("track_title"));
				track.setAlbum(property.getString("album"));
			
				track.setTrackURL(property.getString("track_url"));
				track.setExportURL(property.getString("export_url"));
			
				// The image URLs depend only on the bundle, so every track gets the same small and
				// large pair, built from bundle_image and bundle_image2 through
				// Utils.buildURLWithPath.
				String smallImageURL = Utils.buildURLWithPath(
						bundleObject.getString("bundle_image"));
				String largeImageURL = Utils.buildURLWithPath(
						bundleObject.getString("bundle_image2"));
				track.setSmallImageURL(smallImageURL);
				track.setLargeImageURL(largeImageURL);
			
				track.setTrackLabel(property.getString("labels"));
				track.setTrackDescription(property.getString("track_desc"));
			
				track.setDownloadDRM(property.getString("download_drm"));
				track.setExportDRM(property.getString("export_drm"));
				track.setPreviewDRM(property.getString("preview_drm"));
				track.setBurnDRM(property.getString("burn_drm"));
				track.setTotalTime(property.getString("total_time"));
			
				// Release-wide identifiers and contact details: a release with three tracks gets
				// three copies of these same values.
				track.setBundleId(bundleObject.getString("bundle_id"));
				track.setEncUser(bundleObject.getString("enc_user"));
				track.setEncBundle(bundleObject.getString("enc_bundle"));
				track.setArtistWebsite(bundleObject.getString("artistwebsite"));
				track.setLabelWebsite(bundleObject.getString("labelwebsite"));
				track.setGeneralInfo(bundleObject.getString("generalinfo"));
				track.setContactName(bundleObject.getString("contactname"));
				track.setContactEmail(bundleObject.getString("contactemail"));
				track.setContactPhone(bundleObject.getString("contactphone"));
				track.setAlbumInfo(bundleObject.getString("albuminfo"));
				
				// bundle_title and track_sn are read from the track entry, not from the shared
				// bundle object.
				track.setBundleTitle(property.getString("bundle_title"));
				track.setTrackSN(property.getString("track_sn"));
				
				trackVector.addElement(track);
			}
		}
		catch(APIException e)
		{
			// Keeps the server's error code instead of letting the generic handler rewrap it.
			throw e;
		}
		catch(Exception e)
		{
			throw new APIException(e.toString());
		}
		
		return trackVector;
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
		// For release id r9 the body reads
		// sess_id=…&sess_pass=…&source=Flagged&release_id=r9&app=… with no trailing ampersand.
		data.append("release_id=").append(releaseId).append("&");
		data.append("app=").append(os);
	
		return data.toString();
	}
	
	public String getContentType()
	{
		return "application/x-www-form-urlencoded";
	}
}
