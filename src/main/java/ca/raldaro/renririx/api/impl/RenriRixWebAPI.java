/*
 * Entry point of the web API. The constructor reads three adapter class names from the
 * Environment, creates one instance of each by reflection, and installs them into a default
 * ExecutionContext. Most public methods follow one pattern: log, build an action around the shared
 * context, call execute(), and cast the result to Vector or Boolean. login is the exception: it
 * stores the returned session id and password in the context, so actions built later see them.
 * testAdapters bypasses the actions and drives the connection, XML and JSON adapters directly
 * against two URLs.
 */
package ca.raldaro.renririx.api.impl;

import ca.raldaro.renririx.Environment;
import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.Utils;
import ca.raldaro.renririx.adapter.ConnectionAdapter;
import ca.raldaro.renririx.adapter.JSONAdapter;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.adapter.TestAdapterHandler;
import ca.raldaro.renririx.adapter.XMLDocumentAdapter;
import ca.raldaro.renririx.api.API;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.APIRuntimeException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.action.GetBundleAction;
import ca.raldaro.renririx.api.impl.action.GetExportLinks;
import ca.raldaro.renririx.api.impl.action.GetRecordLabelAction;
import ca.raldaro.renririx.api.impl.action.GetTrackAction;
import ca.raldaro.renririx.api.impl.action.LoginAction;
import ca.raldaro.renririx.api.impl.action.LogoutAction;
import ca.raldaro.renririx.api.impl.action.RecentActivityAction;
import ca.raldaro.renririx.api.impl.action.flagged.AddBundleToFlaggedAction;
import ca.raldaro.renririx.api.impl.action.flagged.AddTrackToFlaggedAction;
import ca.raldaro.renririx.api.impl.action.flagged.GetFlaggedAction;
import ca.raldaro.renririx.api.impl.action.flagged.GetFlaggedTracksAction;
import ca.raldaro.renririx.api.impl.action.flagged.RemoveAllFromFlaggedAction;
import ca.raldaro.renririx.api.impl.action.flagged.RemoveBundleFromFlaggedAction;
import ca.raldaro.renririx.api.impl.action.flagged.RemoveTrackFromFlaggedAction;
import ca.raldaro.renririx.api.impl.action.flagged.SaveFlaggedNotesAction;
import ca.raldaro.renririx.api.impl.action.flagged.SendFeedbackAction;
import ca.raldaro.renririx.api.impl.action.playlist.AddBundleToPlaylistAction;
import ca.raldaro.renririx.api.impl.action.playlist.AddTrackToPlaylistAction;
import ca.raldaro.renririx.api.impl.action.playlist.GetPlaylistAction;
import ca.raldaro.renririx.api.impl.action.playlist.RemoveAllFromPlaylistAction;
import ca.raldaro.renririx.api.impl.action.playlist.RemoveTrackFromPlaylistAction;
import ca.raldaro.renririx.api.impl.action.playlist.ResortPlaylistAction;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.InputSource;

public class RenriRixWebAPI implements API
{
	/**
	 * Logger tag passed with every info and warning call in this class.
	 */
	private static final String TAG = RenriRixWebAPI.class.getName();
	
	/**
	 * Shared by every action built here; login writes session values into it. It must not be null,
	 * because updateContextAdapters dereferences it.
	 */
	private ExecutionContext context;
	/**
	 * These three adapters are created once in the constructor and copied into whatever context
	 * setExecutionContext receives; testAdapters also uses them directly.
	 */
	private ConnectionAdapter connectionAdapter;
	private XMLDocumentAdapter xmlDocumentAdapter;
	private JSONAdapter jsonAdapter;
	
