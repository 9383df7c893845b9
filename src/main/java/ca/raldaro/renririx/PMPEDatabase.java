/*
 * Singleton front to a DatabaseAdapter loaded by class name from Environment; on first use it
 * creates the tracks and track_list tables. Query methods turn result rows into bundle and track
 * lists, and the save methods write tracks and list membership back. Saving a track list deletes
 * removed entries, saves each track, then upserts one track_list row per track with its position
 * as list_order. cleanup closes the adapter and clears the singleton so the next getInstance
 * builds a new one.
 */
package ca.raldaro.renririx;

import ca.raldaro.renririx.adapter.DatabaseAdapter;

import java.util.Hashtable;
import java.util.Vector;

public class PMPEDatabase {

	private static PMPEDatabase INSTANCE;
	/**
	 * Set by setup and used by every later call, so nothing works before getInstance has
	 * succeeded.
	 */
	private DatabaseAdapter adapter;
    static Class cachedClass;
	private static final String TAG;
    static {
    	Class c = cachedClass;
        if (c == null) {
			try {
			  c = Class.forName("ca.raldaro.renririx.PMPEDatabase");
			} catch (ClassNotFoundException e) {
			  throw new java.lang.NoClassDefFoundError(e.getMessage());
			}
			cachedClass = c;
		}
        TAG = c.getName();
    }

	/**
	 * Setup and table creation happen inside the lock, so there is never a partially initialized
	 * instance published. INSTANCE is set only once both succeed, so a failure is tried again on
	 * the next call.
	 */
	public static synchronized PMPEDatabase getInstance()
			throws DatabaseRuntimeException {
		if (INSTANCE == null) {
			PMPEDatabase database = new PMPEDatabase();
			database.setup();
			database.checkAndCreateDatabase();
			INSTANCE = database;
		}
		return INSTANCE;
	}

	/**
	 * Fails fast when renririx.database.class is missing; init options are passed only when
	 * present, so initialize is skipped otherwise.
	 */
	private void setup() throws DatabaseRuntimeException {

		Environment env = Environment.getInstance();
		String clazz = (String) env.get(Environment.DATABASE_ADAPTER_CLASS);
		if (clazz == null)
			throw new DatabaseRuntimeException(
					"No property: renririx.database.class");

		try {
			// The named class needs a public no-arg constructor; reflection failures are rethrown
			// as DatabaseRuntimeException carrying the original exception text.
			adapter = (DatabaseAdapter) Class.forName(clazz).newInstance();
            Object createOptions = env.get(Environment.DATABASE_INIT_OPTIONS);
            if (createOptions != null) {
            	adapter.initialize(createOptions);
            }
		} catch (InstantiationException e) {
			throw new DatabaseRuntimeException(e.toString());
		} catch (IllegalAccessException e) {
			throw new DatabaseRuntimeException(e.toString());
		} catch (ClassNotFoundException e) {
			throw new DatabaseRuntimeException(e.toString());
		}

	}

	/**
	 * A false return and a DatabaseException both become DatabaseRuntimeException, which reaches
	 * the getInstance caller.
	 */
	private void checkAndCreateDatabase() throws DatabaseRuntimeException {
		String[] createTablesSql = DatabaseHelper.getCreateTableScripts();
		try {
			boolean created = adapter.openOrCreateDatabase(createTablesSql);
			if (!created)
				throw new DatabaseRuntimeException("Unable to create database.");
		} catch (DatabaseException e) {
			throw new DatabaseRuntimeException(e.toString());
		}
	}

	/**
	 * Each row becomes one bundle: its artist comes from track_artist and its image from
	 * large_image.
	 */
	public PMPEBundleList getBundleList (String name) throws DatabaseException {
		String sql = DatabaseHelper.getBundleListSql();
		
		// the query selects bundles and singles separately, each filtered by list name
		Vector results = adapter.executeQuery(sql, new Object [] { name, name } );
		PMPEBundleList list = new PMPEBundleList ();
		for (int i=0;i<results.size();i++) {
			Hashtable tuple = (Hashtable) results.elementAt(i);
			PMPEBundle bundle = new PMPEBundle();
			
			bundle.setBundleId((String) tuple.get("bundle_id"));
			bundle.setLabel((String) tuple.get("labels"));
			bundle.setTitle((String) tuple.get("bundle_title"));
			bundle.setArtist((String) tuple.get("track_artist"));
			bundle.setImageURL((String) tuple.get("large_image"));
			// The query's filters on tracks.bundle_id drop null ids, so each row has a bundle id
			// here; "0" marks a single track, whose track_id is kept as the flagged id.
			if (bundle.getBundleId().equalsIgnoreCase("0"))
				bundle.setFlaggedId((String) tuple.get("track_id"));
			list.addBundle(bundle);
		}
		return list;
	}
	
