/*
 * Contract for turning one parsed JSON object into a result, or an APIException.
 */
package ca.raldaro.renririx.api.impl;

import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.api.APIException;

public interface JSONWebAction {
	Object handleJSONObject(JSONAdapterObject jsonObject)
			throws APIException;
}
