/*
 * Builds SQL text for the tracks and track_list tables: creation scripts, insert and update
 * statements assembled from a property Hashtable, and parameterized selects whose ? placeholders
 * the caller binds in order. Insert and update put values inline as literals and quote strings by
 * doubling single quotes, while the selects leave values to the adapter's bound parameters.
 */
package ca.raldaro.renririx;

import java.util.Enumeration;
import java.util.Hashtable;

public class DatabaseHelper {

	/**
	 * Returns the tracks script first, then track_list; "if not exists" lets the scripts run
	 * against a database that already has the tables.
	 */
	public static String[] getCreateTableScripts() {
		
		String tracks = "create table if not exists tracks " +
						"(  track_id varchar(255) primary key," +
						"  bundle_id varchar(255)," +
						"  track_title varchar(500)," +
						"  track_artist varchar(100)," +
						"  track_url varchar(1024)," +
						"  export_url varchar(1024)," +
						"   small_image varchar(1024)," +
						"   large_image varchar(1024)," +
						"   album varchar(500)," +
						"   labels varchar(1024)," +
						"   total_time varchar(255)," +
						"   file_path varchar(500)," +
						"   bundle_title varchar(500)," +
						"  track_sn integer" +
						")";
			
		String trackLists = "create table if not exists track_list" +
							" (  list_id varchar(255) primary key," +
							"  list_order integer," +
							"  track_id varchar(255)," +
							"  list_name varchar(255)" +
							")";
		
		return new String [] {  tracks, trackLists };

	}
	
	/**
	 * Same table order as getCreateTableScripts.
	 */
	public static String[] getTableNames() {
		return new String [] { "tracks", "track_list" };
	}

	/**
	 * The id column always comes first, and the remaining keys follow in Hashtable enumeration
	 * order, which is not fixed. Example: {track_id="a'b", track_sn=3} with idName track_id gives
	 * insert into tracks (track_id,track_sn) values ('a''b',3).
	 */
	public static String buildInsertSql(Hashtable properties, String tableName, String idName) throws DatabaseException {
		Object idValue = properties.get(idName);
		if (idValue == null)
			throw new DatabaseException ("No id value provided.");

		StringBuffer sql = new StringBuffer ("insert into ");
		StringBuffer columnSql = new StringBuffer();
		StringBuffer valueSql = new StringBuffer();
		columnSql.append(idName);
		// Only String values are quoted here; any other type is appended through its toString, so
		// an Integer becomes a bare number.
		if (idValue instanceof String) {
			valueSql.append(quote(idValue));
		} else {
			valueSql.append(idValue);
		}
		Enumeration e = properties.keys();
		while(e.hasMoreElements()) {
			Object key = e.nextElement();
			// The id was already written first, so it is skipped to avoid a duplicate column.
			if (!key.equals(idName)) {
				Object value = properties.get(key);
				
				columnSql.append(",").append(key);
				if (value instanceof String) {
					valueSql.append(",").append(quote(value));
				} else {
					valueSql.append(",").append(value);
				}
			}
		}
		sql.append(tableName).append(" (").append(columnSql.toString()).append(") ");
		sql.append("values (").append(valueSql.toString()).append(")");
		
		return sql.toString();
	}
	
	/**
	 * Unlike the insert, only Integer values go unquoted; every other value, including non-String
	 * numbers, is written as a quoted literal.
	 */
	public static String buildUpdateSql(Hashtable properties, String tableName, String idName) throws DatabaseException {
		Object idValue = properties.get(idName);
		if (idValue == null)
			throw new DatabaseException ("No id value provided.");

		StringBuffer sql = new StringBuffer("update ").append(tableName).append(" set ");
		Enumeration e = properties.keys();
		while(e.hasMoreElements()) {
			Object key = e.nextElement();
			if (!key.equals(idName)) {
				Object value = properties.get(key);
				if (value instanceof Integer) {
					sql.append(key).append(" = ").append(value).append(", ");
				} else {
					sql.append(key).append(" = ").append(quote(value)).append(", ");
				}
			}
		}
		// drop the comma after the last assignment
		int length = sql.length();
		// This removes only the comma, so the trailing space stays and separates the last
		// assignment from " where".
		sql.delete(length-2, length-1);
		// The id is quoted whatever its type, so an Integer id 7 is written as '7'.
		sql.append(" where ").append(idName).append(" = ").append(quote(idValue));
		return sql.toString();
		
	}

	/**
	 * Example: O'Neil becomes 'O''Neil', so an embedded quote cannot end the literal early.
	 */
	private static String quote(Object value) {
		return new StringBuffer("'").append(String.valueOf(value).replace("'", "''")).append("'").toString();
	}
	
	/**
	 * Binds list name then bundle id, and sorts by track_sn instead of the list's own order.
	 */
	public static String getTrackListBundleIDSql() {
		return "select tracks.*, track_list.list_id, track_list.list_order, track_list.list_name " + 
			"from track_list, tracks " +
			"where list_name = ? " +
			"and bundle_id = ?" +
			"and track_list.track_id = tracks.track_id " +
			"order by track_sn";			
	}
	
	/**
	 * One parameter, the list name; rows come back in list_order.
	 */
	public static String getTrackListSql() {

		return "select tracks.*, track_list.list_id, track_list.list_order, track_list.list_name " + 
						"from track_list, tracks " +
						"where list_name = ? " +
						"and track_list.track_id = tracks.track_id " +
						"order by list_order";
		
	}
	
	// one row per bundle, followed by every single track (bundle_id '0')
	public static String getBundleListSql() {
		
		// Both placeholders take the list name; group by bundle_id collapses each non-single
		// bundle to one row, and the final order by list_order applies to the whole union.
		return "select * from track_list " + 
			"left join tracks on (track_list.track_id = tracks.track_id) " +
			"where track_list.list_name = ? and tracks.bundle_id != '0' " +
			"group by tracks.bundle_id " +
			"UNION ALL " +
			"select * from track_list " + 
			"left join tracks on (track_list.track_id = tracks.track_id) " +
			"where track_list.list_name = ? and tracks.bundle_id = '0' " +
			"order by list_order";
		
	}
	
	/**
	 * Binds list name then track id, returning that one track's rows in the list.
	 */
	public static String getSinglesListSql() {
		
		return "select * from track_list " + 
			"left join tracks on (track_list.track_id = tracks.track_id) " +
			"where track_list.list_name = ? and tracks.track_id = ?";
		
	}

}