	/**
	 * Rows arrive in list_order, and each row's Hashtable goes straight to a PMPETrack.
	 */
	public PMPETrackList getTrackList ( String name ) throws DatabaseException {
	
		String sql = DatabaseHelper.getTrackListSql();
		Vector results = adapter.executeQuery (sql, new Object [] { name });
		PMPETrackList list = new PMPETrackList (name);
		Vector tracks = new Vector();
		for (int i=0;i<results.size();i++) {
			Hashtable tuple = (Hashtable) results.elementAt(i);
			PMPETrack track = new PMPETrack (tuple);
			tracks.addElement (track);
		}
		list.setTracks(tracks);
		return list;
	
	}

	/**
	 * Like getTrackList(name), but limited to one bundle and ordered by track_sn.
	 */
	public PMPETrackList getTrackList(String name, String bundleID) throws DatabaseException {
		String sql = DatabaseHelper.getTrackListBundleIDSql();
		Vector results = adapter.executeQuery (sql, new Object [] { name, bundleID});
		PMPETrackList list = new PMPETrackList (name);
		Vector tracks = new Vector();
		for (int i=0;i<results.size();i++) {
			Hashtable tuple = (Hashtable) results.elementAt(i);
			PMPETrack track = new PMPETrack (tuple);
			tracks.addElement (track);
		}
		list.setTracks(tracks);
		return list;
	}
	
	/**
	 * Returns the rows for one track in the named list.
	 */
	public PMPETrackList getTrackListSingle(String name, String trackID) throws DatabaseException {
		String sql = DatabaseHelper.getSinglesListSql();
		Vector results = adapter.executeQuery (sql, new Object [] { name, trackID});
		PMPETrackList list = new PMPETrackList (name);
		Vector tracks = new Vector();
		for (int i=0;i<results.size();i++) {
			Hashtable tuple = (Hashtable) results.elementAt(i);
			PMPETrack track = new PMPETrack (tuple);
			tracks.addElement (track);
		}
		list.setTracks(tracks);
		return list;
	}
	
	/**
	 * Upserts into tracks keyed on track_id, using only the properties the track reports as
	 * persistent.
	 */
	void save(PMPETrack track) throws DatabaseException {
		Hashtable properties = track.getPersistentProperties();
		adapter.insertOrUpdate(properties, "tracks", "track_id");
	}

	void save(PMPETrackList trackList) throws DatabaseException {
		// Deletes match on list name and track id, so every row of a removed track in this list
		// goes, whatever its list_id.
		if (trackList.hasRemoved()) {
			Vector removedList = trackList.getRemovedList();
			String [] keys = new String [] { "list_name", "track_id" };
			for (int i=0;i<removedList.size();i++) {
				PMPETrack current = (PMPETrack) removedList.elementAt(i);
				Object [] values = new Object [] { trackList.getName(), current.getTrackId() };
				adapter.delete("track_list", keys, values);
			}
		}

		Vector tracks = trackList.getTracks();
		Vector objects = new Vector();
		// Each track is saved before its list row is built, and its index becomes list_order:
		// tracks [A,B,C] get 0, 1 and 2.
		for (int i = 0; i < tracks.size(); i++) {
			PMPETrack track = (PMPETrack) tracks.elementAt(i);
			track.save();
			Hashtable properties = trackListProperties(track, i, trackList.getName());
			objects.addElement(properties);
		}

		// An empty list does only the deletions above, with no upsert call.
		if (objects.size() > 0)
			adapter.insertOrUpdate(objects, "track_list", "list_id");
	}

	/**
	 * Unsaved rows get a random UUID as list_id, so every new row has an id of its own.
	 */
	private Hashtable trackListProperties(PMPETrack track, int i, String listName) {
		Hashtable properties = new Hashtable();
		String listId = track.getListId();
		if (listId == null) {
			listId = java.util.UUID.randomUUID().toString();
		}
		properties.put("list_id", listId);
		// Boxed because Hashtable holds objects only.
		properties.put("list_order", new Integer(i));
		properties.put("track_id", track.getTrackId());
		properties.put("list_name", listName);
		
		return properties;
	}

	/**
	 * INSTANCE is cleared only when close succeeds; on failure the error is logged and the same
	 * instance stays in use.
	 */
	public synchronized void cleanup() {
		try {
			adapter.close();
			INSTANCE = null;
		} catch (DatabaseException e) {
			PMPELogger.getInstance().error(TAG, e.toString());
		}
	}

}
