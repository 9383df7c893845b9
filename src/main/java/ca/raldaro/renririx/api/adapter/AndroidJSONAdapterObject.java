/*
 * Wraps an org.json JSONObject behind the JSONAdapterObject interface. Each getter looks up the
 * key, converts the value to the asked type, and turns a JSONException into an APIException
 * carrying the exception text. A missing key or an unconvertible value therefore surfaces as
 * APIException. Nested arrays and objects are returned in new adapters around the same org.json
 * instances. has, isNull and keys never throw, so callers can probe optional fields before reading
 * them.
 */
package ca.raldaro.renririx.api.adapter;

import ca.raldaro.renririx.adapter.JSONAdapterArray;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidJSONAdapterObject implements JSONAdapterObject {
	
	private JSONObject base;
	
	public AndroidJSONAdapterObject(JSONObject base) {
		this.base = base;
	}
	
	@Override
	public Object get(String key) throws APIException {
		try {
			return base.get(key);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}
	
	@Override
	public boolean getBoolean(String key) throws APIException {
		try {
			return base.getBoolean(key);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}
	
	@Override
	public double getDouble(String key) throws APIException {
		try {
			return base.getDouble(key);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}
	
	@Override
	public int getInt(String key) throws APIException {
		try {
			return base.getInt(key);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}
	
	@Override
	public long getLong(String key) throws APIException {
		try {
			return base.getLong(key);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}
	
	@Override
	public String getString(String key) throws APIException {
		try {
			return base.getString(key);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}
	
	@Override
	public JSONAdapterArray getJSONArray(String key) throws APIException {
		try {
			JSONArray o = base.getJSONArray(key);
			return new AndroidJSONAdapterArray(o);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}
	
	@Override
	public JSONAdapterObject getJSONObject(String key) throws APIException {		
		try {
			JSONObject o = base.getJSONObject(key);
			return new AndroidJSONAdapterObject(o);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}
	
	/**
	 * has is true for a key whose value is JSON null, while isNull is true both for a null value
	 * and for a missing key, so isNull is the check to use before a typed getter on an optional
	 * field.
	 */
	@Override
	public boolean has(String key) {
		return base.has(key);
	}
	
	@Override
	public boolean isNull(String key) {
		return base.isNull(key);
	}
	
	/**
	 * Copies the key iterator into an array; an empty object gives an empty array.
	 */
	@Override
	public String[] keys() {	
		List<String> list = new ArrayList<String>();
		Iterator<String> i = base.keys();
		while(i.hasNext()) {
			String key = i.next();
			list.add(key);
		}
		
		return list.toArray(new String[list.size()]);
			
	}
	
}
