/*
 * Builds a form-encoded POST that asks for one release's tracks and turns the JSON reply into a
 * Vector of PMPETrack objects. The request pairs the session id and password from the context with
 * the constructor's source and release id. A nonzero errorCode in the reply becomes an
 * APIException carrying the server's code and message. Otherwise each entry of data.tracks_list
 * becomes a track, and the fields of the single data.bundle object are copied into every one of
 * them.
 */
package ca.raldaro.renririx.api.impl.action;

import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.Utils;
import ca.raldaro.renririx.adapter.JSONAdapterArray;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.JSONWebAction;
import ca.raldaro.renririx.api.impl.WebPostAction;

import java.util.Vector;

public class GetTrackAction extends BaseWebAction implements WebPostAction, JSONWebAction {

	private static final String TAG = GetTrackAction.class.getName();

	/**
	 * Both values are appended to the payload as given, with no encoding applied here.
	 */
	private String source;
	private String releaseId;

	public GetTrackAction(ExecutionContext context, String source, String releaseID) {
		super(context);
		this.source = source;
		this.releaseId = releaseID;
	}

	public String getURLPath() {
		return "/mobile/mpe_releases_doShowRelease.php";
	}

	/**
	 * For example, source "X" and release "R" give
	 * "sess_id=S&sess_pass=P&source=X&app=OS&release_id=R", where S, P and OS come from the
	 * context.
	 */
	public String getRequestPayload() {
		String sessionId = context.getSessionId();
		String sessionPassword = context.getSessionPassword();
		String os = context.getOS();

		StringBuffer buffer = new StringBuffer();
		buffer.append("sess_id=").append(sessionId).append("&");
		buffer.append("sess_pass=").append(sessionPassword).append("&");
		buffer.append("source=").append(source).append("&");
		buffer.append("app=").append(os).append("&");
		buffer.append("release_id=").append(releaseId);

		return buffer.toString();
	}

	public String getContentType() {
		return "application/x-www-form-urlencoded";
	}

	/**
	 * Returns true because the payload depends on the session id and password held by the context.
	 */
	public boolean authenticationRequired() {
		return true;
	}

	public Object handleJSONObject(JSONAdapterObject adapterObject) throws APIException {
		try {
			PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + adapterObject);

			// The error check comes before any data lookup, so an error reply is reported with the
			// server's own code and message.
			int errorCode = adapterObject.getInt("errorCode");
			if (errorCode != 0) {
				String errorMessage = adapterObject.getString("errorMessage");
				throw new APIException(errorCode, errorMessage);
			}

			Vector trackList = new Vector();

			// An empty tracks_list skips the loop and returns an empty Vector. The bundle object
			// is fetched once, outside the loop.
			JSONAdapterArray jsonAdapterArray = adapterObject.getJSONObject("data").getJSONArray("tracks_list");
			JSONAdapterObject jsonBundleObject = adapterObject.getJSONObject("data").getJSONObject("bundle");
			for (int i = 0; i < jsonAdapterArray.length(); i++) {
				JSONAdapterObject jsonTrackObject = jsonAdapterArray.getJSONObject(i);

				PMPETrack track = new PMPETrack();
				
				track.setTrackId(jsonTrackObject.getString("track_id"));
				track.setArtist(jsonTrackObject.getString("track_artist"));
				track.setTitle(jsonTrackObject.getString("track_title"));
				track.setAlbum(jsonTrackObject.getString("album"));
				track.setTrackURL(jsonTrackObject.getString("track_url"));
				track.setExportURL(jsonTrackObject.getString("export_url"));

				// Because the images come from the bundle, every track of the release gets the
				// same small (bundle_image) and large (bundle_image2) URLs, each passed through
				// Utils.buildURLWithPath.
				track.setSmallImageURL( Utils.buildURLWithPath( jsonBundleObject.getString("bundle_image") ) );
				track.setLargeImageURL( Utils.buildURLWithPath( jsonBundleObject.getString("bundle_image2") ) );
				
				track.setTrackLabel(jsonTrackObject.getString("labels"));
				track.setTrackDescription(jsonTrackObject.getString("track_desc"));

				track.setDownloadDRM(jsonTrackObject.getString("download_drm"));
				track.setExportDRM(jsonTrackObject.getString("export_drm"));
				track.setPreviewDRM(jsonTrackObject.getString("preview_drm"));
				track.setBurnDRM(jsonTrackObject.getString("burn_drm"));

				track.setTotalTime(jsonTrackObject.getString("total_time"));
				// From here through albuminfo the values come from the bundle and are the same on
				// every track.
				track.setBundleId(jsonBundleObject.getString("bundle_id"));
				track.setEncUser(jsonBundleObject.getString("enc_user"));
				track.setEncBundle(jsonBundleObject.getString("enc_bundle"));
				track.setArtistWebsite(jsonBundleObject.getString("artistwebsite"));
				track.setLabelWebsite(jsonBundleObject.getString("labelwebsite"));
				track.setGeneralInfo(jsonBundleObject.getString("generalinfo"));
				track.setContactName(jsonBundleObject.getString("contactname"));
				track.setContactEmail(jsonBundleObject.getString("contactemail"));
				track.setContactPhone(jsonBundleObject.getString("contactphone"));
				track.setAlbumInfo(jsonBundleObject.getString("albuminfo"));
				// bundle_title and track_sn are read from each track object, not from the bundle.
				track.setBundleTitle(jsonTrackObject.getString("bundle_title"));
				track.setTrackSN(jsonTrackObject.getString("track_sn"));
				
				trackList.addElement(track);
			}
			
			return trackList;
		} catch (APIException apiException) {
			throw apiException;
		} catch (Exception exception) {
			throw new APIException(exception.toString());
		}
	}
}
