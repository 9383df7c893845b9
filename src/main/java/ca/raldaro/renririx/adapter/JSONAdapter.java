/*
 * Declares parsing a JSON string into a JSONAdapterObject, failing with APIException.
 */
package ca.raldaro.renririx.adapter;

import ca.raldaro.renririx.api.APIException;

public interface JSONAdapter {

	public JSONAdapterObject parse(String inData) throws APIException;

}
