/*
 * Declares index-based reads from a parsed JSON array: typed getters that may throw APIException,
 * with nested arrays and objects returned as adapter types, plus isNull and length, which declare
 * no exception.
 */
package ca.raldaro.renririx.adapter;

import ca.raldaro.renririx.api.APIException;

public interface JSONAdapterArray {

	public Object get(int inIndex) throws APIException;

	public boolean getBoolean(int inIndex) throws APIException;

	public double getDouble(int inIndex) throws APIException;
	
	public int getInt(int inIndex) throws APIException;

	public JSONAdapterArray getJSONArray(int inIndex) throws APIException;

	public JSONAdapterObject getJSONObject(int inIndex) throws APIException;
	
	public long getLong(int inIndex) throws APIException;

	public String getString(int inIndex) throws APIException;

	public boolean isNull(int inIndex);

	public int length();

}
