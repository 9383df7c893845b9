/*
 * Stores and reads app data in a local SQLite database through Android's SQLiteOpenHelper.
 * initialize must run first to store the Context. openOrCreateDatabase then builds the helper,
 * which executeQuery, isPersisted, insertOrUpdate, delete and close all use to reach the database.
 * On first open the helper creates the tables from DatabaseHelper's scripts. executeQuery turns
 * each result row into a Hashtable keyed by column name, reading each column with the type given
 * by typesLookup. insertOrUpdate asks isPersisted whether a row with the same id exists, then runs
 * the insert or update SQL that DatabaseHelper builds.
 */
package ca.raldaro.renririx.api.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ca.raldaro.renririx.DatabaseException;
import ca.raldaro.renririx.DatabaseHelper;
import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.adapter.DatabaseAdapter;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class AndroidDatabaseAdapter implements DatabaseAdapter {

	/**
	 * Java type that executeQuery reads a column's value as.
	 */
	private enum Types {
		FIELD_STRING_TYPE,
		FIELD_INTEGER_TYPE,
		FIELD_FLOAT_TYPE
	};
	
	private static final String TAG = AndroidDatabaseAdapter.class.getName();
	
	public static final String DATABASE_CREATE_CONTEXT = "android.renririx.database.create.context";
	
	private Context context;
	private SQLiteOpenHelper helper;
	/**
	 * Maps a column name to its read type; only list_order is registered, so it comes back as an
	 * Integer and every other column as a String.
	 */
	private Map<String, Types> typesLookup = new HashMap<String, Types>();
	
	public AndroidDatabaseAdapter() {
		typesLookup.put("list_order", Types.FIELD_INTEGER_TYPE);
	}
	
	@Override
	public void initialize(Object options) {
		PMPELogger.getInstance().info(TAG, "Initializing database.");
		Hashtable h = (Hashtable)options;
		// options must be a Hashtable holding the Context under DATABASE_CREATE_CONTEXT; any other
		// type fails the cast with ClassCastException.
		context = (Context)h.get(DATABASE_CREATE_CONTEXT);
	}
	
	@Override
	public void close() throws DatabaseException {
		try {
			// A SQLException here is logged and not passed on to the caller.
			helper.close();
		} catch(SQLException ex) {
			PMPELogger.getInstance().info(TAG, ex.toString());
		}
	}

	@Override
	public boolean openOrCreateDatabase(String[] createScripts)
			throws DatabaseException {
		boolean success = false;
		try {
			// Building the helper does not open the file; SQLiteOpenHelper creates or opens it on
			// the first getWritableDatabase or getReadableDatabase call, so errors in the create
			// scripts surface there rather than here.
			helper = new DatabaseAdapterHelper(context);
			success = true;
		} catch(SQLException ex) {
			PMPELogger.getInstance().info(TAG, ex.toString());
		}
		return success;
	}

	@Override
	public Vector executeQuery(String sql, Object[] parameters)
			throws DatabaseException {

		// Each parameter is bound as its toString() text, so elements must be non-null; an Integer
		// 5 is bound as "5".
		String[] param = new String[parameters.length];
		for (int i=0;i<parameters.length;i++) {
			param[i] = parameters[i].toString();
		}
		
		SQLiteDatabase database = helper.getWritableDatabase();
		Cursor cursor = null;
		try {	
			cursor = database.rawQuery(sql,param);
			System.out.println(cursor.getCount());
			Vector results = new Vector();
			// For a row with list_order 2 and name 'a', this builds {list_order=Integer 2,
			// name="a"}; rows are added to results in cursor order.
			while(cursor.moveToNext()) {
				Hashtable values = new Hashtable();
				String columns[] = cursor.getColumnNames();
				for (String column : columns) {
					int i = cursor.getColumnIndex(column);
					//default to string type for columns without a known type
					Types type = typesLookup.get(column);
					if (type == null) {
						type = Types.FIELD_STRING_TYPE;
					}
					Object value = null;
					switch(type) {
						case FIELD_STRING_TYPE:
							value = cursor.getString(i);
							break;
						case FIELD_INTEGER_TYPE:
							value = cursor.getInt(i);
							break;
						case FIELD_FLOAT_TYPE:
							value = cursor.getDouble(i);
							break;
						default:
							PMPELogger.getInstance().info(TAG,"Type: "+type+" not supported.");
							break;
					}
					// Hashtable rejects null values, so a SQL NULL in a column, or an unsupported
					// type, leaves the column out; the row's getters then return null for it.
					if (value != null)
						values.put(column, value);
				}
				results.addElement(values);
			}
			return results;
		} catch(SQLException ex) {
			throw new DatabaseException(ex.toString());
		} finally {
			// Closing the cursor in finally releases it whether the loop ends normally or a
			// SQLException is rethrown as DatabaseException.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void insertOrUpdate(Hashtable values, String tableName, String idName)
			throws DatabaseException {		
		String sql;
		// isPersisted throws when values has no entry for idName, so a row needs its id before it
		// can be saved.
		if (!isPersisted(values, tableName, idName)) {
			sql = DatabaseHelper.buildInsertSql(values, tableName, idName);
		} else {
			sql = DatabaseHelper.buildUpdateSql(values, tableName, idName);
		}
		PMPELogger.getInstance().info(TAG, sql);
		SQLiteDatabase database = helper.getReadableDatabase();
		try {	
			database.execSQL(sql);
		} catch(SQLException ex) {
			throw new DatabaseException(ex.toString());
		}
	}

	/**
	 * Returns true when at least one row in tableName has idName equal to the id held in values.
	 */
	public boolean isPersisted(Hashtable values, String tableName, String idName) throws DatabaseException {
		boolean persisted = false;
		//lookup if the object is already in the database
		StringBuffer sql = new StringBuffer("select " + idName + " from " + tableName + " where " + idName + " = ");
		Object idValue = values.get(idName);
		if (idValue == null) {
			throw new DatabaseException("No value provided for " + idName);
		}
		//numbers go in as they are, anything else as an escaped literal
		if (idValue instanceof Number) {
			sql.append(idValue);
		} else {
			// sqlEscapeString wraps the text in single quotes and doubles any quote inside it, so
			// it's becomes 'it''s'; a Number such as 42 is appended as plain 42.
			sql.append(DatabaseUtils.sqlEscapeString(idValue.toString()));
		}
		PMPELogger.getInstance().info(TAG, sql.toString());
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql.toString(), new String[]{});
			int rows = cursor.getCount();
			if (rows > 0) {
				persisted = true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return persisted;
	}
	
	@Override
	public void insertOrUpdate(Vector objectList, String tableName, String idName)
			throws DatabaseException {
		// Saves each Hashtable in list order; an exception stops the loop, and rows already
		// written stay, since no transaction wraps the calls.
		for (int i=0;i<objectList.size();i++) {
			Hashtable h = (Hashtable)objectList.elementAt(i);
			insertOrUpdate(h,tableName,idName);
		}
	}

	@Override
	public void delete(String tableName, String[] identifiers,
			Object[] identifierValues) throws DatabaseException {
		// Adds one "identifier = ?" test per identifier, joined by and: {a, b} gives "delete from
		// t where a = ? and b = ?". With null or empty identifiers no where clause is added and
		// every row of the table is deleted. identifierValues must be at least as long as
		// identifiers.
		StringBuffer sql = new StringBuffer("delete from " + tableName);
		Object[] bindArgs = new Object[0];
		if (identifiers != null && identifiers.length > 0) {
			bindArgs = new Object[identifiers.length];
			sql.append(" where ");
			for (int i=0;i<identifiers.length;i++) {
				String identifier = identifiers[i];
				Object identifierValue = identifierValues[i];
				if (i!=0){
					sql.append(" and ");
				}
				sql.append(identifier).append(" = ?");
				// Values are bound as text through String.valueOf, so a null value binds the
				// string "null".
				bindArgs[i] = String.valueOf(identifierValue);
			}
		}
		SQLiteDatabase database = helper.getReadableDatabase();
		try {	
			database.execSQL(sql.toString(), bindArgs);
		} catch(SQLException ex) {
			throw new DatabaseException(ex.toString());
		}
	}

	/**
	 * Opens renririx.db at version 1; SQLiteOpenHelper calls onCreate when the database is new and
	 * onUpgrade when DATABASE_VERSION is above the stored version.
	 */
	private static class DatabaseAdapterHelper extends SQLiteOpenHelper {
	
		private static final String TAG = DatabaseAdapterHelper.class.getName();
		private static final String DATABASE_NAME = "renririx.db";
		private static final int DATABASE_VERSION = 1;
		
		public DatabaseAdapterHelper(Context context) {
			this(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		public DatabaseAdapterHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			String[] scripts = DatabaseHelper.getCreateTableScripts();
			for (String script : scripts) {
				db.execSQL(script);
			}
		}
	
		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			PMPELogger.getInstance().info(TAG, "Upgrading from "+oldVersion+" to "+newVersion);
			// An upgrade drops each table named by DatabaseHelper.getTableNames and recreates them
			// through onCreate, so the stored data is lost.
			String[] tables = DatabaseHelper.getTableNames();
			for (String table : tables) {
				StringBuffer scripts = new StringBuffer();
				scripts.append("drop table if exists ");
				scripts.append(table);
				db.execSQL(scripts.toString());
			}
			onCreate(db);
		}
	}

}
