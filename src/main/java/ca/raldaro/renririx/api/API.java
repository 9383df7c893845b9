/*
 * Contract for the remote service client: login and logout, browsing bundles, tracks and record
 * labels, and editing a playlist and a flagged list, with most results returned as raw Vector or
 * Hashtable collections and failures raised as APIException. The implementation also carries the
 * ExecutionContext that supplies session and connection settings, and PlayMPEAPI builds the one
 * instance the app uses.
 */
package ca.raldaro.renririx.api;

import ca.raldaro.renririx.api.impl.LoginException;
import ca.raldaro.renririx.api.impl.LoginResults;

import java.util.Hashtable;
import java.util.Vector;

public interface API {
    Vector getTracks(String source, String releaseId) throws APIException;
    
    /**
     * Besides general APIException failures, a rejected login can surface as LoginException.
     */
    LoginResults login(String username, String password)throws APIException, LoginException;

    boolean logout()throws APIException;
    
    Vector getBundle(String source, String recordLabelId, int page)throws APIException;
    
    Vector getBundle(String source, int page)throws APIException;
    
    Vector getBundleSearch(String source, String recordLabelId, String query, int page)throws APIException;

    Vector getRecordLabels(String source)throws APIException;
    
    Vector getPlaylist() throws APIException;
    
    boolean addTrackToPlaylist(Hashtable item) throws APIException;
    
    boolean addBundleToPlaylist(Hashtable item) throws APIException;
    
    boolean removeTrackFromPlaylist(String bundleId, String trackId) throws APIException;
    
    boolean removeAllFromPlaylist() throws APIException;
    
    /**
     * Takes the whole new order as one Vector rather than moving single items.
     */
    boolean resortPlaylist( Vector newOrder )throws APIException;
    
    boolean addTrackToFlagged(Hashtable item) throws APIException;
    
    boolean addBundleToFlagged(Hashtable item) throws APIException;

    boolean removeTrackFromFlagged(String bundleId, String trackId) throws APIException;

    boolean removeBundleFromFlagged(String bundleId) throws APIException;
    
    boolean addRecentActivity(Hashtable item) throws APIException;
    
    boolean removeAllFromFlagged() throws APIException;
    
	boolean saveFlaggedNotes( String flaggedId, String flaggedNote ) throws APIException;

	boolean sendFeedbackForEncBundle( String encBundle, String encUser, String message ) throws APIException;
	
    Vector getFlagged() throws APIException;

    Vector getTracksFromFlagged(String releaseId)throws APIException;
    
    ExecutionContext getExecutionContext();

    /**
     * Replaces the context used by later calls; PlayMPEAPI.setExecutionContext routes through
     * here.
     */
    void setExecutionContext(ExecutionContext context);
    
    Vector getExportLinks(String exportLink)throws APIException;

    void testAdapters(String recordLabelUrl, String bundleUrl) throws APIException;
}
