/*
 * Login failure exception carrying a numeric error code; the message-only constructor leaves the
 * code at 0.
 */
package ca.raldaro.renririx.api.impl;

public class LoginException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	private int errorCode;

	/**
	 * Delegates to the message-only constructor, then sets the code.
	 */
	public LoginException(int errorCode, String errorMessage)
	{
		this(errorMessage);
		
		this.errorCode = errorCode;
	}
	
	public LoginException(String errorMessage)
	{
		super(errorMessage);
	}

	public int getErrorCode() {
		return errorCode;
	}
	
}
