/*
 * Runs SAX parsing for the API's XML responses, delivering events to the caller's DefaultHandler.
 * The constructor builds one parser and tries to switch off external entity resolution. Both parse
 * overloads reuse that parser and report SAX or I/O failures as APIException.
 */
package ca.raldaro.renririx.api.adapter;

import ca.raldaro.renririx.adapter.XMLDocumentAdapter;
import ca.raldaro.renririx.api.APIException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AndroidXMLDocumentAdapter implements XMLDocumentAdapter {
	
	private SAXParser parser;
	
	/**
	 * A configuration or SAX failure here is printed, not thrown, and parser stays null.
	 */
	public AndroidXMLDocumentAdapter() {
		try {
			parser = SAXParserFactory.newInstance().newSAXParser();
			disableExternalEntities(parser);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	
	//keep the parser from resolving external entities where it supports turning that off
	private static void disableExternalEntities(SAXParser parser) {
		// Each feature is set in its own try, so a parser that rejects one still gets the other
		// turned off.
		String[] features = {
			"http://xml.org/sax/features/external-general-entities",
			"http://xml.org/sax/features/external-parameter-entities"
		};
		for (String feature : features) {
			try {
				parser.getXMLReader().setFeature(feature, false);
			} catch (SAXException e) {
				//feature not supported by this parser
			}
		}
	}
	
	/**
	 * The handler receives events up to the point of any failure; SAX and I/O errors both reach
	 * the caller as APIException carrying the exception text.
	 */
	@Override
	public void parse(InputSource source, DefaultHandler handler)
			throws APIException {
		try {
			parser.parse(source,handler);
		} catch (SAXException e) {
			throw new APIException(e.toString());
		} catch (IOException e) {
			throw new APIException(e.toString());
		}
		
	}

	@Override
	public void parse(InputStream source, DefaultHandler handler)
			throws APIException {
		try {
			parser.parse(source,handler);
		} catch (SAXException e) {
			throw new APIException(e.toString());
		} catch (IOException e) {
			throw new APIException(e.toString());
		}
	}

}
