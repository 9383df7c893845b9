/*
 * Fetches the user's playlist from /mobile/mpe_playlist_bundle.php and turns the JSON reply into a
 * Vector of PMPETrack objects. getRequestPayload sends only the session id, password and OS, all
 * taken from the ExecutionContext when it runs, plus a fixed Playlist source. handleJSONObject
 * checks errorCode first, then reads data.tracks_list and data.bundle and builds one track per
 * array entry, in array order. A nonzero code or any exception while reading a field ends the call
 * with APIException, so callers get either the full list or none.
 */
package ca.raldaro.renririx.api.impl.action.playlist;

import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.adapter.JSONAdapterArray;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.JSONWebAction;
import ca.raldaro.renririx.api.impl.WebPostAction;
import ca.raldaro.renririx.api.impl.action.BaseWebAction;

import java.util.Vector;

/**
 * Implementation of the mpe_playlist_bundle.php
 */
public class GetPlaylistAction extends BaseWebAction implements WebPostAction,
        JSONWebAction {
    private static final String TAG = GetPlaylistAction.class.getName();

    public GetPlaylistAction(ExecutionContext context) {
        super(context);
    }

    public String getURLPath() {
        return "/mobile/mpe_playlist_bundle.php";
    }

    /**
     * Returns a Vector of PMPETrack. When tracks_list is empty the Vector is empty rather than
     * null.
     */
    public Object handleJSONObject(JSONAdapterObject jsonObject) throws APIException {
        Object ret = null;

        try {
            PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + jsonObject);

            // ERROR DATA

            int errorCode;

            errorCode = jsonObject.getInt("errorCode");

            // ERROR FOUND
            if ( errorCode != 0 ) {
                String errorMessage;
                errorMessage = jsonObject.getString("errorMessage");

                throw new APIException(errorCode, errorMessage);
                // NO ERROR
            } else {
                Vector trackList = new Vector();
                
                // data must hold both the tracks_list array and the bundle object, and both are
                // fetched before the loop begins.
                JSONAdapterArray JSONAdpArrayTracks = jsonObject.getJSONObject("data").getJSONArray("tracks_list");
                
                JSONAdapterObject JSONAdpTrackDetail;
                JSONAdapterObject JSONAdpBundleDetail;

                PMPETrack pmpeTrack;               
                
                JSONAdpBundleDetail = jsonObject.getJSONObject("data").getJSONObject("bundle");
                
                // Each entry yields exactly one PMPETrack, added in array order, so Vector index i
                // matches tracks_list index i; for example, three entries give a Vector of size 3.
                for ( int i = 0; i < JSONAdpArrayTracks.length(); i++ ) {
                    JSONAdpTrackDetail = JSONAdpArrayTracks.getJSONObject(i);

                    pmpeTrack = new PMPETrack();
                    
                    pmpeTrack.setTrackId(JSONAdpTrackDetail.getString("track_id"));
                    pmpeTrack.setArtist(JSONAdpTrackDetail.getString("track_artist"));
                    pmpeTrack.setTitle(JSONAdpTrackDetail.getString("track_title"));
                    pmpeTrack.setAlbum(JSONAdpTrackDetail.getString("album"));
                    pmpeTrack.setTrackURL(JSONAdpTrackDetail.getString("track_url"));
                    pmpeTrack.setExportURL(JSONAdpTrackDetail.getString("export_url"));
                    
                    // The small and large image URLs are both set from the same image_url2 field,
                    // so the two values are always equal.
                    pmpeTrack.setSmallImageURL(JSONAdpTrackDetail.getString("image_url2"));
                    pmpeTrack.setLargeImageURL(JSONAdpTrackDetail.getString("image_url2"));
                    pmpeTrack.setTrackLabel(JSONAdpTrackDetail.getString("labels"));
                   
                    pmpeTrack.setTrackDescription(JSONAdpTrackDetail.getString("track_desc"));
                    pmpeTrack.setDownloadDRM(JSONAdpTrackDetail.getString("download_drm"));
                    pmpeTrack.setExportDRM(JSONAdpTrackDetail.getString("export_drm"));
                    pmpeTrack.setPreviewDRM(JSONAdpTrackDetail.getString("preview_drm"));
                    pmpeTrack.setBurnDRM(JSONAdpTrackDetail.getString("burn_drm"));
                    pmpeTrack.setTotalTime(JSONAdpTrackDetail.getString("total_time"));
                    pmpeTrack.setBundleId(JSONAdpTrackDetail.getString("bundle_id"));
                    
                    // enc_user comes from the shared bundle object, so every track in the list
                    // gets the same value. enc_bundle is read from each track entry.
                    pmpeTrack.setEncUser(JSONAdpBundleDetail.getString("enc_user"));
                    pmpeTrack.setEncBundle(JSONAdpTrackDetail.getString("enc_bundle"));
                    
                    pmpeTrack.setArtistWebsite(JSONAdpTrackDetail.getString("artistwebsite"));
                    pmpeTrack.setLabelWebsite(JSONAdpTrackDetail.getString("labelwebsite"));
                    pmpeTrack.setGeneralInfo(JSONAdpTrackDetail.getString("generalinfo"));
                    pmpeTrack.setContactName(JSONAdpTrackDetail.getString("contactname"));
                    pmpeTrack.setContactEmail(JSONAdpTrackDetail.getString("contactemail"));
                    pmpeTrack.setContactPhone(JSONAdpTrackDetail.getString("contactphone"));
                    pmpeTrack.setAlbumInfo(JSONAdpTrackDetail.getString("albuminfo"));
                    pmpeTrack.setBundleTitle(JSONAdpTrackDetail.getString("bundle_title"));
                    pmpeTrack.setTrackSN(JSONAdpTrackDetail.getString("track_sn"));
                    
                    trackList.addElement(pmpeTrack);
                }

                ret = trackList;
            }
        } catch ( APIException ex ) {
            throw ex;
        } catch ( Exception ex ) {
            // Any exception while reading fields, even for one track, discards the tracks already
            // built and surfaces as an APIException carrying only the exception's text.
            throw new APIException(ex.toString());
        }

        return ret;
    }

    public String getRequestPayload() {
        String sessionId = context.getSessionId();
        String sessionPass = context.getSessionPassword();
        String os = context.getOS();
        
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("sess_id=").append(sessionId).append("&");
        buffer.append("sess_pass=").append(sessionPass).append("&");
        // source is fixed to Playlist, and no track or bundle ids are sent.
        buffer.append("source=").append("Playlist").append("&");
        buffer.append("app=").append(os);    
        
        return buffer.toString();
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }
}
