/*
 * Web action whose response is parsed by the handler this returns.
 */
package ca.raldaro.renririx.api.impl;

import ca.raldaro.renririx.api.impl.action.BasicDocumentHandler;

public interface XMLWebAction extends WebAction
{
	public BasicDocumentHandler getDocumentHandler();
}
