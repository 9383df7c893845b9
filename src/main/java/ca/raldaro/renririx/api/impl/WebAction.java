/*
 * Contract for one request: build a URL path, decide on authentication, execute it, and convert
 * the response text.
 */
package ca.raldaro.renririx.api.impl;

import ca.raldaro.renririx.api.APIException;

public interface WebAction
{
	public Object execute() throws APIException;
	
	public boolean authenticationRequired();
	
	public String getURLPath();
	
	public Object handleContent(String content) throws APIException;
	
}
