/*
 * Traces SAX parsing: each callback overridden here writes an info-level entry through the
 * PMPELogger singleton and then passes the same arguments to DefaultHandler. The parse result
 * therefore matches a plain DefaultHandler, while the log records the order in which the parser
 * fired events. An instance can be given to any parse call that takes a DefaultHandler, such as
 * those on XMLDocumentAdapter, and no state is kept between callbacks.
 */
package ca.raldaro.renririx.adapter;

import ca.raldaro.renririx.PMPELogger;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class TestAdapterHandler extends DefaultHandler {

	/**
	 * The fully qualified class name serves as the tag for every log entry.
	 */
	private static final String TAG = TestAdapterHandler.class.getName();
	
	/**
	 * Logs only that text arrived, not the characters or their count; a parser may split one text
	 * node across several calls, giving several bare entries.
	 */
	public void characters(char[] inCh, int inStart, int inLength) throws SAXException {
		PMPELogger.getInstance().info(TAG, "characters");
		super.characters(inCh, inStart, inLength);
	}

	public void endDocument() throws SAXException {
		PMPELogger.getInstance().info(TAG, "endDocument");
		super.endDocument();
	}

	public void endElement(String inUri, String inLocalName, String inQName) throws SAXException {
		PMPELogger.getInstance().info(TAG, "endElement: " + inQName);
		super.endElement(inUri, inLocalName, inQName);
	}

	public void endPrefixMapping(String inPrefix) throws SAXException {
		PMPELogger.getInstance().info(TAG, "endPrefixMapping: " + inPrefix);
		super.endPrefixMapping(inPrefix);
	}

	/**
	 * Parse errors are logged at info level, not error; DefaultHandler's error then ignores the
	 * exception, so a recoverable error does not stop parsing.
	 */
	public void error(SAXParseException inException) throws SAXException {
		PMPELogger.getInstance().info(TAG, inException);
		super.error(inException);
	}

	/**
	 * DefaultHandler.fatalError rethrows the exception, so parsing ends right after this entry is
	 * written.
	 */
	public void fatalError(SAXParseException inException) throws SAXException {
		PMPELogger.getInstance().info(TAG, inException);
		super.fatalError(inException);
	}

	public void ignorableWhitespace(char[] inCh, int inStart, int inLength) throws SAXException {
		PMPELogger.getInstance().info(TAG, "ignorableWhitespace");
		super.ignorableWhitespace(inCh, inStart, inLength);
	}

	public void notationDecl(String inName, String inPublicId, String inSystemId) throws SAXException {
		PMPELogger.getInstance().info(TAG, "notationalDecl");
		super.notationDecl(inName, inPublicId, inSystemId);
	}

	public void processingInstruction(String inTarget, String inData) throws SAXException {
		PMPELogger.getInstance().info(TAG, "processingInstruction");
		super.processingInstruction(inTarget, inData);
	}

	/**
	 * DefaultHandler returns null here, which tells the parser to resolve the entity itself.
	 */
	public InputSource resolveEntity(String inPublicId, String inSystemId) throws IOException, SAXException {
		PMPELogger.getInstance().info(TAG, "resolveEntity");
		return super.resolveEntity(inPublicId, inSystemId);
	}

	/**
	 * The locator is passed on but not kept, so the logged entries carry no line or column
	 * positions.
	 */
	public void setDocumentLocator(Locator inLocator) {
		PMPELogger.getInstance().info(TAG, "setDocumentLocator");
		super.setDocumentLocator(inLocator);
	}

	public void skippedEntity(String inName) throws SAXException {
		PMPELogger.getInstance().info(TAG, "skippedEntity: " + inName);
		super.skippedEntity(inName);
	}

	public void startDocument() throws SAXException {
		PMPELogger.getInstance().info(TAG, "startDocument");
		super.startDocument();
	}

	public void startElement(String inUri, String inLocalName, String inQName, Attributes inAttributes)
			throws SAXException {
		PMPELogger.getInstance().info(TAG, "startElement: " + inQName);
		super.startElement(inUri, inLocalName, inQName, inAttributes);
	}

	/**
	 * Unlike endPrefixMapping, this entry omits the prefix and URI.
	 */
	public void startPrefixMapping(String inPrefix, String inUri) throws SAXException {
		PMPELogger.getInstance().info(TAG, "startPrefixMapping");
		super.startPrefixMapping(inPrefix, inUri);
	}

	public void unparsedEntityDecl(String inName, String inPublicId, String inSystemId, String inNotationName)
			throws SAXException {
		PMPELogger.getInstance().info(TAG, "unparsedEntityDecl");
		super.unparsedEntityDecl(inName, inPublicId, inSystemId, inNotationName);
	}

	/**
	 * Warnings are logged and then ignored by DefaultHandler, so parsing continues.
	 */
	public void warning(SAXParseException inException) throws SAXException {
		PMPELogger.getInstance().info(TAG, inException);
		super.warning(inException);
	}

}
