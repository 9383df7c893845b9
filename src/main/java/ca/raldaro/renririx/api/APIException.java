/*
 * Checked failure for API calls with an optional numeric code; the no-argument form sets it to -1,
 * while the message-only form leaves Java's default 0.
 */
package ca.raldaro.renririx.api;

public class APIException extends Exception
{
	public static final int ADD_RECENT_ACTIVITY_ERROR_CODE = 222;
	private int errorCode;

	private static final long serialVersionUID = 1L;

	public APIException()
	{
		errorCode = -1;
	}

	public APIException( int errorCode, String message )
	{
		super( message );

		this.errorCode = errorCode;
	}

	public APIException( final String message )
	{
		super( message );
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
