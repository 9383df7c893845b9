package ca.raldaro.renririx.api.impl;

/**
 * What the login request answered: a nonzero error code with its message and description, or
 * the new session's id and password.
 */
public class LoginResults {

	/**
	 * Stays 0, meaning no error, when the response has no errorcode.
	 */
	private int errorCode;
	private String errorMessage;
	private String errorDescription;
	/**
	 * Empty rather than null until a login answers, so callers can read them unguarded.
	 */
	private String sessionId = "";
	private String sessionPassword = "";

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionPassword() {
		return sessionPassword;
	}

	public void setSessionPassword(String sessionPassword) {
		this.sessionPassword = sessionPassword;
	}
}
