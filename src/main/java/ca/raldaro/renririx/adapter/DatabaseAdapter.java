/*
 * Declares a database contract: initialize with a context, open or create from table-creation
 * statements, query SQL with bound values into a Vector, delete by column names and values, and
 * insert or update one Hashtable row or a Vector of them keyed by a unique id column.
 */
package ca.raldaro.renririx.adapter;

import ca.raldaro.renririx.DatabaseException;

import java.util.Hashtable;
import java.util.Vector;

public interface DatabaseAdapter {

	public void close() throws DatabaseException;

	public void delete(String inTableName, String[] inWhereClauseColumnNames, Object[] inWhereClauseColumnValues)
			throws DatabaseException;

	public Vector executeQuery(String inSQL, Object[] inWhereClauseColumnValues) throws DatabaseException;

	public void initialize(Object inContext);

	public void insertOrUpdate(Hashtable inColumNameToValuesHashtable, String inTableName, String inUniqueIdColumnName)
			throws DatabaseException;

	public void insertOrUpdate(Vector inListOfColumNameToValuesHashtables, String inTableName,
			String inUniqueIdColumnName) throws DatabaseException;

	public boolean openOrCreateDatabase(String[] inCreateTableStatements) throws DatabaseException;

}
