/*
 * Wraps an org.json JSONArray behind the JSONAdapterArray interface. Each typed getter delegates
 * to the array and turns a JSONException, such as an index out of range or a value that cannot be
 * converted, into an APIException carrying the exception text. Nested arrays and objects come back
 * in new adapters around the same org.json instances, so changes made through one view show in the
 * other.
 */
package ca.raldaro.renririx.api.adapter;

import ca.raldaro.renririx.adapter.JSONAdapterArray;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidJSONAdapterArray implements JSONAdapterArray {
	
	private JSONArray base;
	
	public AndroidJSONAdapterArray(JSONArray base) {
		this.base = base;
	}
	
	@Override
	public int length() {	
		return base.length();
	}
	
	/**
	 * Returns the raw org.json element, which can be a JSONObject, a JSONArray or JSONObject.NULL
	 * rather than an adapter, so callers must check its type.
	 */
	@Override
	public Object get(int i) throws APIException {
		try {
			return base.get(i);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}
	
	@Override
	public boolean getBoolean(int i) throws APIException {
		try {
			return base.getBoolean(i);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}
	
	@Override
	public double getDouble(int i) throws APIException {
		try {
			return base.getDouble(i);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}
	
	/**
	 * org.json converts the value here: a double is cut to its integer part and a numeric string
	 * is parsed, so 2.7 and "2" both give 2.
	 */
	@Override
	public int getInt(int i) throws APIException {
		try {
			return base.getInt(i);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}
	
	@Override
	public long getLong(int i) throws APIException {
		try {
			return base.getLong(i);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}
	
	@Override
	public String getString(int i) throws APIException {
		try {
			return base.getString(i);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}
	
	@Override
	public JSONAdapterArray getJSONArray(int i) throws APIException {
		try {
			JSONArray o = base.getJSONArray(i);
			return new AndroidJSONAdapterArray(o);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}
	
	@Override
	public JSONAdapterObject getJSONObject(int i) throws APIException {		
		try {
			JSONObject o = base.getJSONObject(i);
			return new AndroidJSONAdapterObject(o);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}
	
	
	/**
	 * True both for a JSON null and for an index past the end; unlike the getters, it does not
	 * throw.
	 */
	@Override
	public boolean isNull(int i) {
		return base.isNull(i);
	}
	
}
