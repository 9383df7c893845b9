/*
 * Sends an XML logoff request with the session and client details from the context, and reports
 * the result as Boolean true.
 */
package ca.raldaro.renririx.api.impl.action;

import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.WebPostAction;
import ca.raldaro.renririx.api.impl.XMLWebAction;

public class LogoutAction extends BaseWebAction implements XMLWebAction, WebPostAction {

	public LogoutAction(ExecutionContext context) {
		super(context);
	}

	public String getURLPath() {
		return "/player5_logoff.php";
	}

	public String getRequestPayload() {
		StringBuffer buffer = new StringBuffer();
		// Only the hash key sits inside a CDATA section. All other values are inserted as plain
		// element text.
		buffer.append("<?xml version='1.0' encoding='utf-8'?>");
		buffer.append("<request>");
		buffer.append("<platform>").append(this.context.getPlatform()).append("</platform>");
		buffer.append("<product>").append("RenriRix Player").append("</product>");
		buffer.append("<version>").append(this.context.getVersion()).append("</version>");
		buffer.append("<ip>").append(this.context.getIPAddress()).append("</ip>");
		buffer.append("<hashkey><![CDATA[").append(this.context.getMachineHash());
		buffer.append("]]></hashkey>");
		buffer.append("<sessionid>").append(this.context.getSessionId()).append("</sessionid>");
		buffer.append("<sessionpass>").append(this.context.getSessionPassword());
		buffer.append("</sessionpass>");
		buffer.append("<language>").append(this.context.getLanguage()).append("</language>");
		buffer.append("</request>");

		return buffer.toString();
	}

	public String getContentType() {
		return "text/xml";
	}

	/**
	 * Each call creates a new handler. It overrides only getResults, which always returns Boolean
	 * true.
	 */
	public BasicDocumentHandler getDocumentHandler() {
		return new LogoutDocumentHandler();
	}

	private class LogoutDocumentHandler extends BasicDocumentHandler {

		public Object getResults() {
			return new Boolean(true);
		}
	}
}