	/**
	 * All three properties are checked before any class is loaded, so a missing one fails fast
	 * with its property name. Each named class needs a public no-argument constructor for
	 * Class.newInstance.
	 */
	public RenriRixWebAPI()
	{
		Environment env = Environment.getInstance();
		
		/* boostrap API */
		String connectionAdapterClass = (String) env.get(Environment.CONNECTION_ADAPTER_CLASS);
		// Only a missing property is caught here; a wrong class name surfaces below as a wrapped
		// ClassNotFoundException.
		if(connectionAdapterClass == null)
		{
			throw new APIRuntimeException("Property required: connection.adapter.class");
		}
		
		String xmlDocumentAdapterClass = (String) env.get(Environment.XML_DOCUMENT_ADAPTER_CLASS);
		if(xmlDocumentAdapterClass == null)
		{
			throw new APIRuntimeException("Property required: xml.document.adapter.class");
		}
		
		String jsonAdapterClass = (String) env.get(Environment.JSON_ADAPTER_CLASS);
		if(jsonAdapterClass == null)
		{
			throw new APIRuntimeException("Property required: json.adapter.class");
		}
		
		/* create the adapters */
		try 
		{
			// The cast is outside the caught exceptions, so a class that does not implement
			// ConnectionAdapter escapes as an unwrapped ClassCastException.
			this.connectionAdapter = (ConnectionAdapter) Class.forName(connectionAdapterClass).newInstance();
		} 
		catch (InstantiationException e) 
		{
			// Only the exception's text, its class name and message, is passed on to the
			// APIRuntimeException.
			throw new APIRuntimeException(e.toString());
		} 
		catch (IllegalAccessException e) 
		{
			throw new APIRuntimeException(e.toString());
		} 
		catch (ClassNotFoundException e) 
		{
			throw new APIRuntimeException(e.toString());
		}
		
		try 
		{
			this.xmlDocumentAdapter = (XMLDocumentAdapter) Class.forName(xmlDocumentAdapterClass).newInstance();
		} 
		catch (InstantiationException e) 
		{
			throw new APIRuntimeException(e.toString());
		} 
		catch (IllegalAccessException e)
		{
			throw new APIRuntimeException(e.toString());
		}
		catch (ClassNotFoundException e)
		{
			throw new APIRuntimeException(e.toString());
		}
		
		try 
		{
			this.jsonAdapter = (JSONAdapter) Class.forName(jsonAdapterClass).newInstance();
		} catch (InstantiationException e) {
			throw new APIRuntimeException(e.toString());
		} catch (IllegalAccessException e) {
			throw new APIRuntimeException(e.toString());
		} catch (ClassNotFoundException e) {
			throw new APIRuntimeException(e.toString());
		}
		
		
		/* create a default execution context */
		ExecutionContext context = new ExecutionContext();
		// Going through the setter copies the adapters into the new context, which is why this
		// step must come after all three are created.
		this.setExecutionContext(context);
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#getExecutionContext()
	 */
	public ExecutionContext getExecutionContext()
	{
		// Returns the live shared object, so changes made to it affect every later call.
		return this.context;
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#setExecutionContext(ca.raldaro.renririx.api.ExecutionContext)
	 */
	public void setExecutionContext(ExecutionContext context)
	{
		// Only the adapters are copied in; a session id and password set by login on the previous
		// context are not carried over.
		this.context = context;
		this.updateContextAdapters();
	}
	
	/**
	 * Updates the adapters in the context
	 */
	private void updateContextAdapters()
	{
		// Overwrites any adapters already on the context with this instance's own.
		this.context.setConnectionAdapter(this.connectionAdapter);
		this.context.setXMLDocumentAdapter(this.xmlDocumentAdapter);
		this.context.setJSONAdapter(this.jsonAdapter);
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#login(java.lang.String, java.lang.String)
	 */
	public LoginResults login(String email, String password) throws APIException, LoginException
	{
		// The action's result is cast to LoginResults, and a non-zero error code becomes a
		// LoginException. For example, code 3 with message "Bad" and description "x" gives code 3
		// and text "Bad\nx"; a null message or description shows as "null".
		LoginAction action = new LoginAction(this.context, email, password);
		LoginResults results = (LoginResults) action.execute();
		
		// Session values are stored only when the code is 0, so a failed login leaves any earlier
		// session in the context untouched.
		if(results.getErrorCode() != 0)
		{
			throw new LoginException(results.getErrorCode(), new StringBuffer(String.valueOf(results.getErrorMessage())).append("\n").append(results.getErrorDescription()).toString());
		}
		else
		{
			// Actions created after this point read these values from the context.
			this.context.setSessionId(results.getSessionId());
			this.context.setSessionPassword(results.getSessionPassword());
		}
		
		return results;
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#logout()
	 */
	public boolean logout() throws APIException
	{
		// The session fields in the context are left as they are. A null result from the action
		// would throw NullPointerException on unboxing.
		PMPELogger.getInstance().info(TAG, "Executing logout");
		LogoutAction action = new LogoutAction(this.context);
		Boolean response = (Boolean) action.execute();
		return response.booleanValue();
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#getRecordLabels(java.lang.String)
	 */
	public Vector getRecordLabels(String source) throws APIException
	{
		// The result type depends entirely on what GetRecordLabelAction.execute returns; the cast
		// fails if it is not a Vector.
		PMPELogger.getInstance().info(TAG, "Executing getRecordLabels: " + source );
		GetRecordLabelAction action = new GetRecordLabelAction(this.context, source);
		PMPELogger.getInstance().info(TAG, "Get record label: " + action.getClass().getName());
		return (Vector) action.execute();
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#getBundle(java.lang.String, int)
	 */
	public Vector getBundle(String type, int pageNo) throws APIException
	{
		// This overload has no record label; pageNo is passed through unchanged.
		PMPELogger.getInstance().info(TAG, "Executing getBundle: " + type + " and page: " + pageNo);
		GetBundleAction action = new GetBundleAction(this.context, type, pageNo);
		PMPELogger.getInstance().info(TAG, "Get bundle: " + action.getClass().getName());
		return (Vector) action.execute();
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#getBundle(java.lang.String, java.lang.String, int)
	 */
	public Vector getBundle(String type, String recordLabelId, int pageNo)
			throws APIException 
	{
		// Same as the overload above, but narrowed to one record label.
		PMPELogger.getInstance().info(TAG, "Executing getBundle: " + type + " and labelId: " + recordLabelId + " and page: " + pageNo);
		GetBundleAction action = new GetBundleAction(this.context, type, recordLabelId, pageNo);
		PMPELogger.getInstance().info(TAG, "Get bundle: " + action.getClass().getName());
		return (Vector) action.execute();
	}

	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#getBundleSearch(java.lang.String, java.lang.String, java.lang.String, int)
	 */
	public Vector getBundleSearch(String type, String recordLabelId, String query, int pageNo)
			throws APIException 
	{
		// It uses the same GetBundleAction class as getBundle; only the constructor used, which
		// adds a query, differs.
		PMPELogger.getInstance().info(TAG, "Executing getBundleSearch: " + type + " and labelId: " + recordLabelId + " and search: " + query + " and page: " + pageNo);
		GetBundleAction action = new GetBundleAction(this.context, type, recordLabelId, query, pageNo);
		PMPELogger.getInstance().info(TAG, "Get bundle: " + action.getClass().getName());
		return (Vector) action.execute();
	}

	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#getTracks(java.lang.String, java.lang.String)
	 */
	public Vector getTracks(String source, String releaseId) throws APIException {
		// Tracks are looked up by source and release id.
		PMPELogger.getInstance().info(TAG, "Executing getTracks: " + source + " and releaseId: " + releaseId);
		GetTrackAction action = new GetTrackAction(this.context, source, releaseId);
		PMPELogger.getInstance().info(TAG, "Get track: " + action.getClass().getName());
		return (Vector) action.execute();
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#getExportLinks(java.lang.String)
	 */
	public Vector getExportLinks(String exportLink) throws APIException 
	{
		// The link value is passed to the action unchanged, and a Vector is expected back.
		PMPELogger.getInstance().info(TAG, "Executing getExportLinks: " + exportLink  );
		GetExportLinks action = new GetExportLinks( this.context, exportLink );
		PMPELogger.getInstance().info(TAG, "Get export links: " + action.getClass().getName());
		return (Vector) action.execute();
	}

	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#getFlagged()
	 */
	public Vector getFlagged() throws APIException
	{
		// No arguments are given; the context alone identifies the session.
		PMPELogger.getInstance().info(TAG, "Executing getFlagged" );
		GetFlaggedAction action = new GetFlaggedAction( this.context );
		PMPELogger.getInstance().info(TAG, "Get flagged: " + action.getClass().getName());
		return (Vector) action.execute();
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#addBundleToFlagged(java.util.Hashtable)
	 */
	public boolean addBundleToFlagged(Hashtable data) throws APIException
	{
		// data.toString() runs before the action is built, so null data throws
		// NullPointerException here instead of an APIException.
		PMPELogger.getInstance().info(TAG, "Executing addBundleToFlagged: " + data.toString() );
		AddBundleToFlaggedAction action = new AddBundleToFlaggedAction( this.context, data );
		Boolean response = (Boolean) action.execute();
		return response.booleanValue();
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#removeBundleFromFlagged(java.lang.String)
	 */
	public boolean removeBundleFromFlagged(String bundleId) throws APIException
	{
		// Only the bundle id is needed for removal, while adding takes the full data table.
		PMPELogger.getInstance().info(TAG, "Executing removeBundleFromFlagged: " + bundleId );
		RemoveBundleFromFlaggedAction action = new RemoveBundleFromFlaggedAction( this.context, bundleId );
		Boolean response = (Boolean) action.execute();
		return response.booleanValue();
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#addTrackToFlagged(java.util.Hashtable)
	 */
	public boolean addTrackToFlagged(Hashtable data) throws APIException
	{
		// As with the bundle variant, null data fails in the log line.
		PMPELogger.getInstance().info(TAG, "Executing addTrackToFlagged: " + data.toString() );
		AddTrackToFlaggedAction action = new AddTrackToFlaggedAction( this.context, data );
		Boolean response = (Boolean) action.execute();
		return response.booleanValue();
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#removeTrackFromFlagged(java.lang.String, java.lang.String)
	 */
	public boolean removeTrackFromFlagged(String bundleId, String trackId)
			throws APIException 
	{
		// Both ids are passed through in the order given.
		PMPELogger.getInstance().info(TAG, "Executing removeTrackFromFlagged: " + bundleId + ", " + trackId );
		RemoveTrackFromFlaggedAction action = new RemoveTrackFromFlaggedAction( this.context, bundleId, trackId );
		Boolean response = (Boolean) action.execute();
		return response.booleanValue();
	}

	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#removeAllFromFlagged()
	 */
	public boolean removeAllFromFlagged() throws APIException
	{
		// Returns whatever Boolean the action reports.
		PMPELogger.getInstance().info(TAG, "Executing removeAllFromFlagged" );
		RemoveAllFromFlaggedAction action = new RemoveAllFromFlaggedAction( this.context );
		Boolean response = (Boolean) action.execute();
		return response.booleanValue();
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#getTracksFromFlagged(java.lang.String)
	 */
	public Vector getTracksFromFlagged(String releaseId) throws APIException 
	{
		// Tracks are looked up within the flagged list by release id.
		PMPELogger.getInstance().info(TAG, "Executing getTracksFromFlagged: " + releaseId  );
		GetFlaggedTracksAction action = new GetFlaggedTracksAction( this.context, releaseId );
		return (Vector) action.execute();
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#getPlaylist()
	 */
	public Vector getPlaylist() throws APIException
	{
		PMPELogger.getInstance().info(TAG, "Executing getPlaylist" );
		// Same log, build, execute and cast pattern as the other getters.
		GetPlaylistAction action = new GetPlaylistAction( this.context );
		PMPELogger.getInstance().info(TAG, "Get playlist: " + action.getClass().getName());
		return (Vector) action.execute();
	}

	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#addBundleToPlaylist(java.util.Hashtable)
	 */
	public boolean addBundleToPlaylist(Hashtable data) throws APIException {
		// As elsewhere, data must not be null because of the log line.
		PMPELogger.getInstance().info(TAG, "Executing addBundleToPlaylist: " + data.toString() );
		AddBundleToPlaylistAction action = new AddBundleToPlaylistAction( this.context, data );
		Boolean response = (Boolean) action.execute();
		return response.booleanValue();
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#addTrackToPlaylist(java.util.Hashtable)
	 */
	public boolean addTrackToPlaylist(Hashtable data) throws APIException {
		// The log line requires non-null data.
		PMPELogger.getInstance().info(TAG, "Executing addTrackToPlaylist: " + data.toString() );
		AddTrackToPlaylistAction action = new AddTrackToPlaylistAction( this.context, data );
		Boolean response = (Boolean) action.execute();
		return response.booleanValue();
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#removeTrackFromPlaylist(java.lang.String, java.lang.String)
	 */
	public boolean removeTrackFromPlaylist(String bundleId, String trackId)
			throws APIException {
		PMPELogger.getInstance().info(TAG, "Executing removeTrackFromPlaylist: " + bundleId + ", " + trackId );
		// The bundle id and track id are passed in the order given.
		RemoveTrackFromPlaylistAction action = new RemoveTrackFromPlaylistAction( this.context, bundleId, trackId );
		Boolean response = (Boolean) action.execute();
		return response.booleanValue();
	}

	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#removeAllFromPlaylist()
	 */
	public boolean removeAllFromPlaylist() throws APIException {
		PMPELogger.getInstance().info(TAG, "Executing removeAllFromPlaylist" );
		// Returns the action's Boolean result.
		RemoveAllFromPlaylistAction action = new RemoveAllFromPlaylistAction( this.context );
		Boolean response = (Boolean) action.execute();
		return response.booleanValue();
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#resortPlaylist(java.util.Vector)
	 */
	public boolean resortPlaylist(Vector sorts) throws APIException {
		// The sorts Vector is handed to the action as-is and is not logged.
		PMPELogger.getInstance().info(TAG, "Executing resortPlaylist" );
		ResortPlaylistAction action = new ResortPlaylistAction( this.context, sorts );
		Boolean response = (Boolean) action.execute();
		return response.booleanValue();
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#saveFlaggedNotes(java.lang.String, java.lang.String)
	 */
	public boolean saveFlaggedNotes(String flaggedId, String flaggedNotes)
			throws APIException 
	{
		// The notes text is logged in full.
		PMPELogger.getInstance().info(TAG, "Executing saveFlaggedNotes: " + flaggedId + ", " + flaggedNotes );
		SaveFlaggedNotesAction action = new SaveFlaggedNotesAction( this.context, flaggedId, flaggedNotes );
		Boolean response = (Boolean) action.execute();
		return response.booleanValue();
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#sendFeedbackForEncBundle(java.lang.String, java.lang.String, java.lang.String)
	 */
	public boolean sendFeedbackForEncBundle(String encBundle, String encUser, String data)
			throws APIException 
	{
		// All three values are logged verbatim before the action runs.
		PMPELogger.getInstance().info(TAG, "Executing sendFeedbackEncBundle: " + encBundle + ", " + encUser + ", " + data );
		SendFeedbackAction action = new SendFeedbackAction( this.context, encBundle, encUser, data );
		Boolean response = (Boolean) action.execute();
		return response.booleanValue();
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.raldaro.renririx.api.API#addRecentActivity(java.util.Hashtable)
	 */
	public boolean addRecentActivity( Hashtable data ) throws APIException 
	{
		// Unlike the other methods, an APIException is swallowed here and reported as false. The
		// initial true is always overwritten on the success path and the failure path alike.
		boolean ret = true;
		try
		{
			PMPELogger.getInstance().info(TAG, "Executing addRecentActivity: " + data.toString() );
			RecentActivityAction action = new RecentActivityAction( this.context, data );
			
			Boolean response = (Boolean) action.execute();
			ret = response.booleanValue();
		}
		catch( APIException ex )
		{
			// A warning is logged only for this one error code; any other APIException code also
			// yields false, but silently. Runtime exceptions, such as one from null data, still
			// propagate.
			if( ex.getErrorCode() == APIException.ADD_RECENT_ACTIVITY_ERROR_CODE )
			{
				PMPELogger.getInstance().warning(TAG, "Add Recent Activity does not exist on the server");
			}
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Called to test the various adapters on the device
	 * @throws APIException
	 */
	public void testAdapters(String recordLabelUrl, String bundleUrl) throws APIException {
		
		// Runs two probes with the same adapter instances: an XML fetch-and-parse, then a JSON
		// fetch-and-parse.
		InputStream is = null;
		JSONAdapterObject jsonObj = null;
		
		try
		{
			/* test parsing out an xml doc */
			connectionAdapter.connect(recordLabelUrl, false);
			// The User-Agent is set only on this first connection; the second request below is
			// sent without it.
			connectionAdapter.setRequestProperty("User-Agent", this.context.getUserAgent());
			is = connectionAdapter.getInputStream();
			// Parse events go to a TestAdapterHandler; a parse failure throws and is wrapped
			// below.
			xmlDocumentAdapter.parse(new InputSource(is), new TestAdapterHandler());
			// The stream and connection are closed before the same connection adapter is reused
			// for the second URL.
			is.close();
			connectionAdapter.close();
			
			//exceptions will be thrown out if the adapters are not working.
			//we just want to test the json adapter now
			connectionAdapter.connect(bundleUrl, false);
			is = connectionAdapter.getInputStream();
			// The whole response body is read into a String before the JSON adapter parses it.
			String str = Utils.read(is);
			jsonObj = jsonAdapter.parse(str);
			// The probe expects a top-level "items" member, and the logged class name shows which
			// JSON implementation answered.
			jsonObj = jsonObj.getJSONObject("items");
			
			PMPELogger.getInstance().info(TAG, "JSON object: " + jsonObj.getClass().getName());
			
			connectionAdapter.close();
		}
		catch(Exception ex)
		{
			// Every exception, runtime ones included, is rethrown as an APIException carrying only
			// its text.
			throw new APIException(ex.toString());
		}
		finally
		{
			// Runs on success and failure so the open input stream and connection are always
			// released.
			Utils.closeStreams(is,null,connectionAdapter);
		}
	}

}
