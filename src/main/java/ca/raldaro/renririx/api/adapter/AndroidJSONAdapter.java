/*
 * Parses JSON text into an org.json JSONObject and wraps it in AndroidJSONAdapterObject; malformed
 * text, or text whose top level is not an object, becomes an APIException.
 */
package ca.raldaro.renririx.api.adapter;

import ca.raldaro.renririx.adapter.JSONAdapter;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidJSONAdapter implements JSONAdapter {

	@Override
	public JSONAdapterObject parse(String json) throws APIException {
		try {
			JSONObject o = new JSONObject(json);
			return new AndroidJSONAdapterObject(o);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}

}
