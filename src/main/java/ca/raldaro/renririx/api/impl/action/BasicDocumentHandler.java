/*
 * Logs each SAX parse callback through PMPELogger and then defers to DefaultHandler's behaviour,
 * while collecting element text for subclasses. Character data gathers in one shared buffer that
 * each start tag clears, so a subclass reading it as an element ends sees only the text written
 * since the most recent start tag. BaseWebAction.handleXML runs the parse over the response body
 * and calls getResults only after parse returns. A subclass supplies getResults and builds its
 * result from the callbacks it overrides.
 */
package ca.raldaro.renririx.api.impl.action;

import ca.raldaro.renririx.PMPELogger;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BasicDocumentHandler extends DefaultHandler
{
    public static String TAG = ca.raldaro.renririx.api.impl.action.BasicDocumentHandler.class.getName();

    /**
     * Not cleared at end tags, so mixed content carries over: for <a>x<b>y</b>z</a> the buffer
     * holds "y" at </b> and "yz" at </a>, because the start of <b> discarded "x".
     */
    protected StringBuffer content = new StringBuffer();

    protected BasicDocumentHandler()
    {
    }

    /**
     * Provides back the results of executing a query. This method is supposed
     * to be called once the document has been completely parsed and the action
     * completed.
     * 
     * @return An object representing the results of the action execution.
     */

    public abstract Object getResults();

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        PMPELogger.getInstance().info(TAG, "characters");
        super.characters(ch, start, length);
        // A parser may split one text node across several calls, so text is appended rather than
        // replaced to keep the whole value.
        content.append(ch, start, length);
    }

    public void endDocument() throws SAXException
    {
        PMPELogger.getInstance().info(TAG, "endDocument");
        super.endDocument();
    }

    public void endElement(String uri, String localName, String name) throws SAXException
    {
        PMPELogger.getInstance().info(TAG, "endElement: " + name);
        super.endElement(uri, localName, name);
    }

    public void endPrefixMapping(String prefix) throws SAXException
    {
        PMPELogger.getInstance().info(TAG, "endPrefixMapping: " + prefix);
        super.endPrefixMapping(prefix);
    }

    public void error(SAXParseException exception) throws SAXException
    {
        PMPELogger.getInstance().info(TAG, "error: " + exception);
        // DefaultHandler.error does nothing, so recoverable errors are only logged and parsing
        // goes on.
        super.error(exception);
    }

    public void fatalError(SAXParseException exception) throws SAXException
    {
        PMPELogger.getInstance().info(TAG, "fatal: " + exception);
        // DefaultHandler.fatalError throws the exception, which stops the parse; handleXML then
        // rethrows it wrapped in an APIException.
        super.fatalError(exception);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        PMPELogger.getInstance().info(TAG, "ignorableWhitespace");
        super.ignorableWhitespace(ch, start, length);
    }

    public void notationDecl(String name, String publicId, String systemId) throws SAXException
    {
        PMPELogger.getInstance().info(TAG, "notationalDecl");
        super.notationDecl(name, publicId, systemId);
    }

    public void processingInstruction(String target, String data) throws SAXException
    {
        PMPELogger.getInstance().info(TAG, "processingInstruction");
        super.processingInstruction(target, data);
    }

    public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
    {
        PMPELogger.getInstance().info(TAG, "resolveEntity");
        // DefaultHandler returns null here, letting the parser resolve entities its own way.
        return super.resolveEntity(publicId, systemId);
    }

    public void setDocumentLocator(Locator locator)
    {
        PMPELogger.getInstance().info(TAG, "setDocumentLocator");
        super.setDocumentLocator(locator);
    }

    public void skippedEntity(String name) throws SAXException
    {
        PMPELogger.getInstance().info(TAG, "skippedEntity: " + name);
        super.skippedEntity(name);
    }

    public void startDocument() throws SAXException
    {
        PMPELogger.getInstance().info(TAG, "startDocument");
        super.startDocument();
    }

    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException
    {
        PMPELogger.getInstance().info(TAG, "startElement: " + name);
        super.startElement(uri, localName, name, atts);

        // Cleared on every start tag, including container elements, which is why a parent's text
        // before a child is lost.
        content.setLength(0);
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        PMPELogger.getInstance().info(TAG, "startPrefixMapping");
        super.startPrefixMapping(prefix, uri);
    }

    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException
    {
        PMPELogger.getInstance().info(TAG, "unparsedEntityDecl");
        super.unparsedEntityDecl(name, publicId, systemId, notationName);
    }

    public void warning(SAXParseException exception) throws SAXException
    {
        PMPELogger.getInstance().info(TAG, "warning: " + exception.toString());
        super.warning(exception);
    }
}
