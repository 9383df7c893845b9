/*
 * Builds the login request: the path, an XML body that carries the execution context's device
 * fields together with the credentials, and the text/xml content type. getDocumentHandler returns
 * a new SAX handler on each call. That handler fills a LoginResults from the response's elements
 * and hands it back through getResults.
 */
package ca.raldaro.renririx.api.impl.action;

import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.LoginResults;
import ca.raldaro.renririx.api.impl.WebPostAction;
import ca.raldaro.renririx.api.impl.XMLWebAction;

/**
 * Starts a session by posting an XML request with the device fields and the credentials; the
 * response's elements are read into LoginResults.
 */
public class LoginAction extends BaseWebAction implements XMLWebAction, WebPostAction {

	private String email;
	private String password;

	public LoginAction(ExecutionContext context, String email, String password) {
		super(context);
		this.email = email;
		this.password = password;
	}

	public String getURLPath() {
		return "/player5_logon.php";
	}

	public String getRequestPayload() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version='1.0' encoding='utf-8'?>");
		buffer.append("<request>");
		buffer.append("<platform>").append(this.context.getPlatform()).append("</platform>");
		buffer.append("<product>").append("RenriRix Player").append("</product>");
		buffer.append("<version>").append(this.context.getVersion()).append("</version>");
		buffer.append("<ip>").append(this.context.getIPAddress()).append("</ip>");
		// The hash key, username and password are wrapped in CDATA sections, so characters such as
		// < or & in them are not read as markup.
		buffer.append("<hashkey><![CDATA[").append(this.context.getMachineHash());
		buffer.append("]]></hashkey>");
		buffer.append("<username><![CDATA[").append(this.email).append("]]></username>");
		buffer.append("<password><![CDATA[").append(this.password).append("]]></password>");
		buffer.append("<language>").append(this.context.getLanguage()).append("</language>");
		buffer.append("</request>");

		return buffer.toString();
	}

	public String getContentType() {
		return "text/xml";
	}

	public BasicDocumentHandler getDocumentHandler() {
		return new LoginDocumentHandler();
	}

	private class LoginDocumentHandler extends BasicDocumentHandler {

		/**
		 * There is one LoginResults per handler. Any element the response omits keeps its default:
		 * code 0, an empty session id and password, and null messages.
		 */
		private LoginResults results = new LoginResults();

		/**
		 * Each element's trimmed text is taken from the inherited content buffer after
		 * super.endElement. Names are matched by qualified name and case-sensitively. An unknown
		 * element is ignored, and a repeated one overwrites the earlier value.
		 */
		public void endElement(String uri, String localName, String name) throws org.xml.sax.SAXException {
			super.endElement(uri, localName, name);
			String value = content.toString().trim();
			if (name.equals("errorcode")) {
				// An empty errorcode counts as 0, the no-error value. Non-numeric text makes
				// Integer.parseInt throw NumberFormatException.
				results.setErrorCode(value.length() == 0 ? 0 : Integer.parseInt(value));
			} else if (name.equals("errormessage")) {
				results.setErrorMessage(value);
			} else if (name.equals("errordescription")) {
				results.setErrorDescription(value);
			} else if (name.equals("sessionid")) {
				results.setSessionId(value);
			} else if (name.equals("sessionpass")) {
				results.setSessionPassword(value);
			}
		}

		public Object getResults() {
			return results;
		}
	}
}
