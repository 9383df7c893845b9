package ca.raldaro.renririx.api.impl.action.playlist;

import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.JSONWebAction;
import ca.raldaro.renririx.api.impl.WebPostAction;
import ca.raldaro.renririx.api.impl.action.BaseWebAction;

import java.util.Vector;

/**
 * Sends the playlist's complete new order, one track id per row. Returns Boolean true on
 * errorCode 0.
 */
public class ResortPlaylistAction extends BaseWebAction implements WebPostAction, JSONWebAction {
    private static final String TAG = ResortPlaylistAction.class.getName();

    private Vector tracks;

    public ResortPlaylistAction(ExecutionContext context, Vector tracks) {
        super(context);
        this.tracks = tracks;
    }

    public String getURLPath() {
        return "/mobile/mpe_playlist_resort.php";
    }

    /**
     * A nonzero errorCode throws with the server's message. Any other failure is wrapped as an
     * APIException without a code.
     */
    public Object handleJSONObject(JSONAdapterObject jsonObject) throws APIException {
        Object ret = null;

        try {
            PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + jsonObject);

            int errorCode = jsonObject.getInt("errorCode");

            if ( errorCode != 0 ) {
                String errorMessage = jsonObject.getString("errorMessage");

                throw new APIException(errorCode, errorMessage);
            }
            else {
                ret = new Boolean(true);
            }
        } catch ( APIException ex ) {
            throw ex;
        } catch ( Exception ex ) {
            throw new APIException(ex.toString());
        }

        return ret;
    }

    /**
     * The order is sent as track_order, the track ids joined by commas in their new order.
     */
    public String getRequestPayload() {
        // For tracks with ids 3, 1, 2 this gives "3,1,2"; an empty list sends track_order with no
        // value.
        StringBuffer order = new StringBuffer();
        for (int i = 0; i < tracks.size(); i++) {
            if (i > 0) {
                order.append(",");
            }
            // Every element must be a PMPETrack, or the cast throws ClassCastException.
            order.append(((PMPETrack) tracks.elementAt(i)).getTrackId());
        }

        StringBuffer buffer = new StringBuffer();

        buffer.append("sess_id=").append(context.getSessionId()).append("&");
        buffer.append("sess_pass=").append(context.getSessionPassword()).append("&");
        buffer.append("source=").append("Playlist").append("&");
        buffer.append("track_order=").append(order).append("&");
        buffer.append("app=").append(context.getOS());

        return buffer.toString();
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }

}
