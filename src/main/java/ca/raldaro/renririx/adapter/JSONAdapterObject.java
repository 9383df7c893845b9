/*
 * Declares key-based reads from a parsed JSON object, mirroring the typed getters of
 * JSONAdapterArray.
 */
package ca.raldaro.renririx.adapter;

import ca.raldaro.renririx.api.APIException;

public interface JSONAdapterObject {

	public Object get(String inKey) throws APIException;

	public boolean getBoolean(String inKey) throws APIException;

	public double getDouble(String inKey) throws APIException;
	
	public int getInt(String inKey) throws APIException;

	public JSONAdapterArray getJSONArray(String inKey) throws APIException;

	public JSONAdapterObject getJSONObject(String inKey) throws APIException;
	
	public long getLong(String inKey) throws APIException;

	public String getString(String inKey) throws APIException;

	/**
	 * has and isNull declare no exception, so a key can be tested before calling a getter that may
	 * throw; keys lists the entry names.
	 */
	public boolean has(String inKey);

	public boolean isNull(String inKey);

	public String[] keys();

}
