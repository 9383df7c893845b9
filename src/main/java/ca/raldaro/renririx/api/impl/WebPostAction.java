package ca.raldaro.renririx.api.impl;

/**
 * Additional methods for making POST requests
 *
 */
public interface WebPostAction 
{
	/**
	 * The request payload to be posted
	 * @return Request payload
	 */
	public String getRequestPayload();
	
	/**
	 * The content/mime type of the payload
	 * @return Content/mime
	 */
	public String getContentType();
}
