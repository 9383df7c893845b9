/*
 * Declares SAX-style parsing that feeds an InputSource or an InputStream to a DefaultHandler,
 * reporting failures as APIException.
 */
package ca.raldaro.renririx.adapter;

import ca.raldaro.renririx.api.APIException;

import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public interface XMLDocumentAdapter {

	public void parse(InputSource inInputSource, DefaultHandler inHandler) throws APIException;

	public void parse(InputStream inInputStream, DefaultHandler inHandler) throws APIException;

}
